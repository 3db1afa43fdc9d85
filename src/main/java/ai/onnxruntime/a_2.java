/*
 * Collects stateless helpers and small interface implementations. Decoder selection forwards
 * straight to DecoderLookup, the adapter factory yields one SourceAdapter, and the listener event
 * only checks the listener's type. The static methods map small ordinals to numbers or names, join
 * strings, fill a map and build dialog pieces. No fields exist, so nothing is shared between
 * calls, and the constructors ignore their arguments.
 */
package ai.onnxruntime;

import android.content.DialogInterface;
import android.widget.EditText;

import app.callbacks.PlaybackListener;
import app.core.ListenerSet;

import codec.DecoderLookup;
import codec.DecoderSelector;

import com.jalnevia.app.AppDialog;
import com.jalnevia.app.MainActivity;

import extractor.AdapterFactory;

import java.util.HashMap;
import java.util.List;

import source.SourceAdapter;

public final class a_2 implements DecoderSelector, AdapterFactory, ListenerSet.ListenerEvent {
    public a_2() {}

    public a_2(int index, PlaybackListener.EventInfo eventInfo, boolean flag) {}

    @Override
    public List selectDecoders(String className, boolean allowMissing, boolean onlyMain) throws DecoderLookup.QueryException {
        return DecoderLookup.getDecoders(className, allowMissing, onlyMain);
    }

    /**
     * Maps 1 to 5 onto 0 to 4, so c(3) gives 2; any other step ends in a NullPointerException from
     * throw null.
     */
    public static long c(int step) {
        switch (step) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            default: throw null;
        }
    }

    @Override
    public o0.o_2[] createAdapters() {
        return new o0.o_2[] { new SourceAdapter() };
    }

    /**
     * Lets only null pass; any non-null value throws ClassCastException.
     */
    public static void m(Object value) {
        if (value != null) throw new ClassCastException();
    }

    /**
     * The cast is the only effect: a listener of another type throws ClassCastException, and null
     * throws NullPointerException from getClass.
     */
    @Override
    public void invoke(Object listener) {
        ((PlaybackListener) listener).getClass();
    }

    public static String g(String first, String second) {
        return (new StringBuilder(first)).append(second).toString();
    }

    /**
     * Names the values 1 to 8, e.g. p(4) gives WRITE; any other value throws NullPointerException.
     */
    public static String p(int value) {
        switch (value) {
            case 1: return "FILE";
            case 2: return "AUTHORIZATION";
            case 3: return "CONNECTION";
            case 4: return "WRITE";
            case 5: return "TRANSFER";
            case 6: return "INTEGRITY";
            case 7: return "IDENTITY";
            case 8: return "FINAL_AUTHORIZATION";
            default: throw null;
        }
    }

    public static void n(String first, String second, StringBuilder stringBuilder, String third) {
        stringBuilder.append(MainActivity.orDefault(first, second));
        stringBuilder.append(third);
    }

    /**
     * Returns everything in the builder, including text appended before this call, not just flags
     * and spec.
     */
    public static String h(StringBuilder stringBuilder, String flags, String spec) {
        stringBuilder.append(flags);
        stringBuilder.append(spec);
        return stringBuilder.toString();
    }

    /**
     * The puts run in order, so if two keys are equal the later value wins; e.g. a playlistName
     * equal to displayId ends up mapped to orientation.
     */
    public static void l(int videoId, HashMap map, String playlistName, int mapped, String playerId, int sceneId, String streamId, int orientation, String displayId) {
        map.put(playlistName, videoId);
        map.put(playerId, mapped);
        map.put(streamId, sceneId);
        map.put(displayId, orientation);
    }

    public static String o(String first, String second) {
        return first + second;
    }

    public static String f(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The button is set on builder first; the dialog is then made from returnValue.
     */
    public static AppDialog e(AppDialog.Builder builder, int index, String flags, DialogInterface.OnClickListener listener, AppDialog.Builder returnValue){
        builder.setButton(index, flags, listener);
        return new AppDialog(returnValue);
    }

    public static StringBuilder j(String flags, int count, String replay){
        return new StringBuilder(flags).append(count).append(replay);
    }

    public static StringBuilder k(String flags, String replay){
        return new StringBuilder().append(flags).append(replay);
    }
}
