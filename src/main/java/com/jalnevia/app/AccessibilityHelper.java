package com.jalnevia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.TimeoutTask;

import java.lang.ref.WeakReference;

public final class AccessibilityHelper {
    // ---- Spoken notifications: a message is spoken by its own speech engine and shown for a
    // while as an overlay at the bottom of the activity (NotificationFeedbackRunnable shows one,
    // DelayedCheckRunnable, GenerationCheckRunnable and CurrentIdRunnable end it). All of it runs
    // on the main thread, except that requests may come from any thread.

    /**
     * The notification generation: a request carries the value it was made under and is dropped
     * when reset() moved it on (a dialog opened or closed, a logout). Callers read it under three
     * names (TextSetter/app.core.ActionRunnable, NotificationFeedbackRunnable, RecognitionTask);
     * reset() keeps them equal.
     */
    public static volatile int ANDROID_VERSION;
    public static volatile int version;
    public static volatile int generation;

    /** Numbers the shown notifications; a timer of an older one finds it moved on and does nothing. */
    public static int clearCount;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The last notification shown: its text, activity and time, to drop a repeat within 750 ms. */
    public static String lastText = "";
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);
    public static long lastShownAt;

    /** Set once the overlay's lifecycle callbacks are registered on it. */
    public static Application application;

    /** The speech engine of the notifications, made on the first one and released when idle. */
    public static ToastSession session;

    /** The overlay of the notification on screen, or null. */
    public static TextView overlayView;

    public static final class ToastSession {
        public final SpeechEngine engine;

        public ToastSession(SpeechEngine engine) {
            this.engine = engine;
        }
    }

    /**
     * Speaks message and shows it over the activity of context (if any) once the main thread gets
     * to it, unless a newer notification or a reset() came first.
     */
    public static void showToast(Context context, String message) {
        if (context == null || message == null || message.trim().isEmpty()) {
            return;
        }
        mainHandler.post(new NotificationFeedbackRunnable(version, NotificationTracker.next(), context, message));
    }

    /**
     * A new screen state: requests not yet shown are dropped, and the notification on screen ends
     * (speech stopped, overlay removed), so nothing from before talks over what comes now.
     */
    public static void reset() {
        synchronized (AccessibilityHelper.class) {
            int next = ANDROID_VERSION + 1;
            ANDROID_VERSION = next;
            version = next;
            generation = next;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            endNotification();
        } else {
            mainHandler.post(AccessibilityHelper::endNotification);
        }
    }

    private static void endNotification() {
        cancelToast();
        lastText = "";
        activityRef = new WeakReference<>(null);
    }

    /**
     * Ends the notification: its remaining timers find clearCount moved on, the overlay goes and
     * the speech engine is released (it is made again for the next notification).
     */
    public static void cancelToast() {
        clearCount++;
        removeOverlay();
        ToastSession current = session;
        session = null;
        if (current != null) {
            current.engine.stopSpeech();
            current.engine.release();
        }
    }

    public static void removeOverlay() {
        TextView view = overlayView;
        overlayView = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * For a status line whose live region is off: each new non-empty text it shows is spoken as a
     * notification while the line is on screen (a line of a closed page stays quiet).
     */
    public static void watchTextChanges(TextView view) {
        view.addTextChangedListener(new RunOnTextChange(() -> {
            String text = view.getText().toString().trim();
            if (!text.isEmpty() && view.isShown()) {
                showToast(view.getContext(), text);
            }
        }));
    }

    /**
     * Makes text views that have text readable by the screen reader and
     * takes plain containers out of the accessibility focus order.
     */
    public static void exposeTextViews(android.view.View view) {
        // Buttons and edit fields keep their own accessibility settings, and returning here also
        // stops the walk from going into them.
        if (view instanceof Button || view instanceof EditText) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Text views with empty text are left as they are. Only views that show text are made
            // focusable for the screen reader.
            if (textView.getText().length() > 0) {
                textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                textView.setFocusable(true);
                textView.setScreenReaderFocusable(true);
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                // Any height other than WRAP_CONTENT is replaced so the view grows to fit its
                // text. The params are set again only when they change.
                if (layoutParams != null && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    textView.setLayoutParams(layoutParams);
                }
            }
            return;
        }
        // Adapter views are skipped because their rows come from an adapter. Other containers are
        // hidden from accessibility, but their children are still visited.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.setFocusable(false);
            view.setScreenReaderFocusable(false);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                exposeTextViews(group.getChildAt(i));
            }
        }
    }

    /**
     * Both views get generated ids when they have none, because traversal-after needs a real label
     * id. The task runs once now and again on each text change.
     */
    public static void bindLabel(TextView view, TextView label, String text) {
        if (label.getId() == TextView.NO_ID) {
            label.setId(View.generateViewId());
        }
        if (view.getId() == TextView.NO_ID) {
            view.setId(View.generateViewId());
        }
        view.setAccessibilityTraversalAfter(label.getId());
        TimeoutTask task = new TimeoutTask(view, text, 28);
        view.addTextChangedListener(new RunOnTextChange(task));
        task.run();
    }
}
