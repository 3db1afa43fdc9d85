/*
 * Checks whether the default EGL display lists a given extension. hasEglExtension gets and
 * initializes the display, checks eglGetError, then searches the extension string; checkCondition
 * turns a false condition into an EglException with no error codes.
 */
package app.core;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;

import com.google.common.collect.ImmutableList;

/**
 * A helper for EGL API calls.
 */
public final class EglHelper {
  
  public static final class EglException extends Exception {
    
    public EglException(String message, ImmutableList<Integer> errorCodes) {
      super(message);
      ImmutableList.copyOf(errorCodes);
    }
  }
  
  public static void checkCondition(String description, boolean condition) throws EglException {
    if (!condition) {
      throw new EglException(description, ImmutableList.of());
    }
  }
  
  public static boolean hasEglExtension(String extension) throws EglException {
    // nativeDisplay 0 is EGL_DEFAULT_DISPLAY.
    EGLDisplay display = EGL14.eglGetDisplay( /* nativeDisplay= */ 0);
    checkCondition("No EGL display.", !display.equals(EGL14.EGL_NO_DISPLAY));
    // The major and minor version out-arrays are discarded; only eglInitialize's success matters
    // here.
    checkCondition(
        "Error in eglInitialize.",
        EGL14.eglInitialize( // major, minor
            display, /* majorVersion= */ new int[1], /* majorOffset= */ 0, /* minorVersion= */ new int[1], /* minorOffset= */ 0));
    // The error state is still checked after eglInitialize returned true, and a failure is
    // reported with its code in hex.
    int eglError = EGL14.eglGetError();
    if (eglError != EGL14.EGL_SUCCESS) {
      throw new EglException(
          "Error in getDefaultEglDisplay, error code: 0x" + Integer.toHexString(eglError),
          ImmutableList.of(eglError));
    }
    String eglExtensions = EGL14.eglQueryString(display, EGL14.EGL_EXTENSIONS);
    // A null extension string counts as not supported rather than as an error.
    if (eglExtensions == null || !eglExtensions.contains(extension)) {
      return false;
    }
    return true;
  }
}
