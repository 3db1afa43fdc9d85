/*
 * Shows a notification text as an overlay on the current activity and speaks it, using the static
 * state in AccessibilityHelper. A run does nothing if its type or sequence is outdated, if the
 * activity is finishing or destroyed, or if the same text was just shown there. Otherwise it
 * clears earlier callbacks, speech and overlay, and records the text, time and a new clearCount.
 * Then it adds the overlay, starts speech and schedules two delayed runnables carrying that count.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

// 定义 NotificationFeedbackRunnable 类实现 Runnable 接口，用于显示并播报通知反馈
public final class NotificationFeedbackRunnable implements Runnable {
    public final int type;
    public final long sequence;
    public final Context context;
    public final String text;

    public NotificationFeedbackRunnable(int type, long j, Context context, String str) {
        this.type = type;
        this.sequence = j;
        this.context = context;
        this.text = str;
    }

    // 重写run方法，在序号仍有效时显示通知并进行播报
    @Override
    public final void run() {
        int r2 = this.type;
        long j = this.sequence;
        Context context = this.context;
        String str = this.text;

        // The helper's version and the tracker's current sequence must still equal the values
        // captured when this runnable was made, so a newer notification makes an older queued one
        // return here.
        if (r2 != AccessibilityHelper.version || j != NotificationTracker.currentSequence) {
            return;
        }
        Context context2 = context;
        // Unwraps ContextWrapper layers to reach an Activity; the self-check stops a wrapper whose
        // base is itself from looping forever.
        while ((context2 instanceof ContextWrapper) && !(context2 instanceof Activity)) {
            Context baseContext = ((ContextWrapper) context2).getBaseContext();
            if (baseContext == context2) {
                break;
            }
            context2 = baseContext;
        }
        Activity activity = context2 instanceof Activity ? (Activity) context2 : null;
        if (activity != null) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        // Duplicate guard: the same text for the same activity within 750 ms is skipped; shown at
        // 10000 ms and asked again at 10400 ms, it is dropped.
        if (str.equals(AccessibilityHelper.lastText)
                && AccessibilityHelper.activityRef.get() == activity
                && SystemClock.elapsedRealtime() - AccessibilityHelper.lastShownAt < 750L) {
            return;
        }
        // The lifecycle callbacks are registered on the first run that finds an Application; after
        // that the static field is set and this block is skipped.
        if (AccessibilityHelper.application == null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof Application) {
                AccessibilityHelper.application = (Application) applicationContext;
                AccessibilityHelper.application.registerActivityLifecycleCallbacks(new OverlayLifecycleCallbacks());
            }
        }
        // Removing every pending message on the shared handler drops the earlier notification's
        // delayed runnables before new ones are posted below.
        AccessibilityHelper.mainHandler.removeCallbacksAndMessages(null);
        AccessibilityHelper.ToastSession toastSession = AccessibilityHelper.session;
        if (toastSession != null) {
            toastSession.engine.stopSpeech();
        }
        AccessibilityHelper.removeOverlay();
        AccessibilityHelper.activityRef = new WeakReference<Activity>(activity);
        AccessibilityHelper.lastText = str;
        AccessibilityHelper.lastShownAt = SystemClock.elapsedRealtime();
        // The new clearCount is handed to the speech callback and both delayed runnables as this
        // notification's number.
        int i = AccessibilityHelper.clearCount + 1;
        AccessibilityHelper.clearCount = i;
        // 如果有Activity且其中含有内容视图，则将该通知同步显示在应用界面上
        if (activity != null) {
            View rootView = activity.findViewById(android.R.id.content);
            if (rootView instanceof FrameLayout) {
                TextView textView = new TextView(activity);
                textView.setImportantForAccessibility(2);
                textView.setAccessibilityLiveRegion(0);
                textView.setFocusable(false);
                textView.setClickable(false);
                textView.setText(str);
                textView.setTextColor(-1);
                textView.setBackgroundColor(-298831824);
                // Padding and side margins are 14 dp in pixels, so density 2.0 gives 28 px, and
                // the bottom margin is five times that, 140 px.
                int round = Math.round(activity.getResources().getDisplayMetrics().density * 14.0f);
                textView.setPadding(round, round, round, round);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 81);
                params.setMargins(round, round, round, round * 5);
                ((FrameLayout) rootView).addView(textView, params);
                AccessibilityHelper.overlayView = textView;
            }
        }

        // 调用语音引擎进行播报
        try {
            if (AccessibilityHelper.session == null) {
                // The speech session is created on first use and reused by later notifications.
                AccessibilityHelper.session = new AccessibilityHelper.ToastSession(new SpeechEngine(context.getApplicationContext(), new androidx.core.view.n_2(18), false));
            }
            AccessibilityHelper.session.engine.speak(str, new DelayedCheckRunnable(i, 0), null);
        } catch (Exception e) {
            Log.w("NotificationFeedback", "通知语音不可用，请检查语音设置。");
            TextView textView2 = AccessibilityHelper.overlayView;
            if (textView2 != null) {
                textView2.setText("通知语音不可用，请检查语音设置。");
            }
        }
        // 安排后续的定时任务
        Handler handler = AccessibilityHelper.mainHandler;
        handler.postDelayed(new GenerationCheckRunnable(i), 3500L);
        handler.postDelayed(new CurrentIdRunnable(i), 180000L);
    }
}
