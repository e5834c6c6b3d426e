/*
 * Lets a switch over FcProtocol use fixed case numbers. Lookups read CASE_BY_ORDINAL[p.ordinal()].
 * The array is sized and filled once from the runtime enum, so a reordered FcProtocol still maps
 * each constant correctly.
 */
package app.osd;

import com.selrovex.gcs.core.contract.FcProtocol;

public abstract class FcProtocolCaseNumbers {
    /**
     * For example, CASE_BY_ORDINAL[MAVLINK.ordinal()] is 2.
     */
    public static final int[] CASE_BY_ORDINAL;

    static {
        // Maps each FcProtocol ordinal to a fixed case number from 1 to 3. A constant absent at
        // runtime is skipped, and its slot stays 0.
        int[] ordinals = new int[FcProtocol.values().length];
        try {
            ordinals[FcProtocol.MSP_DISPLAYPORT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[FcProtocol.MAVLINK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[FcProtocol.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        CASE_BY_ORDINAL = ordinals;
    }
}
