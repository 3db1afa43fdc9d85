/*
 * Reads the vendor API level through a supplier and supplies a single SampleAdapter. It also
 * offers static helpers: two lookup tables keyed by 1 to 11, string joins, a warning log, thread
 * creation, and Android layout and dialog building. No fields are kept, so every method works only
 * on its arguments, and the constructors ignore theirs.
 */
package ai.onnxruntime;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.background.IndexUtils;
import app.callbacks.PlaybackListener;
import app.core.ListenerSet;
import app.core.LogUtil;

import com.jalnevia.app.MainActivity;

import com.google.common.primitives.Ints;

import extractor.AdapterFactory;

import sample.SampleAdapter;

import util.memoize.Supplier2;

public final class b_2 implements Supplier2, AdapterFactory, ListenerSet.ListenerEvent {

    public b_2() {}

    public b_2(PlaybackListener.EventInfo eventInfo, int first, int second, boolean flag) {}

    @Override
    public o0.o_2[] createAdapters() {
        return new o0.o_2[] { new SampleAdapter() };
    }

    /**
     * SystemProperties.get yields an empty string for an unset key, and tryParse returns null for
     * text that is not a number. So "33" supplies 33, while "" or "abc" supply null; the null
     * guard keeps tryParse from ever receiving null.
     */
    @Override
    public Object supply() {
        String value = android.os.SystemProperties.get("ro.vendor.api_level");
        return Ints.tryParse(value == null ? "" : value);
    }

    /**
     * Values 1 to 4 map to 0 to 3, and 5 to 11 map to 7 to 13, skipping 4 to 6; e.g. a(6) gives 8.
     * Any other input throws NullPointerException.
     */
    public static int a(int value) {
        switch (value) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 7;
            case 6: return 8;
            case 7: return 9;
            case 8: return 10;
            case 9: return 11;
            case 10: return 12;
            case 11: return 13;
            default: throw null;
        }
    }

    public static String f(String innerClass, long outerClass) {
        return new StringBuilder(innerClass).append(outerClass).toString();
    }

    /**
     * Unlike a, an out-of-range value returns the text "null" instead of throwing; e.g. m(9) gives
     * ENHANCE_YOUR_CALM.
     */
    public static String m(int value) {
        switch (value) {
            case 1: return "NO_ERROR";
            case 2: return "PROTOCOL_ERROR";
            case 3: return "INTERNAL_ERROR";
            case 4: return "FLOW_CONTROL_ERROR";
            case 5: return "REFUSED_STREAM";
            case 6: return "CANCEL";
            case 7: return "COMPRESSION_ERROR";
            case 8: return "CONNECT_ERROR";
            case 9: return "ENHANCE_YOUR_CALM";
            case 10: return "INADEQUATE_SECURITY";
            case 11: return "HTTP_1_1_REQUIRED";
            default: return "null";
        }
    }

    @Override
    public void invoke(Object listener) {
        ((PlaybackListener) listener).getClass();
    }

    /**
     * The daemon flag is set before anything else can start the thread, because Thread.setDaemon
     * throws IllegalThreadStateException on a started thread; the thread is returned unstarted.
     */
    public static Thread j(Runnable runnable, String name, boolean daemon) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(daemon);
        return thread;
    }

    public static StringBuilder h(String innerClass, String flags, String spec) {
        return new StringBuilder(innerClass).append(flags).append(spec);
    }

    public static String g(String innerClass, String flags, String spec) {
        return new StringBuilder(innerClass).append(flags).append(spec).toString();
    }

    /**
     * replay is passed as the first argument, and the message is flags followed by count; e.g.
     * flags "retry " with count 2 logs "retry 2".
     */
    public static void l(String flags, int count, String replay) {
        LogUtil.logWarning(replay, new StringBuilder(flags).append(count).toString());
    }

    public static void k(int width, int height, LinearLayout layout, TextView view) {
        layout.addView(view, new LinearLayout.LayoutParams(width, height));
    }

    public static AlertDialog.Builder c(MainActivity activity, MainActivity returnValue, String title, String flags){
        return activity.dialogBuilder(returnValue).setTitle(title).setMessage(flags);
    }

    public static LinearLayout e(MainActivity activity, int orientation){
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        return layout;
    }

    public static int[] _values() {
        return IndexUtils.copyPrefix(11);
    }
}
