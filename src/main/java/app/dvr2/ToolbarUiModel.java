/*
 * Immutable value carrying what the menu panel binds besides the two flags: telemetry, DVR state,
 * showingSecondary and osdActive. Both object fields must be non-null, and equality compares all
 * four fields.
 */
package app.dvr2;

import com.selrovex.gcs.core.contract.DvrState;
import com.selrovex.gcs.core.contract.LinkTelemetry;

import kotlin.jvm.internal.Intrinsics;

public final class ToolbarUiModel {
    public final LinkTelemetry telemetry;
    public final DvrState dvrState;
    public final boolean showingSecondary;
    public final boolean osdActive;

    public ToolbarUiModel(LinkTelemetry telemetry, DvrState dvrState, boolean showingSecondary, boolean osdActive) {
        Intrinsics.checkNotNullParameter(telemetry, "telemetry");
        Intrinsics.checkNotNullParameter(dvrState, "dvrState");
        this.telemetry = telemetry;
        this.dvrState = dvrState;
        this.showingSecondary = showingSecondary;
        this.osdActive = osdActive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ToolbarUiModel)) return false;
        ToolbarUiModel that = (ToolbarUiModel) obj;
        if (!Intrinsics.areEqual(this.telemetry, that.telemetry)) return false;
        if (!Intrinsics.areEqual(this.dvrState, that.dvrState)) return false;
        if (this.showingSecondary != that.showingSecondary) return false;
        return this.osdActive == that.osdActive;
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-multiplier fold as HudUiModel, in field order, with Boolean.hashCode
        // giving 1231 for true and 1237 for false. For example, field hashes 1 and 2 with both
        // flags false give ((31+2)*31+1237)*31+1237 = 71297.
        return ((Boolean.hashCode(this.osdActive) + ((Boolean.hashCode(this.showingSecondary) + ((this.dvrState.hashCode() + (this.telemetry.hashCode() * 31)) * 31)) * 31)));
    }

    @Override
    public final String toString() {
        return "ToolbarUiModel(telemetry=" + this.telemetry + ", dvrState=" + this.dvrState + ", showingSecondary=" + this.showingSecondary + ", osdActive=" + this.osdActive + ")";
    }
}
