/*
 * Finishes a background step chosen by kind. Kind 0 clears an AtomicBoolean flag and then passes
 * the two booleans to the notifier's listener. Any other kind completes loading of the subtitle
 * setting for a ScanSession.
 */
package app.core;

import android.content.SharedPreferences;

import com.jalnevia.app.MainActivity;
import com.jalnevia.app.ScanSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Clears a pending flag and notifies a listener, or applies the loaded subtitle setting, chosen by {@code kind}.
 */
public final class PrefsReadTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object prefs;
  public final boolean enabled;
  public final boolean notify;
  public PrefsReadTask(StateChangeNotifier target, AtomicBoolean prefs, boolean enabled, boolean notify) {
    this.kind = 0;
    this.target = target;
    this.prefs=prefs;
    this.enabled=enabled;
    this.notify=notify;
  }

/**
 * Here enabled means the read succeeded and notify is the stored setting value.
 */
public PrefsReadTask(SharedPreferences prefs, ScanSession target, boolean enabled, boolean notify) {
	kind = 1;
	this.target = target;
	this.enabled = enabled;
	this.prefs = prefs;
	this.notify = notify;
}
  
  @Override
  public final void run() {
    switch(kind){
        case 0:StateChangeNotifier owner=(StateChangeNotifier)target;
        AtomicBoolean prefsSaved=(AtomicBoolean)prefs;
        boolean enabled2=enabled;
        boolean saveAsync2=notify;
        // The flag is cleared before the listener runs, so the listener already sees it false.
        prefsSaved.set(false);
        owner.listener.onStateChanged(enabled2,saveAsync2);
        break;
       default:ScanSession scanSession=(ScanSession)target;
        boolean loaded = enabled;
        SharedPreferences prefs = (SharedPreferences)this.prefs;
        boolean notify = this.notify;
        // loading is cleared even for a destroyed session; only the rest needs a live one.
        scanSession.loading = false;
        if (!scanSession.destroyed) {
          // On failure a message is shown and prefsLoaded stays as it was; on success the prefs,
          // the setting and the loaded flag are stored before refreshState.
          if (!loaded) {
            ((MainActivity.SubtitleHost) scanSession.callback).showMessage("字幕识别设置读取失败，请重试。");
             } else {
        	   scanSession.prefs = prefs;
           scanSession.enabled = notify;
           scanSession.prefsLoaded = true;
           scanSession.refreshState();
           }
        }
        break;
    }
    
  }

  
}
