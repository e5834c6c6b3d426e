package callbacks;

/**
 * Receives an error; the receiver of VideoPipelineHandler's remaining variant.
 */
public interface ErrorCallback {
    void onError(Throwable error);
}
