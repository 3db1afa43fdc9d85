/*
 * Stand-in for the iFlytek MSC SDK's C interface (libmsc.so: msp_cmn.h, qtts.h), the part the app's
 * JNI glue calls: log in with an appid and a resource path, then one text-to-speech session at a
 * time that turns text into 16-bit PCM. The real SDK is a device speech engine that cannot be had
 * here; this one speaks each character as a short tone (see msc.c).
 */
#ifndef JALNEVIA_MSC_H
#define JALNEVIA_MSC_H

#define MSP_SUCCESS 0
#define MSP_ERROR_INVALID_PARA 10106
#define MSP_ERROR_INVALID_PARA_VALUE 10107
#define MSP_ERROR_NOT_INIT 10111
#define MSP_ERROR_NO_DATA 10114
#define MSP_ERROR_NOT_FOUND 10102
#define MSP_ERROR_BUSY 10132
#define MSP_ERROR_INVALID_HANDLE 10108

/* synthStatus of QTTSAudioGet */
#define MSP_TTS_FLAG_STILL_HAVE_DATA 1
#define MSP_TTS_FLAG_DATA_END 2

int MSPLogin(const char *usr, const char *pwd, const char *params);
int MSPLogout(void);
const char *QTTSSessionBegin(const char *params, int *errorCode);
int QTTSTextPut(const char *sessionID, const char *textString, unsigned int textLen, const char *params);
const void *QTTSAudioGet(const char *sessionID, unsigned int *audioLen, int *synthStatus, int *errorCode);
int QTTSSessionEnd(const char *sessionID, const char *hints);

#endif
