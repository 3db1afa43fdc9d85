/*
 * Runs one of four deferred jobs chosen by a mode number, and reads generic fields whose meaning
 * depends on that mode. Modes 0 to 2 pass a status text, a byte frame or a recognition response
 * back to their activity, and modes 0 and 1 first check that the request is still current. Any
 * other mode, which the engine constructor sets to 3, drives a local Xiangqi engine process
 * through the UCI text protocol: it starts the process, configures it, asks for a move at the
 * chosen level and reports a string of the form answer:id:move|adjudication to a callback. The
 * engine generation is rechecked at several stages, so a superseded job stops early and never
 * reports.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class BackgroundTask3
        implements Runnable {
    public final Object owner;
    public final int index;
    public final Object extra;
    public final Object callback;
    public final int mode;

    public BackgroundTask3(Activity activity, int index, Object extra, Object callback, int mode) {
        this.mode = mode;
        this.owner = activity;
        this.index = index;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * Fixes mode 3, so run takes the default branch. job holds an id at 0, a level index at 1 and
     * a space-separated move list at 2.
     */
    public BackgroundTask3(XiangqiEngine engine, String[] job, int seq, ActionConsumer callback) {
        this.mode = 3;
        this.owner = engine;
        this.extra = job;
        this.index = seq;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                int runId = this.index;
                MainActivity.Account channel = (MainActivity.Account) this.extra;
                String text = (String) this.callback;
                // Drops the status if a newer run has started or the account has changed since
                // this task was posted.
                if (runId == activity.currentRunId && activity.isAccountCurrent(channel)) {
                    activity.showStatus(text, true);
                }
                return;
            }
            case 1: {
                SongRecognitionActivity activity = (SongRecognitionActivity) this.owner;
                byte[] frame = (byte[])  this.extra;
                MainActivity.ReaderHost request = (MainActivity.ReaderHost)  this.callback;
                // Recognition starts only while the activity is resumed, its session is active,
                // this task's index equals the session's requestId and the pending request is the
                // same object. Any other frame is discarded.
                if (activity.resumed && activity.recognitionSession.state != 0 && this.index == activity.recognitionSession.requestId && activity.pendingRequest == request) {
                    activity.playSound(2131230729, null);
                    RecognitionTask task = new RecognitionTask(this.index, request, activity, frame);
                    // The returned future replaces whatever was stored in recognitionTask before.
                    activity.recognitionTask = activity.executor.submit(task);
                }
                return;
            }
            case 2: {
                SongRecognitionActivity activity = (SongRecognitionActivity) this.owner;
                JSONObject response = (JSONObject) this.extra;
                String modeText = (String) this.callback;
                // No checks are made here. The index, mode text and response all go straight to
                // onRecognitionResult.
                activity.onRecognitionResult(this.index, modeText, response);
                return;
            }
            default: {
                XiangqiEngine engine = (XiangqiEngine) this.owner;
                String[] job = (String[]) this.extra;
                int generation = this.index;
                Consumer callback = (Consumer) this.callback;
                Future<?> watchdog = null;
                Process process = null;
                String answer = null;
                try {
                    // The generation is checked before and after resolving the model, because a
                    // newer job may have started while the model was being resolved.
                    if (!engine.isCurrent(generation)) return;
                    File model =  engine.resolveModelFile(generation);
                    if (!engine.isCurrent(generation)) return;
                    File binary = new File(engine.context.getApplicationInfo().nativeLibraryDir, "libxiangqi_engine.so");
                    // Doing the check and the assignment to engine.process inside the engine lock
                    // makes them one step with respect to other code that synchronizes on the
                    // engine.
                    synchronized (engine) {
                        if (!engine.isCurrent(generation)) return;
                        // Starts the engine binary from the app's native library directory, with
                        // the model's folder as the working directory. Stderr is merged into
                        // stdout, so the reader sees all output.
                        process = new ProcessBuilder(new String[]{binary.getAbsolutePath()}).directory(model.getParentFile()).redirectErrorStream(true).start();
                        engine.process = process;
                    }
                    int level = Integer.parseInt(job[1]);
                    // The watchdog runs TaskCallable mode 2 on the process if the job outlives 20
                    // seconds plus the level's move time. For example, a delay of 1500 gives 21500
                    // ms. It is cancelled in finally.
                    watchdog = engine.scheduler.schedule(new TaskCallable(2, process), 20000L + XiangqiEngine.delaysMs[level], TimeUnit.MILLISECONDS);
                    try (BufferedWriter writer =  new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)); BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String bestMove;
                        // This single-element array is passed to every readLimited call, so its
                        // value persists across the whole session.
                        int[] read = new int[]{0};
                        XiangqiEngine.writeLine(writer, "uci");
                        // Discards output until a line equals uciok exactly.
                        while (!XiangqiEngine.readLimited(reader, read).equals("uciok")) {
                        }
                        // Threads is half the core count clamped to 1..4. For example, 8 cores
                        // give 4, and 1 core gives 0, which is raised to 1.
                        XiangqiEngine.writeLine(writer, "setoption name Threads value " + Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));
                        XiangqiEngine.writeLine(writer, "setoption name Hash value 32");
                        XiangqiEngine.writeLine(writer, "setoption name Ponder value false");
                        XiangqiEngine.writeLine(writer, "setoption name EvalFile value " + model.getAbsolutePath());
                        XiangqiEngine.writeLine(writer, "setoption name MultiPV value " + XiangqiEngine.multiPvs[level]);
                        XiangqiEngine.writeLine(writer, "isready");
                        while (!XiangqiEngine.readLimited(reader, read).equals("readyok")) {
                        }
                        XiangqiEngine.writeLine(writer, "ucinewgame");
                        // An empty move list sends plain "position startpos"; otherwise the moves
                        // are appended after "moves".
                        XiangqiEngine.writeLine(writer, "position startpos" + (job[2].isEmpty() ? "" : " moves " + job[2]));
                        // If adjudication is not "none", no search runs and the answer reports
                        // terminal with that adjudication.
                        String adjudication = XiangqiEngine.queryAdjudication(writer, reader, read);
                        if (adjudication.equals("none")) {
                            // Move time comes from delaysMs, and a depth cap is added only when
                            // timeLimits for the level is nonzero.
                            XiangqiEngine.writeLine(writer, "go movetime " + XiangqiEngine.delaysMs[level] + (XiangqiEngine.timeLimits[level] == 0 ? "" : " depth " + XiangqiEngine.timeLimits[level]));
                            HashMap<Integer, String> multiPvMoves = new HashMap<Integer, String>();
                            // From info lines, group 2 captures the multipv index and group 3
                            // captures the first move of the pv.
                            Pattern infoPattern = Pattern.compile("^info depth (\\d+) .*?multipv (\\d+) .*? pv ([a-i][0-9][a-i][0-9])(?: |$)");
                            // Collect the first move of each MultiPV line until the engine reports its best move.
                            while (true) {
                                String raw = XiangqiEngine.readLimited(reader, read);
                                if (raw.startsWith("bestmove ")) {
                                    bestMove = raw.split(" ")[1];
                                    int multiPv = XiangqiEngine.multiPvs[level];
                                    // With MultiPV above 1, the move from the last-ranked line
                                    // replaces bestmove. For example, MultiPV 3 takes the latest
                                    // move stored under index 3. If no such line was seen,
                                    // bestmove is kept.
                                    if (multiPv > 1 && multiPvMoves.containsKey(multiPv)) {
                                        bestMove =  multiPvMoves.get(XiangqiEngine.multiPvs[level]);
                                    }
                                    // Anything that is not a from-to square pair on files a to i
                                    // and ranks 0 to 9 ends the job with an error answer.
                                    if (!bestMove.matches("[a-i][0-9][a-i][0-9]")) throw new IOException("Invalid engine move");
                                    // Replays the game plus the chosen move, so the second
                                    // adjudication describes the position after this move.
                                    XiangqiEngine.writeLine(writer, "position startpos moves " + (job[2].isEmpty() ? "" : job[2] + " ") + bestMove);
                                    adjudication =XiangqiEngine.queryAdjudication(writer, reader, read);
                                    answer = "answer:" + job[0] + ":" +  bestMove + "|" + adjudication;
                                    break;
                                }
                                Matcher info = infoPattern.matcher(raw);
                                if (info.find()) {
                                    multiPvMoves.put(Integer.parseInt(info.group(2)), info.group(3));
                                }
                            }
                        } else {
                            answer = "answer:" + job[0] + ":terminal|" + adjudication;
                        }
                        XiangqiEngine.writeLine(writer, "quit");
                        // quit is sent on both paths. A process still running 2 seconds later
                        // counts as a failure.
                        if (!process.waitFor(2L, TimeUnit.SECONDS)) throw new IOException("Engine exit timed out");
                    }
                } catch (Exception error) {
                    // Failures of superseded jobs are not logged, but an error answer is still
                    // built for them.
                    if (engine.isCurrent(generation)) {
                        Log.e("XiangqiEngine", "Local engine failure", error);
                    }
                    // Keeps the answer:id: prefix and puts a user-facing error message where the
                    // move would be.
                    answer = "answer:" + job[0] + ":error 本地皮卡鱼或模型不可用，请返回工具后重新进入象棋。";
                } finally {
                    if (watchdog != null) {
                        watchdog.cancel(false);
                    }
                    if (process != null) {
                        // The process is destroyed in every case, even after a clean quit, and
                        // then waited on briefly. An interrupt is set again on the thread.
                        process.destroyForcibly();
                        try {
                            if (!process.waitFor(2L, TimeUnit.SECONDS)) {
                                Log.e("XiangqiEngine", "Owned engine did not exit within 2 seconds");
                            }
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    synchronized (engine) {
                        // Clears the shared slot only if it still holds this process, so a newer
                        // job's process stays in place.
                        if (engine.process == process) {
                            engine.process = null;
                        }
                    }
                }
                // A superseded job never calls back, including on the error path.
                if (engine.isCurrent(generation)) {
                    callback.accept(answer);
                }
            }
        }
    }

}
