package app.dvr;

import com.selrovex.gcs.core.contract.MediaEntry;

import java.util.Comparator;

/**
 * Both modes sort newest first, because each compares the second entry's time against the first's.
 */
public final class MediaEntryComparator implements Comparator {
    public final int mode;

    public MediaEntryComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        MediaEntry mediaEntry = (MediaEntry) obj;
        MediaEntry mediaEntry2 = (MediaEntry) obj2;
        switch (this.mode) {
            case 0:
                Long createdAtMs = mediaEntry2.getCreatedAtMs();
                Long createdAtMs2 = mediaEntry.getCreatedAtMs();
                // Equal times give 0, including two nulls. A null time compared with a non-null
                // one throws NullPointerException.
                return createdAtMs == createdAtMs2 ? 0 : createdAtMs.compareTo(createdAtMs2);
            default:
                Long createdAtMs3 = mediaEntry2.getCreatedAtMs();
                Long createdAtMs4 = mediaEntry.getCreatedAtMs();
                return createdAtMs3 == createdAtMs4 ? 0 : createdAtMs3.compareTo(createdAtMs4);
        }
    }
}
