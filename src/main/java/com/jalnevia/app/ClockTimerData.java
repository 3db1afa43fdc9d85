/*
 * Holds a timer's saved state and converts it to and from one JSON document: named projects, at
 * most one running timer, a JSON history of ended runs, and UI, sound and clock settings.
 * startTimer copies a project into a new RunningTimer. The timer's elapsed time is its accumulated
 * milliseconds plus, while unpaused, the time since its anchor. recordHistory appends the run to
 * history and clears it, so startTimer works again only after recordHistory. Static helpers parse
 * user duration text into seconds and format seconds as Chinese display text.
 */
package com.jalnevia.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClockTimerData {
    /**
     * Immutable, validated project; the constructor trims the name before checking it, so a
     * whitespace-only name is rejected as empty.
     */
    public static final class TimerProject {
        public final String id;
        public final String name;
        public final long targetSeconds;
        public final int interval;
        public final long commissionCents;
        public final boolean hasCommission;

        public TimerProject(String id, String name, long targetSeconds, int interval, long commissionCents, boolean hasCommission) {
            this.id = id;
            this.name = name.trim();
            this.targetSeconds = targetSeconds;
            this.interval = interval;
            this.commissionCents = commissionCents;
            // A nonzero commission forces the flag on: (hasCommission false, 250 cents) stores
            // true.
            this.hasCommission = hasCommission || commissionCents != 0;
            if (this.name.isEmpty() || this.name.length() > 80) throw new IllegalArgumentException("项目名称须为1至80个字。");
            // 599_940 seconds is 9999 minutes, the same upper bound parseDuration enforces; the
            // commission must lie between zero and 99_999_999_999_999 cents.
            if (targetSeconds < 1 || targetSeconds > 599_940 || interval < 1 || interval > 9999 || commissionCents < 0 || commissionCents > 99_999_999_999_999L) {
                throw new IllegalArgumentException("项目数值无效。");
            }
        }

        /**
         * Every key except hasCommission is required, and hasCommission defaults to cents != 0
         * when absent; range or name failures surface as the constructor's
         * IllegalArgumentException.
         */
        public static TimerProject fromJson(JSONObject json) {
            try {
                return new TimerProject(
                    json.getString("id"),
                    json.getString("name"),
                    json.getLong("seconds"),
                    json.getInt("interval"),
                    json.getLong("cents"),
                    json.optBoolean("hasCommission", json.getLong("cents") != 0));
            } catch (JSONException error) {
                // rethrow throws the JSONException itself as an unchecked throw and never returns;
                // the throw keyword only satisfies the compiler.
                throw rethrow(error);
            }
        }

        public final JSONObject toJson() {
            try {
                return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("seconds", targetSeconds)
                    .put("interval", interval)
                    .put("cents", commissionCents)
                    .put("hasCommission", hasCommission);
            } catch (JSONException error) {
                throw rethrow(error);
            }
        }
    }

    /**
     * Mutable state of the one active run; each new instance gets a random UUID id, which fromJson
     * overwrites with the stored id.
     */
    public static final class RunningTimer {
        public String id = UUID.randomUUID().toString();
        public TimerProject project;
        public boolean countdown, paused, finished;
        /**
         * anchorMillis and accumulatedMillis share the clock of the now values passed in, while
         * startedAt holds the separate wall-clock time given to startTimer.
         */
        public long accumulatedMillis, anchorMillis, startedAt, reminderAt, checkpointAt;
        public int bootCount;

        public final JSONObject toJson() {
            try {
                return new JSONObject()
                    .put("id", id)
                    .put("project", project.toJson())
                    .put("down", countdown)
                    .put("paused", paused)
                    .put("final", finished)
                    .put("accumulated", accumulatedMillis)
                    .put("anchor", anchorMillis)
                    .put("started", startedAt)
                    .put("reminder", reminderAt)
                    .put("checkpoint", checkpointAt)
                    .put("boot", bootCount);
            } catch (JSONException error) {
                throw rethrow(error);
            }
        }

        /**
         * Every key is required, and the short names ("down", "final", "boot") must stay in step
         * with toJson above.
         */
        public static RunningTimer fromJson(JSONObject json) {
            RunningTimer timer = new RunningTimer();
            try {
                timer.id = json.getString("id");
                timer.project = TimerProject.fromJson(json.getJSONObject("project"));
                timer.countdown = json.getBoolean("down");
                timer.paused = json.getBoolean("paused");
                timer.finished = json.getBoolean("final");
                timer.accumulatedMillis = json.getLong("accumulated");
                timer.anchorMillis = json.getLong("anchor");
                timer.startedAt = json.getLong("started");
                timer.reminderAt = json.getLong("reminder");
                timer.checkpointAt = json.getLong("checkpoint");
                timer.bootCount = json.getInt("boot");
                return timer;
            } catch (JSONException error) {
                throw rethrow(error);
            }
        }

        /**
         * Example: target 60 s, accumulated 50000, anchor 1000, now 21000, unpaused gives 50000 +
         * 20000 = 70000, capped to 60000; a now earlier than the anchor adds 0.
         */
        public final long elapsedMillis(long now) {
            long additional = paused ? 0 : Math.max(0, now - anchorMillis);
            return Math.min(project.targetSeconds * 1000L, accumulatedMillis + additional);
        }

        public final String describe(long now) {
            long elapsed = elapsedMillis(now);
            // Countdown rounds up, so elapsed 59001 of 60000 ms shows (999 + 999) / 1000 = 1
            // second until the full target is reached; count-up truncates, so 59999 shows 59.
            long displaySeconds = countdown ? (project.targetSeconds * 1000L - elapsed + 999) / 1000 : elapsed / 1000;
            return (countdown ? "剩余" : "计时") + formatMinutesSeconds(displaySeconds);
        }
    }

    public final ArrayList<TimerProject> projects = new ArrayList<>();
    public JSONArray history = new JSONArray();
    public RunningTimer run;
    public JSONObject sync;
    /**
     * selected and down remember the project id and mode from the last startTimer call, with
     * countdown as the default mode.
     */
    public String selected = "";
    public boolean down = true;
    public int uiSection;
    public boolean quickEntry, quickMinutes;
    /**
     * Always three slots; fromJson keeps the length at three.
     */
    public String[] sounds = {"", "", ""};
    public JSONObject clock;

    public ClockTimerData() {
        // These puts use fixed keys and plain values, so a JSONException here is treated as an
        // impossible state.
        try { clock = new JSONObject().put("scheme", 0).put("start", 7).put("end", 22).put("twelve", true); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Accepts "N秒" as seconds, "M:SS" with SS from 0 to 59, or minutes with an optional "分钟"
     * suffix, decimals allowed. For example, "1.5" gives 90 and "0:01" gives 1, while "0.01" gives
     * 0.6 s and is rejected. Every failure, including null text, becomes the same
     * IllegalArgumentException.
     */
    public static long parseDuration(String text) {
        try {
            String value = text.trim();
            BigDecimal seconds;
            if (value.endsWith("秒")) seconds = new BigDecimal(value.substring(0, value.length() - 1));
            else if (value.contains(":")) {
                // The -1 limit keeps trailing empty parts, so "5:" splits into "5" and "" and then
                // fails the digit pattern.
                String[] parts = value.split(":", -1);
                if (parts.length != 2 || !parts[0].matches("[0-9]+") || !parts[1].matches("[0-9]{1,2}")) throw new Exception();
                int second = Integer.parseInt(parts[1]);
                if (second > 59) throw new Exception();
                seconds = new BigDecimal(parts[0]).multiply(BigDecimal.valueOf(60)).add(BigDecimal.valueOf(second));
            } else seconds = new BigDecimal(value.replaceFirst("分钟$", "")).multiply(BigDecimal.valueOf(60));
            // UNNECESSARY throws on any fractional second, and longValueExact throws when the
            // value exceeds a long.
            long result = seconds.setScale(0, RoundingMode.UNNECESSARY).longValueExact();
            if (result < 1 || result > 599_940) throw new Exception();
            return result;
        } catch (Exception error) {
            throw new IllegalArgumentException("时长须为1秒至9999分钟；可填分钟、小数分钟或分:秒（例如0:01）。");
        }
    }

    /**
     * Only version 1 is read, and a missing version counts as 1. The projects, history and sounds
     * arrays are required; every other key falls back to a default.
     */
    public static ClockTimerData fromJson(JSONObject json) throws JSONException {
        if (json.optInt("version", 1) != 1) throw new IllegalArgumentException("计时数据版本不支持。");
        ClockTimerData data = new ClockTimerData();
        JSONArray items = json.getJSONArray("projects");
        data.sync = json.optJSONObject("sync");
        // When clock is absent or not an object, the constructor's defaults stay in place.
        if (json.optJSONObject("clock") != null) data.clock = json.getJSONObject("clock");
        for (int index = 0; index < items.length(); index++) {
            data.projects.add(TimerProject.fromJson(items.getJSONObject(index)));
        }
        data.history = json.getJSONArray("history");
        data.selected = json.optString("selected");
        data.down = json.optBoolean("down", true);
        data.uiSection = json.optInt("uiSection", 0);
        // Out-of-range sections reset to 0, so a stored 5 or -1 opens the first section.
        if (data.uiSection < 0 || data.uiSection > 2) data.uiSection = 0;
        data.quickEntry = json.optBoolean("quickEntry", false);
        data.quickMinutes = json.optBoolean("quickMinutes", false);
        JSONArray sounds = json.getJSONArray("sounds");
        // Missing entries become "" and entries past the third are ignored.
        for (int index = 0; index < 3; index++) data.sounds[index] = sounds.optString(index, "");
        // isNull is true both for a missing key and for JSON null, so either case leaves run null.
        if (!json.isNull("run")) data.run = RunningTimer.fromJson(json.getJSONObject("run"));
        return data;
    }

    /**
     * sync and run are always written, as JSONObject.NULL when unset, matching what fromJson reads
     * back.
     */
    public final JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (TimerProject project : projects) items.put(project.toJson());
        return new JSONObject()
            .put("version", 1)
            .put("projects", items)
            .put("history", history)
            .put("selected", selected)
            .put("down", down)
            .put("uiSection", uiSection)
            .put("quickEntry", quickEntry)
            .put("quickMinutes", quickMinutes)
            .put("sounds", new JSONArray(Arrays.asList(sounds)))
            .put("clock", clock)
            .put("sync", sync == null ? JSONObject.NULL : sync)
            .put("run", run == null ? JSONObject.NULL : run.toJson());
    }

    /**
     * Only one run may exist. The project is deep-copied through a JSON round trip, so later edits
     * to the project list do not change the running timer. The timer starts unpaused with zero
     * accumulated time.
     */
    public final void startTimer(TimerProject project, boolean countdown, long now, long wallClock, int bootCount) {
        if (run != null) throw new IllegalStateException("已有计时，请先停止当前计时。");
        run = new RunningTimer();
        run.project = TimerProject.fromJson(project.toJson());
        run.countdown = countdown;
        run.anchorMillis = now;
        run.startedAt = wallClock;
        run.bootCount = bootCount;
        selected = project.id;
        down = countdown;
    }

    /**
     * Does nothing without a run. The recorded elapsed time is capped at the target by
     * elapsedMillis. If building the entry throws, run is not cleared.
     */
    public final void recordHistory(long now, long wallClock, String status) {
        try {
            if (run == null) return;
            history.put(new JSONObject()
                .put("id", run.id)
                .put("project", run.project.toJson())
                .put("started", run.startedAt)
                .put("ended", wallClock)
                .put("elapsed", run.elapsedMillis(now))
                .put("status", status)
                .put("down", run.countdown));
            // Clearing run here is what lets startTimer begin a new timer.
            run = null;
        } catch (JSONException error) { throw rethrow(error); }
    }

    /**
     * Zero parts are left out: 3725 gives "1小时2分钟5秒", 3600 gives "1小时", and 0 or a negative value
     * gives "0秒".
     */
    public static String formatDuration(long totalSeconds) {
        long seconds = Math.max(0, totalSeconds);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) text.append(hours).append("小时");
        if (minutes > 0) text.append(minutes).append("分钟");
        if (remainingSeconds > 0 || hours == 0 && minutes == 0) text.append(remainingSeconds).append("秒");
        return text.toString();
    }

    public static String remainingText(RunningTimer run, long now) {
        if (run == null) return "当前没有进行中的计时。";
        long elapsed = run.elapsedMillis(now);
        // Remaining time is rounded up to whole seconds like describe, so 500 ms left reads as
        // "1秒".
        return "计时剩余" + formatDuration((Math.max(0, run.project.targetSeconds * 1000 - elapsed) + 999) / 1000) + "。";
    }

    public static String formatMinutesSeconds(long totalSeconds) {
        long seconds = Math.max(0, totalSeconds);
        // 45 gives "45秒", 120 gives "2分钟" and 125 gives "2分钟5秒"; hours are not split out.
        return seconds < 60 ? seconds + "秒" : (seconds / 60) + "分钟" + (seconds % 60 == 0 ? "" : (seconds % 60) + "秒");
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
