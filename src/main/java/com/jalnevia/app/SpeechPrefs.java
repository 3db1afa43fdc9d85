package com.jalnevia.app;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * The speech settings ("subtitle_voice") as a Bundle for another activity's SpeechEngine
 * (overrideSettings): the game activities speak with the voice, engine, speed, pitch, volume and
 * on/off the user chose in the app.
 */
public final class SpeechPrefs {
    private SpeechPrefs() {
    }

    /**
     * A snapshot of every stored setting under its own key and type, so whatever SpeechEngine reads
     * (speech_enabled, engine, voice, system_voice_*, speed, pitch, volume, rate_multiplier_index)
     * answers as it would from the preferences.
     */
    public static Bundle readSettings(SharedPreferences prefs) {
        Bundle settings = new Bundle();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) settings.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) settings.putInt(key, (Integer) value);
            else if (value instanceof Long) settings.putLong(key, (Long) value);
            else if (value instanceof Float) settings.putFloat(key, (Float) value);
            else if (value instanceof String) settings.putString(key, (String) value);
        }
        return settings;
    }
}
