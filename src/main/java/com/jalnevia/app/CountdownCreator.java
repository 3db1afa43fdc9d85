/*
 * Adds and starts a one-off countdown project in a ClockTimerData draft. The duration is turned
 * into text and goes through the same parser as typed input. startTimer then runs, and afterwards
 * the draft's selected project and down flag are put back, so the quick countdown leaves both
 * unchanged.
 */
package com.jalnevia.app;

import java.util.UUID;

public final class CountdownCreator implements AccountStore.StateEditor {
    public final TimerPage owner;

    public final long durationInput;

    public final long rangeStart;

    public final long rangeEnd;

    public CountdownCreator(TimerPage owner, long durationInput, long rangeStart, long rangeEnd) {
        this.owner = owner;
        this.durationInput = durationInput;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public void edit3(ClockTimerData draft) {
        // rangeStart is passed as the provisional now and rangeEnd as the realtime value to
        // startTimer.
        long provisionalNow = this.rangeStart;
        long nowRealtime = this.rangeEnd;
        TimerPage owner = this.owner;
        String asEdited = Long.toString(durationInput);
        int bootCount = AccountStore.bootCount(owner.activity);
        String id = UUID.randomUUID().toString();
        long duration;
        try {
            String text = asEdited.trim();
            // A bare number counts as seconds.
            if (!text.contains(":") && !text.endsWith("秒") && !text.endsWith("分钟")) {
                // Only plain digits get the seconds suffix: 90 becomes "90秒", while a negative
                // value such as -5 fails the pattern and ends in the error below.
                if (!text.matches("[0-9]+")) throw new IllegalArgumentException();
                text = text.concat("秒");
            }
            duration = ClockTimerData.parseDuration(text);
        } catch (Exception e) {
            // Every parse failure, from the pattern or from parseDuration, becomes this one
            // message about the allowed range.
            throw new IllegalArgumentException("倒计时时长须为1至599940秒；直接填秒数，例如1就是1秒，也可填写分:秒。");
        }
        ClockTimerData.TimerProject project = new ClockTimerData.TimerProject(id, "快速倒计时", duration, 9999, 0L, false);
        // These are saved because startTimer may change them, and they are restored right after
        // it.
        String previousSelected = draft.selected;
        boolean previousDown = draft.down;
        draft.startTimer(project, true, provisionalNow, nowRealtime, bootCount);
        draft.selected = previousSelected;
        draft.down = previousDown;
    }
}
