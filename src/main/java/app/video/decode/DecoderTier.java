/*
 * Declaration order alone sets the try order; reordering the constants changes the fallback.
 */
package app.video.decode;

/**
 * Decoder configuration tiers, tried in this order until one configures and starts.
 */
public enum DecoderTier {
    FULL_LOW_LATENCY_WITH_VENDOR,
    STANDARD_LOW_LATENCY,
    MINIMAL_FALLBACK
}
