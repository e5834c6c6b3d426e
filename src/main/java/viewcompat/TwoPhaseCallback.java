/*
 * Two-method interface a caller implements to hear when an operation begins and ends.
 */
package viewcompat;

/** A callback told when a two-step operation begins and when it ends. */
public interface TwoPhaseCallback {
    void onBegin();

    void onEnd();
}
