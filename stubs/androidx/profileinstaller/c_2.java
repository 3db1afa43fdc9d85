// Stand-in for AndroidX ProfileInstaller (androidx.profileinstaller.ProfileInstaller, R8-renamed
// c_2): only its DiagnosticsCallback (c_3), whose method b(code, data) receives one install
// result. app.core.ActionRunnable kind 3 delivers a result to it; no job of the app installs
// profiles here, so nothing else of the library is stood in for.
package androidx.profileinstaller;

public final class c_2 {
    public interface c_3 {
        void b(int code, Object data);
    }
}
