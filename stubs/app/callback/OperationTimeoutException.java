// Stand-in for Media3's ExoTimeoutException: a player operation that did not finish in time
// (1 release, 2 setting foreground mode, 3 detaching the surface).
package app.callback;

public final class OperationTimeoutException extends RuntimeException {
    public static final int TIMEOUT_OPERATION_UNDEFINED = 0;
    public static final int TIMEOUT_OPERATION_RELEASE = 1;
    public static final int TIMEOUT_OPERATION_SET_FOREGROUND_MODE = 2;
    public static final int TIMEOUT_OPERATION_DETACH_SURFACE = 3;

    public final int operation;

    public OperationTimeoutException(int operation) {
        super(operation == TIMEOUT_OPERATION_RELEASE ? "Player release timed out."
                : operation == TIMEOUT_OPERATION_SET_FOREGROUND_MODE ? "Setting foreground mode timed out."
                : operation == TIMEOUT_OPERATION_DETACH_SURFACE ? "Detaching surface timed out." : "Undefined timeout.");
        this.operation = operation;
    }
}
