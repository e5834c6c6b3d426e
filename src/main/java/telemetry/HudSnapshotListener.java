/*
 * Callback interface for receiving MAVLink HUD snapshots, one call per snapshot.
 */
package telemetry;

import com.selrovex.gcs.core.contract.MavlinkHudSnapshot;

/** Receives each MAVLink HUD snapshot as HudFrameParser publishes it. */
public interface HudSnapshotListener {
    void onSnapshot(MavlinkHudSnapshot snapshot);
}
