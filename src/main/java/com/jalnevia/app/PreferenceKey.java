package com.jalnevia.app;

import android.content.SharedPreferences;

/**
 * Where one stored setting lives: the preferences file and the key in it (the favourites panel's
 * category type, kept per account). An empty key means the setting has no place to be stored,
 * for example with nobody signed in; readers then use the default and writers skip the write.
 */
public final class PreferenceKey {
    public final SharedPreferences preferences;
    public final String key;

    public PreferenceKey(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key == null ? "" : key;
    }
}
