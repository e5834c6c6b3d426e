/*
 * Immutable value holding the four inputs the telemetry panel is updated from: link telemetry,
 * endpoint, video state and DVR state. The constructor rejects null for each of them, so equals,
 * hashCode and toString can use every field without null checks. Two models are equal only when
 * all four fields are equal.
 */
package app.dvr2;

import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.LinkTelemetry;
import com.selrovex.gcs.core.contract.ResolvedGsEndpoint;
import com.selrovex.gcs.core.contract.VideoStreamState;

import kotlin.jvm.internal.Intrinsics;

public final class HudUiModel {
    public final LinkTelemetry telemetry;
    public final ResolvedGsEndpoint endpoint;
    public final VideoStreamState videoState;
    public final DvrState dvrState;

    public HudUiModel(LinkTelemetry telemetry, ResolvedGsEndpoint endpoint, VideoStreamState videoState, DvrState dvrState) {
        // Each check throws before any field is assigned, so a partly built model never exists.
        Intrinsics.checkNotNullParameter(telemetry, "telemetry");
        Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        Intrinsics.checkNotNullParameter(videoState, "videoState");
        Intrinsics.checkNotNullParameter(dvrState, "dvrState");
        this.telemetry = telemetry;
        this.endpoint = endpoint;
        this.videoState = videoState;
        this.dvrState = dvrState;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof HudUiModel)) return false;
        HudUiModel that = (HudUiModel) obj;
        if (!Intrinsics.areEqual(this.telemetry, that.telemetry)) return false;
        if (!Intrinsics.areEqual(this.endpoint, that.endpoint)) return false;
        if (!Intrinsics.areEqual(this.videoState, that.videoState)) return false;
        return Intrinsics.areEqual(this.dvrState, that.dvrState);
    }

    @Override
    public final int hashCode() {
        // This is a 31-multiplier fold in field order, ((telemetry*31 + endpoint)*31 +
        // videoState)*31 + dvrState, and it stays consistent with equals. For example, field
        // hashes 1, 2, 3 and 4 give ((31+2)*31+3)*31+4 = 31810.
        return this.dvrState.hashCode() + ((this.videoState.hashCode() + ((this.endpoint.hashCode() + (this.telemetry.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HudUiModel(telemetry=");
        sb.append(this.telemetry);
        sb.append(", endpoint=");
        sb.append(this.endpoint);
        sb.append(", videoState=");
        sb.append(this.videoState);
        sb.append(", dvrState=");
        sb.append(this.dvrState);
        sb.append(")");
        return sb.toString();
    }
}
