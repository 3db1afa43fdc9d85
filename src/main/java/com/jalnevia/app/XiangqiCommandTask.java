/*
 * Runnable that acts on a command only while its XiangqiUnityActivity is resumed and not unloaded.
 * Action 0 treats the command as an engine request: under the engine's lock it parses the request,
 * kills the running process and queues a BackgroundTask3 with the current generation. A
 * RuntimeException there sends a voice-error command back instead. Any other action sends the
 * command unchanged.
 */
package com.jalnevia.app;

public final class XiangqiCommandTask implements Runnable {

    public final String command;

    public final XiangqiUnityActivity activity;

    public final int action;
    public XiangqiCommandTask(XiangqiUnityActivity activity, String command, int action) {
        this.action = action;
        this.activity = activity;
        this.command = command;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:{
                XiangqiUnityActivity activity = this.activity;
                String command = this.command;
                if (!activity.unloaded && activity.resumed) {
                    try {
                        XiangqiEngine engine = activity.xiangqiEngine;
                        ActionConsumer callback =
                                new ActionConsumer(2, activity);
                        // Queue the search on the engine's worker with the current generation.
                        synchronized (engine) {
                            // A closed engine ignores the request without reporting an error.
                            if (engine.closed) return;
                            String[] parsed = XiangqiEngine.parseRequest(command);
                            engine.killProcess();
                            // The generation is read after killProcess and inside the lock, and
                            // the task carries it alongside the parsed request.
                            int gen = engine.generation;
                            engine.worker.execute(new BackgroundTask3(engine, parsed, gen, callback));
                        }
                    } catch (RuntimeException ignored) {
                        activity.sendCommand("voice-error:象棋引擎请求无效，请返回工具重试。");
                    }
                }
                return;
            }
            default:{
                if (activity.resumed && !activity.unloaded) activity.sendCommand(command);
                return;
            }
        }
    }
}
