package app.core;

import android.content.SharedPreferences;

import com.jalnevia.app.ScanSession;

/**
 * Saves the subtitle setting. Kind 0 of this group (clearing a pending flag, then dispatching a
 * StateChangeRelay change) belongs to library code that is not in this app; nothing built it, so
 * it was mended out (LIBRARIES.md).
 */
public final class PrefsSaveTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object prefs;
  public final boolean enabled;
  public final boolean saveAsync;
  public PrefsSaveTask(Object target, Object prefs, boolean enabled, boolean saveAsync, int kind) {
    this.kind = kind;
    this.target = target;
    this.prefs=prefs;
    this.enabled=enabled;
    this.saveAsync=saveAsync;
  }
  @Override
  public final void run() {
    // Every kind takes a ScanSession and SharedPreferences.
    switch(kind){
        default:
        ScanSession scanSession=(ScanSession)target;
        SharedPreferences prefs2=(SharedPreferences)prefs;
        boolean enabled3=enabled;
        boolean saveAsync3=saveAsync;
        boolean committed = false;
            // 会话未销毁时才保存；commit 失败时再用 apply 写入 saveAsync 的值。
            if (!scanSession.destroyed) {
              try {
                // commit writes synchronously and returns false on failure. A thrown
                // RuntimeException is also treated as failure.
                committed = prefs2.edit().putBoolean("enabled", enabled3).commit();
              } catch (RuntimeException runtime) {
                committed = false;
              }
              if (!committed) {
                try {
                  // committed stays false even if apply goes through, so the callback still
                  // reports the save as failed.
                  prefs2.edit().putBoolean("enabled", saveAsync3).apply();
                } catch (RuntimeException runtime) {
                }
              }
            }
            
            // Posted even when the session is destroyed, so saving is still cleared. Kind 2
            // selects the ScanSession branch, and enabled3 becomes the new enabled value on
            // success.
            scanSession.mainHandler.post(new SettingsCallbackTask(scanSession, committed, enabled3,2));
			break;
    }
    
  }
  
}
