/*
 * Orders media entries newest first by creation time. Both modes currently sort the same way.
 */
package app.dvr;

import com.selrovex.gcs.core.contract.MediaEntry;

import java.util.Comparator;

public final class MediaEntryComparator implements Comparator {
    public final int mode;

    public MediaEntryComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        MediaEntry entryA = (MediaEntry) a;
        MediaEntry entryB = (MediaEntry) b;
        switch (this.mode) {
            case 0:
                Long timeB = entryB.getCreatedAtMs();
                Long timeA = entryA.getCreatedAtMs();
                // Comparing b to a reverses the order: for a at 1000 ms and b at 2000 ms,
                // 2000.compareTo(1000) is positive, so b sorts first.
                return timeB == timeA ? 0 : timeB.compareTo(timeA);
            default:
                Long bTime = entryB.getCreatedAtMs();
                Long aTime = entryA.getCreatedAtMs();
                return bTime == aTime ? 0 : bTime.compareTo(aTime);
        }
    }
}
