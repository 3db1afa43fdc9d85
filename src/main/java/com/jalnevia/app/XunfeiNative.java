/*
 * Declares static native entry points for initialising, shutting down, reading the last error and
 * streaming synthesis to an AudioSink. Both native libraries load once, when the class is first
 * initialised. The private constructor prevents instances.
 */
package com.jalnevia.app;

/** Private JNI facade for the iFlytek Android TTS SDK. */
final class XunfeiNative {
    static {
        System.loadLibrary("msc");
        System.loadLibrary("xunfei_jni");
    }

    private XunfeiNative() {}

    public interface AudioSink {
        boolean onAudio(byte[] chunk);
        boolean isActive();
    }

    public static native boolean nativeInit(String resPath, String appId);
    public static native void nativeShutdown();
    public static native String nativeLastError();
    public static native boolean nativeSynthesizeStream(String text, String voice, int speed,
            int pitch, int volume, int sampleRate, int bitDepth, String resPath, AudioSink sink);
}
