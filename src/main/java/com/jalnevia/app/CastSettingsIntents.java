package com.jalnevia.app;

import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The system screens 系统投屏 tries, best first (CastSettingsClickListener): the cast screen, the
 * wireless settings (where some phones keep casting), then the settings home. The first one the
 * phone opens is used.
 */
public final class CastSettingsIntents {
    public static final List<String> ACTIONS = Collections.unmodifiableList(Arrays.asList(
            Settings.ACTION_CAST_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS));

    private CastSettingsIntents() {
    }
}
