package com.jalnevia.app;

import org.json.JSONObject;

/**
 * Kind 21: the 下载音频 choice of an AI audio record, run by the activity once it may act
 * (playWhenReady): the record's audio is fetched into the cache without stopping what plays.
 */
public final class PlayRecordTask implements Runnable {
    public final AudioTaskController controller;
    public final JSONObject record;
    public final int kind;

    public PlayRecordTask(AudioTaskController controller, JSONObject record, int kind) {
        if (kind != 21) throw new IllegalArgumentException("PlayRecordTask kind " + kind);
        this.controller = controller;
        this.record = record;
        this.kind = kind;
    }

    @Override
    public final void run() {
        controller.startPlayback(record, true);
    }
}
