/*
 * Decides whether a broadcast load has gone stale by comparing values captured at its start with
 * the activity's current ones.
 */
package com.jalnevia.app;

import android.widget.ListView;

import java.util.function.BooleanSupplier;

public final class ReaderStillActiveCondition implements BooleanSupplier {
            public final BroadcastLoadTask reader;
            public final long sessionId;
            public final long expectedKind;
            public final ListView listView;
            public final int expectedTab;

            public ReaderStillActiveCondition(BroadcastLoadTask reader,
                                       long sessionId,
                                       long expectedKind,
                                       ListView listView,
                                       int expectedTab) {
                this.reader = reader;
                this.sessionId = sessionId;
                this.expectedKind = expectedKind;
                this.listView = listView;
                this.expectedTab = expectedTab;
            }

            // True when the load is stale and should be cancelled.
            @Override
            public final boolean getAsBoolean() {
                // Any of these ends the load: a new broadcast or session generation, a different
                // content list or region, broadcastMode no longer 2, or the activity finishing or
                // destroyed. Every value is read fresh on each call.
                return sessionId != reader.activity.broadcastGeneration
                        || expectedKind != SessionManager.generation
                        || reader.activity.contentList != listView
                        || reader.activity.broadcastRegion != expectedTab
                        || reader.activity.broadcastMode != 2
                        || reader.activity.isFinishing()
                        || reader.activity.isDestroyed();
            }
        }
