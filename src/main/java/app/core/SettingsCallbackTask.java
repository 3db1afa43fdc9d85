package app.core;

import com.jalnevia.app.ClockScheduler;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.ScanSession;
import com.jalnevia.app.TimerController;

/**
 * Runs the follow-up of a save, chosen by {@code kind}.
 */
public final class SettingsCallbackTask implements Runnable {
  /**
   * The type of target depends on kind: 1 is a ClockScheduler.AlarmSession, and any other value
   * is a ScanSession. A mismatch throws ClassCastException in run. Kind 0 (a StateChangeRelay
   * dispatch) belongs to library code that is not in this app; nothing built it, so it was mended
   * out (LIBRARIES.md).
   */
  public final Object target;
public final boolean success;
public final boolean notify;
  public final int kind;
  public SettingsCallbackTask(Object target, boolean success, boolean notify, int kind) {
    this.kind = kind;
    this.target = target;
    this.success=success;
    this.notify=notify;
  }
  @Override
  public final void run() {
    switch(kind){
        case 1:
            ClockScheduler.AlarmSession session = (ClockScheduler.AlarmSession)this.target;
            boolean valid = this.success;
            boolean saved = this.notify;
            // Only the session that is still active is released, so a callback for a session that
            // has been replaced does nothing.
            synchronized(ClockScheduler.class) {
                if (ClockScheduler.activeSession == session) {
                    boolean clear = valid && ClockScheduler.isConfigMatching(session) && ClockScheduler.isContextAlive(session);
                    if (clear) {
                        // The error text is cleared only when it is this same save-failure text,
                        // so other errors stay visible.
                        if (!saved) {
                            TimerController.errorMessage = "报时记录保存失败，请检查存储。";
                        } else if ("报时记录保存失败，请检查存储。".equals(TimerController.errorMessage)) {
                            TimerController.errorMessage = "";
                        }
                    }

                    ClockScheduler.releaseSession(session, clear, true);
                }
            }
            break;
        default:
        ScanSession scanSession=(ScanSession)target;
        boolean success2=success;
        boolean notify2=notify;
        // saving is cleared even for a destroyed session. Messages and state updates are skipped
        // in that case.
        scanSession.saving = false;
        if (!scanSession.destroyed) {
          if (!success2) {
            ((MainActivity.SubtitleHost) scanSession.callback).showMessage("字幕识别设置保存失败，请重试。");
          } else {
            // On success, notify holds the enabled value that was saved.
            scanSession.enabled = notify2;
            scanSession.pendingChange = false;
            scanSession.resetScan();
            scanSession.refreshState();
            ((MainActivity.SubtitleHost) scanSession.callback).showMessage(notify2 ? "字幕识别已开启，将朗读视频下方字幕，设置已记住。" : "字幕识别已关闭，设置已记住。");
          }
        }
    }
    
  }
  
}
