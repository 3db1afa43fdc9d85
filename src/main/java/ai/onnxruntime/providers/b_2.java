/*
 * Appends num to obj; e.g. a("T:", 3) returns "T:3".
 */
package ai.onnxruntime.providers;

public final class b_2 {
    public static String a(String obj, int num) {
        return (new StringBuilder(obj)).append(num).toString();
    }
}
