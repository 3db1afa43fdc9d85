/*
 * Stand-in for the app's JNI glue over the iFlytek MSC SDK (libxunfei_jni.so), behind
 * com.jalnevia.app.XunfeiNative: nativeInit logs in with the appid and the voice resource,
 * nativeSynthesizeStream runs one TTS session and hands each PCM chunk to the Java AudioSink until
 * the text is done or the sink refuses (onAudio false / isActive false), nativeLastError tells the
 * last failure, nativeShutdown logs out. It links against the libmsc.so stand-in (msc.c).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#include "msc.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char last_error[256] = "";
static char logged_in_appid[128] = "";
static char logged_in_res[4096] = "";

static void set_error(const char *what, int code) {
    snprintf(last_error, sizeof last_error, "%s failed: %d", what, code);
}

/* A Java string as modified UTF-8 is fine for the parameter text; the text itself uses real UTF-8. */
static int copy_string(JNIEnv *env, jstring value, char *out, size_t out_len) {
    out[0] = 0;
    if (value == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return 0;
    snprintf(out, out_len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

/* The app passes the voice resource folder first, then its appid (SpeechEngine's calls). */
JNIEXPORT jboolean JNICALL Java_com_jalnevia_app_XunfeiNative_nativeInit(JNIEnv *env, jclass cls, jstring resPath, jstring appId) {
    (void) cls;
    char appid[128], res[4096], params[4400];
    copy_string(env, appId, appid, sizeof appid);
    copy_string(env, resPath, res, sizeof res);
    pthread_mutex_lock(&lock);
    int rc = MSP_SUCCESS;
    /* Logging in again with the same appid and voice keeps the login; anything else logs out first. */
    if (logged_in_appid[0] == 0 || strcmp(logged_in_appid, appid) != 0 || strcmp(logged_in_res, res) != 0) {
        if (logged_in_appid[0] != 0) MSPLogout();
        logged_in_appid[0] = 0;
        if (res[0] != 0) snprintf(params, sizeof params, "appid = %s, engine_type = local, tts_res_path = %s", appid, res);
        else snprintf(params, sizeof params, "appid = %s, engine_type = local", appid);
        rc = MSPLogin(NULL, NULL, params);
        if (rc == MSP_SUCCESS) {
            snprintf(logged_in_appid, sizeof logged_in_appid, "%s", appid);
            snprintf(logged_in_res, sizeof logged_in_res, "%s", res);
        }
        else set_error("MSPLogin", rc);
    }
    pthread_mutex_unlock(&lock);
    return rc == MSP_SUCCESS ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalnevia_app_XunfeiNative_nativeShutdown(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    if (logged_in_appid[0] != 0) MSPLogout();
    logged_in_appid[0] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_jalnevia_app_XunfeiNative_nativeLastError(JNIEnv *env, jclass cls) {
    (void) cls;
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, last_error);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_jalnevia_app_XunfeiNative_nativeSynthesizeStream(JNIEnv *env, jclass cls,
        jstring text, jstring voice, jint speed, jint pitch, jint volume, jint sampleRate, jint bitDepth,
        jstring resPath, jobject sink) {
    (void) cls;
    /* The resource folder is the one nativeInit logged in with. */
    (void) resPath;
    if (text == NULL || sink == NULL) {
        set_error("arguments", MSP_ERROR_INVALID_PARA);
        return JNI_FALSE;
    }
    /* Only 16-bit PCM is made; 0 means the default, 16. */
    if (bitDepth != 0 && bitDepth != 16) {
        set_error("bit depth", MSP_ERROR_INVALID_PARA_VALUE);
        return JNI_FALSE;
    }
    jclass sinkClass = (*env)->GetObjectClass(env, sink);
    jmethodID onAudio = (*env)->GetMethodID(env, sinkClass, "onAudio", "([B)Z");
    jmethodID isActive = (*env)->GetMethodID(env, sinkClass, "isActive", "()Z");
    if (onAudio == NULL || isActive == NULL) return JNI_FALSE;

    /* The text as real UTF-8 (GetStringUTFChars would give modified UTF-8 for characters outside the BMP). */
    jsize length = (*env)->GetStringLength(env, text);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, utf8);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) return JNI_FALSE;
    jsize byteCount = (*env)->GetArrayLength(env, bytes);
    if (length == 0 || byteCount == 0) {
        set_error("QTTSTextPut", MSP_ERROR_INVALID_PARA);
        return JNI_FALSE;
    }

    char voice_name[64], params[256];
    copy_string(env, voice, voice_name, sizeof voice_name);
    snprintf(params, sizeof params,
             "engine_type = local, voice_name = %s, text_encoding = UTF8, sample_rate = %d, speed = %d, volume = %d, pitch = %d",
             voice_name[0] ? voice_name : "xiaoyan", sampleRate > 0 ? sampleRate : 16000, speed, volume, pitch);

    pthread_mutex_lock(&lock);
    int rc = MSP_SUCCESS;
    const char *session = QTTSSessionBegin(params, &rc);
    if (session == NULL) {
        set_error("QTTSSessionBegin", rc);
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    jbyte *textBytes = (*env)->GetByteArrayElements(env, bytes, NULL);
    rc = QTTSTextPut(session, (const char *) textBytes, (unsigned int) byteCount, NULL);
    (*env)->ReleaseByteArrayElements(env, bytes, textBytes, JNI_ABORT);
    jboolean ok = JNI_FALSE;
    if (rc != MSP_SUCCESS) {
        set_error("QTTSTextPut", rc);
    } else {
        for (;;) {
            if (!(*env)->CallBooleanMethod(env, sink, isActive) || (*env)->ExceptionCheck(env)) break;
            unsigned int audioLen = 0;
            int status = 0;
            const void *audio = QTTSAudioGet(session, &audioLen, &status, &rc);
            if (rc != MSP_SUCCESS) {
                set_error("QTTSAudioGet", rc);
                break;
            }
            if (audio != NULL && audioLen > 0) {
                jbyteArray chunk = (*env)->NewByteArray(env, (jsize) audioLen);
                if (chunk == NULL) break;
                (*env)->SetByteArrayRegion(env, chunk, 0, (jsize) audioLen, (const jbyte *) audio);
                jboolean accepted = (*env)->CallBooleanMethod(env, sink, onAudio, chunk);
                (*env)->DeleteLocalRef(env, chunk);
                if ((*env)->ExceptionCheck(env) || !accepted) break;
            }
            if (status == MSP_TTS_FLAG_DATA_END) {
                ok = JNI_TRUE;
                break;
            }
        }
    }
    QTTSSessionEnd(session, ok ? "Normal" : "Interrupted");
    pthread_mutex_unlock(&lock);
    return ok;
}
