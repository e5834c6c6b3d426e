/*
 * Pairs a link telemetry value with a video config snapshot that may be absent, giving the pair
 * value equality, a matching hash and a readable form.
 */
package app.gcs.control;

import com.selrovex.gcs.core.contract.LinkTelemetry;
import kotlin.jvm.internal.Intrinsics;

public final class ParsedA1Status {
    public final LinkTelemetry telemetry;
    public final TxVideoConfigSnapshot txVideoConfig;

    public ParsedA1Status(LinkTelemetry telemetry, TxVideoConfigSnapshot txVideoConfig) {
        this.telemetry = telemetry;
        this.txVideoConfig = txVideoConfig;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParsedA1Status)) return false;
        ParsedA1Status that = (ParsedA1Status) other;
        // Both fields compare through Intrinsics.areEqual, so two instances with equal telemetry
        // and a null txVideoConfig on each side are equal.
        if (!Intrinsics.areEqual(this.telemetry, that.telemetry)) return false;
        if (!Intrinsics.areEqual(this.txVideoConfig, that.txVideoConfig)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int h = this.telemetry.hashCode() * 31;
        TxVideoConfigSnapshot cfg = this.txVideoConfig;
        // A null txVideoConfig adds 0, so the hash is then just telemetry's hash times 31.
        return h + (cfg == null ? 0 : cfg.hashCode());
    }

    @Override
    public final String toString() {
        return "ParsedA1Status(telemetry=" + this.telemetry + ", txVideoConfig=" + this.txVideoConfig + ")";
    }
}
