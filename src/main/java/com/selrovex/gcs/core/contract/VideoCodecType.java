/*
 * Supported video codecs, each mapped to its standard MIME type string for H.265 or H.264;
 * getEntries lists them in declaration order.
 */
package com.selrovex.gcs.core.contract;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VideoCodecType {
    H265("video/hevc"),
    H264("video/avc");

    private static final EnumEntries<VideoCodecType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String mime;

    VideoCodecType(String mime) {
        this.mime = mime;
    }

    public static EnumEntries<VideoCodecType> getEntries() {
        return $ENTRIES;
    }

    public final String getMime() {
        return mime;
    }
}
