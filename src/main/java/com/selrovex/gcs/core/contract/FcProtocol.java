/*
 * Selectable protocol constants, with getEntries returning the cached EnumEntries list in
 * declaration order.
 */
package com.selrovex.gcs.core.contract;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FcProtocol {
    NONE,
    MSP_DISPLAYPORT,
    MAVLINK;

    private static final EnumEntries<FcProtocol> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FcProtocol> getEntries() {
        return $ENTRIES;
    }
}
