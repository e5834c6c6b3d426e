/*
 * Three variant constants; getEntries exposes the cached EnumEntries, whose order matches the
 * ordinals.
 */
package com.selrovex.gcs.core.contract;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FcVariant {
    ARDUPILOT,
    BETAFLIGHT,
    INAV;

    private static final EnumEntries<FcVariant> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FcVariant> getEntries() {
        return $ENTRIES;
    }
}
