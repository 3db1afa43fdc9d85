package app.core;

import android.text.TextUtils;
import android.util.Log;

import java.net.UnknownHostException;

import org.checkerframework.dataflow.qual.Pure;

/**
 * Logging helpers that append an indented stack trace to the message.
 */
public final class LogUtil {
  /**
   * Logs a debug message.
   */
  @Pure
  public static void logDebug(String tag, String message) {
    // Every log call and every stack-trace build holds logLock, so they run one at a time.
    synchronized (logLock) {
      Log.d(tag, formatMessage(message, null));
    }
  }

  /**
   * Logs an info message.
   */
  @Pure
  public static void logInfo(String tag, String message) {
    synchronized (logLock) {
      Log.i(tag, formatMessage(message, null));
    }
  }

  /**
   * Logs an error message.
   */
  @Pure
  public static void logError(String tag, String message) {
    synchronized (logLock) {
      Log.e(tag, formatMessage(message, null));
    }
  }

  /**
   * Logs an error message with associated throwable information.
   */
  @Pure
  public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
    synchronized (logLock) {
      Log.e(tag, formatMessage(message, throwable));
    }
  }

  /**
   * Logs a warning message.
   */
  @Pure
  public static void logWarning(String tag, String message) {
    synchronized (logLock) {
      Log.w(tag, formatMessage(message, null));
    }
  }

  /**
   * Logs a warning message with associated throwable information.
   */
  @Pure
  public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
    synchronized (logLock) {
      Log.w(tag, formatMessage(message, throwable));
    }
  }
  
  public static final Object logLock = new Object();
  
  @Pure
  public static String formatMessage(String message, Throwable throwable) {
    // With a null throwable or an empty trace, the message is returned unchanged. Otherwise each
    // trace line gets two extra spaces of indent.
    String stackTrace = throwable == null ? null : getStackTrace(throwable);

    // Add indents so that the stack trace is clearly separated from the message.
    return !TextUtils.isEmpty(stackTrace)
        ? ai.onnxruntime.a_2.k(message, "\n  ")
            .append(stackTrace.replace("\n", "\n  "))
            .append('\n')
            .toString()
        : message;
  }
  
/**
 * Taking logLock again from formatMessage inside a log call is allowed because Java monitors are
 * reentrant.
 */
private static String getStackTrace(Throwable throwable) {
  synchronized (logLock) {
    // Check if throwable is having UnknownHostException
    Throwable cause = throwable;
    // An UnknownHostException anywhere in the cause chain replaces the whole trace with one short
    // line.
    while (cause != null) {
      if (cause instanceof UnknownHostException) {
        return "UnknownHostException (no network)";
      }
      cause = cause.getCause();
    }
    // trim removes the trailing newline, so only the one appended later remains. Tabs become four
    // spaces.
    return Log.getStackTraceString(throwable).trim().replace("\t", "    ");
  }
}
  
}
