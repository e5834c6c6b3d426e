package app.osd;

import com.selrovex.gcs.core.contract.FcProtocol;

/**
 * Maps a protocol ordinal to a switch case: MSP_DISPLAYPORT is 1, MAVLINK 2, NONE 3, anything else
 * 0.
 */
public abstract class FcProtocolSwitchMap {
    public static final int[] $SwitchMap$com$selrovex$gcs$core$contract$FcProtocol;

    static {
        int[] iArr = new int[FcProtocol.values().length];
        try {
            iArr[FcProtocol.MSP_DISPLAYPORT.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[FcProtocol.MAVLINK.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[FcProtocol.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        $SwitchMap$com$selrovex$gcs$core$contract$FcProtocol = iArr;
    }
}
