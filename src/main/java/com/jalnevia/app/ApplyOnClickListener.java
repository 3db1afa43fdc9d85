/*
 * Dialog button listener that, when pressed, passes the current draft, the view and a completion
 * callback to activity.applyDraft.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

import org.json.JSONObject;

public final class ApplyOnClickListener implements DialogInterface.OnClickListener {
                        public final MainActivity activity;
                        /**
                         * A one-element holder shared with the code that builds the dialog;
                         * reading draft[0] only at click time picks up a draft stored after
                         * construction.
                         */
                        public final JSONObject[] draft;
                        public final View view;
                        public final Runnable onDone;

                        public ApplyOnClickListener(View view, MainActivity activity, Runnable onDone,
                                JSONObject[] draft) {
                            this.activity = activity;
                            this.draft = draft;
                            this.view = view;
                            this.onDone = onDone;
                        }

                        @Override
                        public final void onClick(DialogInterface dialog, int i) {
                            // The button index i is ignored, so the same apply runs for whichever
                            // button this listener is attached to.
                            activity.applyDraft(draft[0], view, onDone);
                        }
                    }
