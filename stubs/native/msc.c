/*
 * Stand-in for the iFlytek MSC SDK (libmsc.so). MSPLogin checks its appid and that the voice
 * resource it names (tts_res_path) is there; a session synthesizes the text it is given as 16-bit
 * little-endian mono PCM at the session's sample rate (16 kHz by default): every character becomes
 * a short tone whose frequency follows the character, punctuation and spaces become pauses, and
 * speed, volume and pitch (0..100, 50 = normal) change duration, loudness and frequency. Audio is
 * handed out in chunks of 100 ms.
 */
#include "msc.h"

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define CHUNK_MS 100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int logged_in = 0;
static int session_open = 0;
static const char SESSION_ID[] = "jalnevia-tts-1";

/* The current session: its settings and the PCM made from the text put into it. */
static int sample_rate = 16000;
static int speed = 50, volume = 50, pitch = 50;
static short *pcm = NULL;
static size_t pcm_len = 0, pcm_cap = 0, pcm_pos = 0;
static unsigned char *chunk = NULL;

/* Reads "key = value" from a comma-separated parameter string into out. */
static int param(const char *params, const char *key, char *out, size_t out_len) {
    if (params == NULL) return 0;
    size_t key_len = strlen(key);
    const char *p = params;
    while (*p) {
        while (*p == ' ' || *p == ',') p++;
        if (strncmp(p, key, key_len) == 0) {
            const char *q = p + key_len;
            while (*q == ' ') q++;
            if (*q == '=') {
                q++;
                while (*q == ' ') q++;
                size_t n = 0;
                while (q[n] && q[n] != ',') n++;
                while (n > 0 && q[n - 1] == ' ') n--;
                if (n >= out_len) n = out_len - 1;
                memcpy(out, q, n);
                out[n] = 0;
                return 1;
            }
        }
        while (*p && *p != ',') p++;
    }
    return 0;
}

static int int_param(const char *params, const char *key, int fallback, int lo, int hi) {
    char value[32];
    if (!param(params, key, value, sizeof value)) return fallback;
    char *end = NULL;
    long v = strtol(value, &end, 10);
    if (end == value || v < lo || v > hi) return -1;
    return (int) v;
}

int MSPLogin(const char *usr, const char *pwd, const char *params) {
    (void) usr;
    (void) pwd;
    char appid[128], res[4096];
    pthread_mutex_lock(&lock);
    int rc = MSP_SUCCESS;
    if (!param(params, "appid", appid, sizeof appid) || appid[0] == 0) {
        rc = MSP_ERROR_INVALID_PARA;
    } else if (param(params, "tts_res_path", res, sizeof res)) {
        /* The voice resource must be a readable file or folder. */
        struct stat st;
        if (stat(res, &st) != 0) rc = MSP_ERROR_NOT_FOUND;
    }
    if (rc == MSP_SUCCESS) logged_in = 1;
    pthread_mutex_unlock(&lock);
    return rc;
}

int MSPLogout(void) {
    pthread_mutex_lock(&lock);
    int rc = logged_in ? MSP_SUCCESS : MSP_ERROR_NOT_INIT;
    logged_in = 0;
    session_open = 0;
    free(pcm);
    free(chunk);
    pcm = NULL;
    chunk = NULL;
    pcm_len = pcm_cap = pcm_pos = 0;
    pthread_mutex_unlock(&lock);
    return rc;
}

const char *QTTSSessionBegin(const char *params, int *errorCode) {
    pthread_mutex_lock(&lock);
    int rc = MSP_SUCCESS;
    if (!logged_in) rc = MSP_ERROR_NOT_INIT;
    else if (session_open) rc = MSP_ERROR_BUSY;
    int rate = int_param(params, "sample_rate", 16000, 8000, 48000);
    int sp = int_param(params, "speed", 50, 0, 100);
    int vo = int_param(params, "volume", 50, 0, 100);
    int pi = int_param(params, "pitch", 50, 0, 100);
    if (rc == MSP_SUCCESS && (rate < 0 || sp < 0 || vo < 0 || pi < 0)) rc = MSP_ERROR_INVALID_PARA_VALUE;
    if (rc == MSP_SUCCESS) {
        sample_rate = rate;
        speed = sp;
        volume = vo;
        pitch = pi;
        pcm_len = pcm_pos = 0;
        session_open = 1;
    }
    pthread_mutex_unlock(&lock);
    if (errorCode) *errorCode = rc;
    return rc == MSP_SUCCESS ? SESSION_ID : NULL;
}

static int valid_session(const char *sessionID) {
    return session_open && sessionID != NULL && strcmp(sessionID, SESSION_ID) == 0;
}

static int append(size_t samples) {
    if (pcm_len + samples > pcm_cap) {
        size_t cap = pcm_cap ? pcm_cap : 16000;
        while (cap < pcm_len + samples) cap *= 2;
        short *grown = realloc(pcm, cap * sizeof(short));
        if (grown == NULL) return 0;
        pcm = grown;
        pcm_cap = cap;
    }
    return 1;
}

/* Decodes one UTF-8 code point at *p, moving *p past it; malformed bytes count as one each. */
static unsigned int next_code_point(const unsigned char **p, const unsigned char *end) {
    const unsigned char *s = *p;
    unsigned int c = s[0];
    int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    if (s + extra >= end + (extra ? 0 : 1)) extra = 0;
    if (extra) {
        c &= 0x3F >> extra;
        for (int i = 1; i <= extra; i++) {
            if ((s[i] & 0xC0) != 0x80) { extra = 0; c = s[0]; break; }
            c = (c << 6) | (s[i] & 0x3F);
        }
    }
    *p = s + extra + 1;
    return c;
}

static int is_pause(unsigned int c) {
    return c <= 0x20 || c == 0x3000 || (c >= 0x21 && c <= 0x2F) || (c >= 0x3A && c <= 0x40)
           || (c >= 0x5B && c <= 0x60) || (c >= 0x7B && c <= 0x7E) || (c >= 0x3001 && c <= 0x303F)
           || (c >= 0xFF01 && c <= 0xFF0F) || (c >= 0xFF1A && c <= 0xFF20) || (c >= 0x2010 && c <= 0x206F);
}

int QTTSTextPut(const char *sessionID, const char *textString, unsigned int textLen, const char *params) {
    (void) params;
    pthread_mutex_lock(&lock);
    if (!valid_session(sessionID)) {
        pthread_mutex_unlock(&lock);
        return MSP_ERROR_INVALID_HANDLE;
    }
    if (textString == NULL || textLen == 0) {
        pthread_mutex_unlock(&lock);
        return MSP_ERROR_INVALID_PARA;
    }
    /* 50 is 180 ms a character; 100 halves it, 0 doubles it. */
    double char_ms = 180.0 * pow(2.0, (50 - speed) / 50.0);
    double amplitude = 12000.0 * volume / 50.0;
    if (amplitude > 30000.0) amplitude = 30000.0;
    double pitch_factor = pow(2.0, (pitch - 50) / 50.0);
    const unsigned char *p = (const unsigned char *) textString, *end = p + textLen;
    while (p < end) {
        unsigned int c = next_code_point(&p, end);
        int pause = is_pause(c);
        size_t samples = (size_t) (sample_rate * (pause ? char_ms * 1.5 : char_ms) / 1000.0);
        if (!append(samples)) {
            pthread_mutex_unlock(&lock);
            return MSP_ERROR_NO_DATA;
        }
        /* A tone between 160 and 520 Hz chosen by the character, with 10 ms fades. */
        double freq = (160.0 + (c % 37) * 10.0) * pitch_factor;
        size_t fade = (size_t) (sample_rate / 100);
        for (size_t i = 0; i < samples; i++) {
            double env = 1.0;
            if (i < fade) env = (double) i / fade;
            else if (samples - i < fade) env = (double) (samples - i) / fade;
            pcm[pcm_len + i] = pause ? 0 : (short) (amplitude * env * sin(2.0 * M_PI * freq * i / sample_rate));
        }
        pcm_len += samples;
    }
    pthread_mutex_unlock(&lock);
    return MSP_SUCCESS;
}

const void *QTTSAudioGet(const char *sessionID, unsigned int *audioLen, int *synthStatus, int *errorCode) {
    pthread_mutex_lock(&lock);
    if (!valid_session(sessionID)) {
        pthread_mutex_unlock(&lock);
        if (errorCode) *errorCode = MSP_ERROR_INVALID_HANDLE;
        if (audioLen) *audioLen = 0;
        return NULL;
    }
    size_t chunk_samples = (size_t) sample_rate * CHUNK_MS / 1000;
    size_t n = pcm_len - pcm_pos < chunk_samples ? pcm_len - pcm_pos : chunk_samples;
    const void *out = NULL;
    if (n > 0) {
        if (chunk == NULL) chunk = malloc(48000 * CHUNK_MS / 1000 * 2);
        if (chunk == NULL) {
            pthread_mutex_unlock(&lock);
            if (errorCode) *errorCode = MSP_ERROR_NO_DATA;
            return NULL;
        }
        /* Little-endian, whatever the host. */
        for (size_t i = 0; i < n; i++) {
            unsigned short s = (unsigned short) pcm[pcm_pos + i];
            chunk[2 * i] = (unsigned char) (s & 0xFF);
            chunk[2 * i + 1] = (unsigned char) (s >> 8);
        }
        pcm_pos += n;
        out = chunk;
    }
    if (audioLen) *audioLen = (unsigned int) (n * 2);
    if (synthStatus) *synthStatus = pcm_pos < pcm_len ? MSP_TTS_FLAG_STILL_HAVE_DATA : MSP_TTS_FLAG_DATA_END;
    if (errorCode) *errorCode = MSP_SUCCESS;
    pthread_mutex_unlock(&lock);
    return out;
}

int QTTSSessionEnd(const char *sessionID, const char *hints) {
    (void) hints;
    pthread_mutex_lock(&lock);
    int rc = valid_session(sessionID) ? MSP_SUCCESS : MSP_ERROR_INVALID_HANDLE;
    session_open = 0;
    pcm_len = pcm_pos = 0;
    pthread_mutex_unlock(&lock);
    return rc;
}
