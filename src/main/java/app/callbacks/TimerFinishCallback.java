/*
 * Records one finished timer run in the stored timer history, labelled as completed or stopped,
 * but only while the stored run is still the given session.
 */
package app.callbacks;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockTimerData;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class TimerFinishCallback implements AccountStore.StateEditor { public final Object cancelSignal; public final String sessionId; public final long start, end;
public TimerFinishCallback(Object cancelSignal, String sessionId, long start, long end) { this.cancelSignal=cancelSignal; this.sessionId=sessionId; this.start=start; this.end=end; }
/**
 * The cancel signal is checked first, and a missing run or a different run id throws
 * CancellationException, so nothing is recorded. The run counts as completed when it is not paused
 * and the time elapsed since start reaches the project's target: a 1,500-second target needs
 * 1,500,000 ms.
 */
@Override public void edit3(ClockTimerData data) { AccountStore.ensureActive((BooleanSupplier) cancelSignal); if (data.run == null || !data.run.id.equals(sessionId)) throw new CancellationException(); if (data.run != null && data.run.id.equals(sessionId)) data.recordHistory(start, end, !data.run.paused && data.run.elapsedMillis(start) >= data.run.project.targetSeconds * 1000L ? "完成" : "停止"); }
// Its merged listener-event role (Receiver.complete) had no caller and no type in the tree: mended out.
}
