// Stand-in for the part of Media3's Util that the tree calls: keyForField is
// Util.intToStringMaxRadix, the short Bundle key a field is saved under.
package app.core;

public final class PlayerUtil {
    public static String keyForField(int field) {
        return Integer.toString(field, Character.MAX_RADIX);
    }
}
