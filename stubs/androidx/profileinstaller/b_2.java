// Stand-in for AndroidX ProfileInstaller's diagnostics hand-off (R8-renamed b_2): the callback b
// that app.core.ActionRunnable kind 2 passes a diagnostic code and its data to.
package androidx.profileinstaller;

public final class b_2 {
    public final c_2.c_3 b;

    public b_2(c_2.c_3 b) {
        this.b = b;
    }
}
