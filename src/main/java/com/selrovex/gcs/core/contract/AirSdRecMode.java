/*
 * Recording modes, each tied to the lowercase string returned by getWireValue; getEntries returns
 * the cached EnumEntries list in declaration order.
 */
package com.selrovex.gcs.core.contract;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AirSdRecMode {
    OFF("off"),
    CLEAN("clean");

    private static final EnumEntries<AirSdRecMode> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String wireValue;

    AirSdRecMode(String wireValue) {
        this.wireValue = wireValue;
    }

    public static EnumEntries<AirSdRecMode> getEntries() {
        return $ENTRIES;
    }

    public final String getWireValue() {
        return wireValue;
    }
}
