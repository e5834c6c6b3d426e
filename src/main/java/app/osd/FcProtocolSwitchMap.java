/*
 * Maps each FcProtocol ordinal to a fixed switch case: MSP_DISPLAYPORT to 1, MAVLINK to 2, NONE to
 * 3, any other constant to 0.
 */
package app.osd;

import com.selrovex.gcs.core.contract.FcProtocol;

public abstract class FcProtocolSwitchMap {
    public static final int[] CASE_BY_ORDINAL;

    static {
        int[] caseByOrdinal = new int[FcProtocol.values().length];
        // A constant missing at runtime throws NoSuchFieldError; catching it leaves that slot at
        // 0.
        try {
            caseByOrdinal[FcProtocol.MSP_DISPLAYPORT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            caseByOrdinal[FcProtocol.MAVLINK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            caseByOrdinal[FcProtocol.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        CASE_BY_ORDINAL = caseByOrdinal;
    }
}
