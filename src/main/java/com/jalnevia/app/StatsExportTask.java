/*
 * Builds timer statistics for one date range off the UI thread and hands the result to the UI
 * through runOnUiThread. It stops at once if the view is no longer active or the store now has a
 * different owner. Otherwise it reads the state from copyState and resolves the range, where type
 * 5 uses the supplied range. It then walks the history from last index to first, keeping records
 * by the local date they ended. Kept records add to total time, count as completed or stopped, add
 * commission when completed, and produce a display line. It posts the summary, a reset when no
 * range resolves, or a fallback on any exception.
 */
package com.jalnevia.app;

public final class StatsExportTask implements java.lang.Runnable {

    public final com.jalnevia.app.TimerPage owner;
    public final AccountStore model;
    public final java.util.function.BooleanSupplier isActive;
    public final String expectedKey;
    public final int rangeType;
    public final com.jalnevia.app.DateRanges.DateRange rangeOverride;
    public final android.widget.TextView totalView;
    public final TimerPage.RecordAdapter listener;
    public final android.widget.TextView detailView;

    public StatsExportTask(com.jalnevia.app.TimerPage owner, AccountStore model, com.jalnevia.app.ActiveViewCheck isActive, String expectedKey, int rangeType, com.jalnevia.app.DateRanges.DateRange rangeOverride, android.widget.TextView totalView, TimerPage.RecordAdapter listener, android.widget.TextView detailView) {
        this.owner = owner;
        this.model = model;
        this.isActive = isActive;
        this.expectedKey = expectedKey;
        this.rangeType = rangeType;
        this.rangeOverride = rangeOverride;
        this.totalView = totalView;
        this.listener = listener;
        this.detailView = detailView;
    }

    @Override
    public void run() {
        AccountStore model = this.model;
        java.util.function.BooleanSupplier isActive = this.isActive;
        String expectedKey = this.expectedKey;
        android.widget.TextView totalView = this.totalView;
        TimerPage.RecordAdapter listener = this.listener;
        android.widget.TextView detailView = this.detailView;
        com.jalnevia.app.TimerPage owner = this.owner;
        android.app.Activity activity = owner.activity;
        try {
            // Captured once so the filter and the posted runnables all use the same day and zone.
            java.time.LocalDate today = java.time.LocalDate.now();
            java.time.ZoneId zone = java.time.ZoneId.systemDefault();
            if (!isActive.getAsBoolean()) {
                return;
            }
            // Stops silently when the store has switched to another owner since the task was
            // queued.
            if (!expectedKey.equals(model.ownerId)) {
                return;
            }
            ClockTimerData state = model.copyState();
            // The history size is passed on with the result.
            int historySize = state.history.length();
            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
            int type = this.rangeType;
            // Type 5 takes the custom range supplied by the caller; other types are computed from
            // today with empty custom bounds, and a null result leads to the reset branch.
            DateRanges.DateRange range = type == 5 ? rangeOverride : DateRanges.rangeFor(type, today, "", "");
            if (range != null) {
                // The local start holds range.end and end holds range.start, so the test below
                // keeps dates from range.start through range.end inclusive; for a one-day range,
                // only records ending on that local day pass.
                java.time.LocalDate start = range.end;
                java.time.LocalDate end = range.start;
                // BigDecimal with scale 2 keeps sums exact, e.g. 1250 cents becomes 12.50.
                java.math.BigDecimal commission = java.math.BigDecimal.ZERO;
                boolean anyTracked = false;
                java.util.ArrayList recordItems = new java.util.ArrayList();
                int completed = 0;
                int stopped = 0;
                long totalElapsed = 0;
                for (int i = state.history.length() - 1; i >= 0; i--) {
                    // Lets a cancelled task stop without posting anything.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    org.json.JSONObject entry = state.history.getJSONObject(i);
                    long ended = entry.getLong("ended");
                    boolean inRange;
                    // A null bound means no date limit, so every record is kept.
                    if (end != null) {
                        // The end time is converted in the system zone, so a record ending near
                        // midnight counts toward its local day.
                        java.time.LocalDate date = java.time.Instant.ofEpochMilli(ended).atZone(zone).toLocalDate();
                        boolean before = date.isBefore(end);
                        boolean after = date.isAfter(start);
                        inRange = !before && !after;
                    } else {
                        inRange = true;
                    }
                    if (!inRange) {
                        continue;
                    }
                    ClockTimerData.TimerProject project = ClockTimerData.TimerProject.fromJson(entry.getJSONObject("project"));
                    boolean tracked = project.hasCommission;
                    String status = entry.getString("status");
                    long elapsed = entry.getLong("elapsed");
                    totalElapsed += elapsed;
                    anyTracked |= tracked;
                    // Only the status 完成 counts as completed and earns commission; every other
                    // status counts as stopped or interrupted.
                    boolean success = "完成".equals(status);
                    long cents = project.commissionCents;
                    if (success) {
                        completed++;
                        commission = commission.add(java.math.BigDecimal.valueOf(cents, 2));
                    } else {
                        stopped++;
                    }
                    String identifier = entry.getString("id");
                    // Elapsed milliseconds are cut to whole seconds before formatting, e.g. 90500
                    // ms becomes 90 s; down defaults to true, which shows countdown.
                    StringBuilder display = new StringBuilder().append(project.name).append("\n").append(formatter.format(new java.util.Date(ended))).append("，").append(status).append("，").append(ClockTimerData.formatMinutesSeconds(elapsed / 1000)).append("，").append(entry.optBoolean("down", true) ? "倒计时" : "正计时");
                    // The commission suffix appears only for projects with commission, and shows
                    // 0.00 for runs that were not completed.
                    StringBuilder result = tracked ? new StringBuilder().append("，提成 ").append(success ? java.math.BigDecimal.valueOf(cents, 2).toPlainString() : "0.00") : new StringBuilder();
                    String text = display.append(result.toString()).toString();
                    recordItems.add(new TimerPage.RecordItem(identifier, text));
                }
                String displayed;
                // No bound means all dates; the same start and end show one date; otherwise start
                // 至 end.
                if (end == null) {
                    displayed = "全部日期";
                } else if (!end.equals(start)) {
                    displayed = end + " 至 " + start;
                } else {
                    displayed = end.toString();
                }
                // Every summand has scale 2, so setScale(2) needs no rounding; the total
                // commission line appears only if some kept record's project has commission.
                String output = "总时间：" + ClockTimerData.formatMinutesSeconds(totalElapsed / 1000) + (anyTracked ? "\n总提成：" + commission.setScale(2).toPlainString() : "") + "\n查询日期：" + displayed + "（按结束日期）\n完成 " + completed + "次，停止或中断 " + stopped + "次";
                activity.runOnUiThread(new SelectedDateUpdater(owner, isActive, historySize, today, zone, totalView, output, listener, recordItems, detailView));
            } else {
                activity.runOnUiThread(new ResetQueryTask(owner, isActive, totalView, listener, detailView, historySize, today, zone));
            }
        } catch (Exception ignored) {
            // Any failure, such as a missing JSON key in a record, posts the fallback runnable
            // instead of a result.
            activity.runOnUiThread(new com.jalnevia.app.DeferredUiRunnable(owner, isActive, totalView, listener, detailView));
        }
    }

}
