/*
 * Holds one immutable set of video, OSD, RTSP URL, alink and recording settings as final fields
 * and gives it value semantics. copy builds a new instance that can differ only in the OSD pair
 * and the recording mode, while every other field is carried over from the source snapshot.
 * equals, hashCode and toString each walk all sixteen fields in declaration order, so snapshots
 * that equals accepts also hash alike.
 */
package app.gcs.control;

import kotlin.jvm.internal.Intrinsics;

public final class TxVideoConfigSnapshot {
    public final String videoSource;
    public final String videoCodec;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoBitrateKbps;
    public final int videoGop;
    public final int videoSliceBytes;
    public final String osdMode;
    public final int osdLink;
    public final String ipcRtspUrl;
    public final int alinkEnable;
    public final int alinkMinKbps;
    public final int alinkMaxKbps;
    public final String recMode;
    public final int recBitrateKbps;

    public TxVideoConfigSnapshot(String videoSource,
                                 String videoCodec,
                                 int videoWidth,
                                 int videoHeight,
                                 int videoFps,
                                 int videoBitrateKbps,
                                 int videoGop,
                                 int videoSliceBytes,
                                 String osdMode,
                                 int osdLink,
                                 String ipcRtspUrl,
                                 int alinkEnable,
                                 int alinkMinKbps,
                                 int alinkMaxKbps,
                                 String recMode,
                                 int recBitrateKbps) {
        // Only these four strings are checked, and before any field is assigned, so a null among
        // them stops construction before any field is set.
        Intrinsics.checkNotNullParameter(videoSource, "videoSource");
        Intrinsics.checkNotNullParameter(osdMode, "osdMode");
        Intrinsics.checkNotNullParameter(ipcRtspUrl, "ipcRtspUrl");
        Intrinsics.checkNotNullParameter(recMode, "recMode");
        this.videoSource = videoSource;
        this.videoCodec = videoCodec;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoBitrateKbps = videoBitrateKbps;
        this.videoGop = videoGop;
        this.videoSliceBytes = videoSliceBytes;
        this.osdMode = osdMode;
        this.osdLink = osdLink;
        this.ipcRtspUrl = ipcRtspUrl;
        this.alinkEnable = alinkEnable;
        this.alinkMinKbps = alinkMinKbps;
        this.alinkMaxKbps = alinkMaxKbps;
        this.recMode = recMode;
        this.recBitrateKbps = recBitrateKbps;
    }

    /**
     * All fields except osdMode, osdLink and recMode come from cfg unchanged, and recMode always
     * comes from the argument whatever keepMask holds, since only bits 256 and 512 are tested. For
     * example, keepMask 768 keeps both OSD values so that only recMode changes, while keepMask 0
     * takes osdMode and osdLink from the arguments as well.
     */
    public static TxVideoConfigSnapshot copy(TxVideoConfigSnapshot cfg, String osdMode, int osdLink, String recMode, int keepMask) {
        String videoSource = cfg.videoSource;
        String videoCodec = cfg.videoCodec;
        int videoWidth = cfg.videoWidth;
        int videoHeight = cfg.videoHeight;
        int videoFps = cfg.videoFps;
        int videoBitrateKbps = cfg.videoBitrateKbps;
        int videoGop = cfg.videoGop;
        int videoSliceBytes = cfg.videoSliceBytes;
        // bits 256 and 512 of the last argument keep the current osdMode and osdLink
        String mode = (keepMask & 256) != 0 ? cfg.osdMode : osdMode;
        int link = (keepMask & 512) != 0 ? cfg.osdLink : osdLink;
        String ipcRtspUrl = cfg.ipcRtspUrl;
        int alinkEnable = cfg.alinkEnable;
        int alinkMinKbps = cfg.alinkMinKbps;
        int alinkMaxKbps = cfg.alinkMaxKbps;
        int recBitrateKbps = cfg.recBitrateKbps;
        // The null checks run on the merged values, so a null osdMode argument passes when bit 256
        // is set because the kept cfg.osdMode is checked instead, but a null recMode always fails
        // here.
        Intrinsics.checkNotNullParameter(videoSource, "videoSource");
        Intrinsics.checkNotNullParameter(videoCodec, "videoCodec");
        Intrinsics.checkNotNullParameter(mode, "osdMode");
        Intrinsics.checkNotNullParameter(ipcRtspUrl, "ipcRtspUrl");
        Intrinsics.checkNotNullParameter(recMode, "recMode");
        // The result is a new instance and cfg is not modified; the string fields point at the
        // same immutable String objects as cfg.
        return new TxVideoConfigSnapshot(videoSource, videoCodec, videoWidth, videoHeight, videoFps, videoBitrateKbps, videoGop, videoSliceBytes, mode, link, ipcRtspUrl, alinkEnable, alinkMinKbps, alinkMaxKbps, recMode, recBitrateKbps);
    }

    @Override
    public final boolean equals(Object other) {
        // Strings compare through Intrinsics.areEqual and ints by value, in field order. A field added to the
        // class must be added here and in hashCode together.
        if (this == other) return true;
        if (!(other instanceof TxVideoConfigSnapshot)) return false;
        TxVideoConfigSnapshot that = (TxVideoConfigSnapshot) other;
        if (!Intrinsics.areEqual(this.videoSource, that.videoSource)) return false;
        if (!Intrinsics.areEqual(this.videoCodec, that.videoCodec)) return false;
        if (this.videoWidth != that.videoWidth) return false;
        if (this.videoHeight != that.videoHeight) return false;
        if (this.videoFps != that.videoFps) return false;
        if (this.videoBitrateKbps != that.videoBitrateKbps) return false;
        if (this.videoGop != that.videoGop) return false;
        if (this.videoSliceBytes != that.videoSliceBytes) return false;
        if (!Intrinsics.areEqual(this.osdMode, that.osdMode)) return false;
        if (this.osdLink != that.osdLink) return false;
        if (!Intrinsics.areEqual(this.ipcRtspUrl, that.ipcRtspUrl)) return false;
        if (this.alinkEnable != that.alinkEnable) return false;
        if (this.alinkMinKbps != that.alinkMinKbps) return false;
        if (this.alinkMaxKbps != that.alinkMaxKbps) return false;
        if (!Intrinsics.areEqual(this.recMode, that.recMode)) return false;
        return this.recBitrateKbps == that.recBitrateKbps;
    }

    @Override
    public final int hashCode() {
        // String fields are folded by adding their String.hashCode and multiplying by 31, and int
        // fields go through foldInt with 31, in the same order equals compares them, so any field
        // left out of one method must be left out of the other.
        int h = this.videoSource.hashCode() * 31;
        h = (h + this.videoCodec.hashCode()) * 31;
        h = C0.HashStep.foldInt(this.videoWidth, h, 31);
        h = C0.HashStep.foldInt(this.videoHeight, h, 31);
        h = C0.HashStep.foldInt(this.videoFps, h, 31);
        h = C0.HashStep.foldInt(this.videoBitrateKbps, h, 31);
        h = C0.HashStep.foldInt(this.videoGop, h, 31);
        h = C0.HashStep.foldInt(this.videoSliceBytes, h, 31);
        h = (h + this.osdMode.hashCode()) * 31;
        h = C0.HashStep.foldInt(this.osdLink, h, 31);
        h = (h + this.ipcRtspUrl.hashCode()) * 31;
        h = C0.HashStep.foldInt(this.alinkEnable, h, 31);
        h = C0.HashStep.foldInt(this.alinkMinKbps, h, 31);
        h = C0.HashStep.foldInt(this.alinkMaxKbps, h, 31);
        h = (h + this.recMode.hashCode()) * 31;
        // The last field is added without a further multiply, and Integer.hashCode returns the int
        // itself, so a recBitrateKbps of 4000 adds exactly 4000 to the running value.
        return h + Integer.hashCode(this.recBitrateKbps);
    }

    @Override
    public final String toString() {
        // All sixteen fields appear in declaration order with strings printed as they are, so the
        // full ipcRtspUrl shows wherever this value is logged.
        return "TxVideoConfigSnapshot(videoSource=" + this.videoSource + ", videoCodec=" + this.videoCodec + ", videoWidth=" + this.videoWidth + ", videoHeight=" + this.videoHeight + ", videoFps=" + this.videoFps + ", videoBitrateKbps=" + this.videoBitrateKbps + ", videoGop=" + this.videoGop + ", videoSliceBytes=" + this.videoSliceBytes + ", osdMode=" + this.osdMode + ", osdLink=" + this.osdLink + ", ipcRtspUrl=" + this.ipcRtspUrl + ", alinkEnable=" + this.alinkEnable + ", alinkMinKbps=" + this.alinkMinKbps + ", alinkMaxKbps=" + this.alinkMaxKbps + ", recMode=" + this.recMode + ", recBitrateKbps=" + this.recBitrateKbps + ")";
    }
}
