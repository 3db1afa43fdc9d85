/*
 * Reacts to a change of speech_enabled, or to a null key, which Android sends when preferences are
 * cleared. It copies the new value, defaulting to true, into a fresh copy of the engine's override
 * bundle when one exists, then stops speech. Replacing the bundle leaves holders of the old one
 * unchanged.
 */
package com.jalnevia.app;

public final class SpeechPrefListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    public final SpeechEngine host;

    public SpeechPrefListener(SpeechEngine host) {
        this.host = host;
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        SpeechEngine host = this.host;
        if (key == null || "speech_enabled".equals(key)) {
            android.os.Bundle overrideSettings = host.overrideSettings;
            if (overrideSettings != null) {
                android.os.Bundle merged = new android.os.Bundle(overrideSettings);
                merged.putBoolean("speech_enabled", sharedPreferences.getBoolean("speech_enabled", true));
                host.overrideSettings = merged;
            }
            host.stopSpeech();
        }
    }
}
