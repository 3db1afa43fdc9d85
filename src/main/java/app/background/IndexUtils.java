/*
 * Copies leading entries of a fixed table holding 1 to 11, and decrements nonzero indexes.
 */
package app.background;

public final class IndexUtils {
    public static final int[] values = {1,2,3,4,5,6,7,8,9,10,11};
    public static int[] copyPrefix(int n) { int[] r = new int[n]; System.arraycopy(values, 0, r, 0, n); return r; }
    /**
     * Zero throws NullPointerException.
     */
    public static int decrement(int i) { if(i==0) throw null; return i-1; }
}
