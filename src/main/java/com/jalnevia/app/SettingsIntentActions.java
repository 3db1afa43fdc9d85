/*
 * Holds a fixed, read-only list of three settings intent action strings.
 */
package com.jalnevia.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Settings intent actions, most specific first. */
public final class SettingsIntentActions {
        public static final List<String> ACTIONS;

        static {
            // The list is wrapped as unmodifiable, so any add, remove or set on ACTIONS throws
            // UnsupportedOperationException.
            ACTIONS = Collections.unmodifiableList(Arrays.asList(
                    "android.settings.CAST_SETTINGS",
                    "android.settings.WIRELESS_SETTINGS",
                    "android.settings.SETTINGS"));
        }
    }
