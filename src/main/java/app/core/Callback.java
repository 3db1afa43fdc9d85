package app.core;

/**
 * Receives one value, for example a resource to release or an executor to shut down; the merged
 * lambda groups in ai.onnxruntime.providers implement it.
 */
public interface Callback {
    void accept(Object value);
}
