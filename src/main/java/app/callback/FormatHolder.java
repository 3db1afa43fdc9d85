package app.callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Two values held together. The site-order dialog keeps in one the offered source keys (first, a
 * String[]) and the keys in the order they were ticked (second, an ArrayList<String>), shared by
 * every checkbox and the save click. Playback code passes one to a sample stream for the track
 * format it may read (Media3's FormatHolder, merged by R8 into this class).
 */
public final class FormatHolder {
    public Object first;
    public Object second;

    public FormatHolder() {
    }

    /** Every offered key, and none ticked yet. */
    public FormatHolder(String[] sources) {
        this.first = sources;
        this.second = new ArrayList<String>();
    }

    /**
     * The ticked keys first, in the order they were ticked, then the other keys in their own
     * order: 先勾选的排前面，没勾选的留在后面. A ticked key that is not offered is left out, and no key
     * appears twice. For example, all [a, b, c, d] with ticked [c, a] gives [c, a, b, d].
     */
    public static String[] mergeArrays(String[] all, String[] ticked) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        List<String> offered = Arrays.asList(all);
        for (String key : ticked) {
            if (offered.contains(key)) merged.add(key);
        }
        merged.addAll(offered);
        return merged.toArray(new String[0]);
    }
}
