package app.osd;

import com.selrovex.gcs.core.contract.FcProtocol;

public abstract class FcProtocolCaseNumbers {
    public static final int[] $SwitchMap$com$selrovex$gcs$core$contract$FcProtocol;

    static {
        // Maps each FcProtocol ordinal to a fixed case number from 1 to 3. A constant absent at
        // runtime is skipped, and its slot stays 0.
        int[] caseByOrdinal = new int[FcProtocol.values().length];
        try {
            caseByOrdinal[FcProtocol.MSP_DISPLAYPORT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            caseByOrdinal[FcProtocol.MAVLINK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            caseByOrdinal[FcProtocol.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$selrovex$gcs$core$contract$FcProtocol = caseByOrdinal;
    }
}
