package com.jalnevia.app;

/** Private JNI facade for the iFlytek Android TTS SDK. */
final class XunfeiNative {
    static {
        // Both libraries load on first use of this class; msc is loaded before xunfei_jni. A
        // missing library throws UnsatisfiedLinkError.
        System.loadLibrary("msc");
        System.loadLibrary("xunfei_jni");
    }

    private XunfeiNative() {}

    public interface AudioSink {
        boolean onAudio(byte[] chunk);
        boolean isActive();
    }

    public static native boolean nativeInit(String appId, String hostDir);
    public static native void nativeShutdown();
    public static native String nativeLastError();
    public static native boolean nativeSynthesizeStream(String appId, String text, int speed,
            int volume, int pitch, int sampleRate, int bitDepth, String voice, AudioSink sink);
}
