/*
 * A single Consumer whose behaviour is chosen by kind. Kind 0 adds a string to a TreeSet, kind 1
 * speaks a string, kind 2 handles a menu command for DoudizhuUnityActivity, and kind 3 opens a
 * customer-support contact entry from MainActivity. Any other kind registers an HttpURLConnection
 * with a ConnectionCanceller. Both target and the accepted value must have the types that kind
 * casts to, or accept fails with ClassCastException.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

public final class TaskResultConsumer2 implements Consumer {
    /**
     * Chooses the branch in accept. Any value other than 0 to 3 falls through to the connection
     * branch.
     */
    public final int kind;
    public final Object target;

    public TaskResultConsumer2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.kind;
        Object obj2 = this.target;
        if (i == 0) {
            ((TreeSet) obj2).add((String) obj);
        } else if (i == 1) {
            ((SpeechEngine) obj2).speak((String) obj, null, null);
        } else if (i == 2) {
            DoudizhuUnityActivity activity = (DoudizhuUnityActivity) obj2;
            String message = (String) obj;
            // Every menu command first stops the menu's own speech.
            activity.speech.stopSpeech();
            // "exit" is only recorded as pending. resumeTable then runs, as it does for every
            // command except "profile".
            if (message.equals("exit")) {
                activity.pendingCommand = "exit";
            } else {
                // "profile" silences the speaker, pauses the table, blocks touch input and shows a
                // full-screen overlay. It returns early, so the table is not resumed.
                if (message.equals("profile")) {
                    boolean dark = false;
                    activity.speaker.setActive(false);
                    activity.sendCommand("pause");
                    activity.gestures.touchBlocked = true;
                    TextView titleView = new TextView(activity);
                    titleView.setText("\u6597\u5730\u4e3b\u4e2a\u4eba\u4e2d\u5fc3");
                    // Night mode is active.
                    if ((activity.getResources().getConfiguration().uiMode & 0x30) == 32) {
                        dark = true;
                    }
                    int textColor;
                    if (dark) {
                        textColor = -1;
                    } else {
                        textColor = -15195600;
                    }
                    (activity.overlayView = new OverlayView(activity, titleView, activity::closeOverlay, true)).setBackgroundColor(dark ? -15592942 : -1);
                    titleView.setTextColor(textColor);
                    OverlayView.styleButton(activity.overlayView.backButton, dark);
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(1);
                    layout.setPadding(24, 12, 24, 24);
                    (activity.overlayText = new TextView(activity)).setTextColor(textColor);
                    activity.overlayText.setTextSize(19.0F);
                    activity.overlayText.setFocusable(true);
                    activity.overlayText.setText("\u6b63\u5728\u8bfb\u53d6\u91d1\u5e01\u3002");
                    layout.addView(activity.overlayText);
                    Button refreshButton = new Button(activity);
                    refreshButton.setText("\u5237\u65b0");
                    refreshButton.setOnClickListener(new ViewClickAction(3, activity));
                    layout.addView(refreshButton);
                    ScrollView scrollView = new ScrollView(activity);
                    scrollView.addView(layout);
                    activity.overlayView.addContent(scrollView);
                    activity.rootLayout.addView(activity.overlayView, new FrameLayout.LayoutParams(-1, -1));
                    activity.overlayView.titleView.requestFocus();
                    activity.reportForeground();
                    // Each opening increments overlayRemovals, and the new value is passed with
                    // the access extra to the ActionRunnable, so each request carries its own id.
                    int requestId = ++activity.overlayRemovals;
                    String access = activity.getIntent().getStringExtra("doudizhuAccess");
                    DoudizhuAccessProvider.requestExecutor.execute(new app.core.ActionRunnable(activity, access, requestId, 6));
                    return;
                }
                // "resume" clears any pending command, and any other message becomes the pending
                // command before resumeTable runs.
                activity.pendingCommand = !message.equals("resume") ? message : null;
            }
            activity.resumeTable();
        } else if (i == 3) {
            final MainActivity mainActivity = (MainActivity) obj2;
            final CustomerSupport.ContactEntry entry = (CustomerSupport.ContactEntry) obj;
            final String link = entry.link;

            // A custom entry only opens its link. An empty link does nothing, and a link that
            // fails to open shows a message.
            if (!entry.kind.equals("custom")) {
                final boolean isGroup = entry.kind.equals("group");
                final String number = entry.number;
                // Any kind other than "group" or "custom" opens the contact by its number.
                if (!isGroup) {
                    mainActivity.openContact(number);
                } else {
                    final String groupNumber = MainActivity.valueOrDefault(number, "").trim();
                    // A group number must have 5 to 12 digits and no leading zero. For example,
                    // "1234" or "012345" fail this check, and the handler then shows nothing at
                    // all.
                    if (groupNumber.matches("[1-9][0-9]{4,11}")) {
                        String failureMessage;
                        // The link is opened only if it passes isValidGroupInvite for this number.
                        // A successful open returns, and otherwise one of two messages explains
                        // the failure.
                        if (link != null && !link.isEmpty() && CustomerSupport.isValidGroupInvite(link, groupNumber)) {
                            if (mainActivity.openLink(link)) {
                                return;
                            }
                            failureMessage = "\u65e0\u6cd5\u6253\u5f00QQ\u7fa4\u9080\u8bf7\u94fe\u63a5\uff0c\u53ef\u590d\u5236\u7fa4\u53f7\u540e\u5728 QQ \u4e2d\u67e5\u627e\u3002";
                        } else {
                            failureMessage = "\u5c1a\u672a\u914d\u7f6e\u6709\u6548\u7684QQ\u7fa4\u9080\u8bf7\u94fe\u63a5\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8865\u5145\uff1b\u4e5f\u53ef\u590d\u5236\u7fa4\u53f7\u540e\u5728 QQ \u4e2d\u67e5\u627e\u3002";
                        }
                        mainActivity.showMessage(failureMessage);
                    }
                }
            } else {
                if (!link.isEmpty() && !mainActivity.openLink(link)) {
                    mainActivity.showMessage("\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5\uff0c\u53ef\u590d\u5236\u5185\u5bb9\u540e\u624b\u52a8\u4f7f\u7528\u3002");
                }
            }
        } else {
            ConnectionCanceller connectionCanceller = (ConnectionCanceller) obj2;
            HttpURLConnection httpURLConnection = (HttpURLConnection) obj;
            // The cancelled check and the add happen under the canceller's monitor, so they form
            // one step for any code that locks the same object.
            synchronized (connectionCanceller) {
                if (connectionCanceller.cancelled) {
                    // A connection that arrives after cancellation is disconnected rather than
                    // tracked, and the caller is stopped with CancellationException.
                    httpURLConnection.disconnect();
                    throw new CancellationException();
                }
                connectionCanceller.connections.add(httpURLConnection);
            }
        }
    }
}
