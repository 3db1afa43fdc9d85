package com.jalnevia.app;

/**
 * The store edit behind a project picked from the "请选择计时项目" list (ItemClickHandler4 via
 * PendingActionRunner): starts the timer for that project in the stored timer state, with the
 * clocks read at the tap. A project deleted meanwhile (on another device or screen) is refused
 * rather than started from the stale copy.
 */
public final class ProjectSelectListener implements AccountStore.StateEditor {
    public final ClockTimerData.TimerProject project;
    public final boolean countdown;
    public final long startedElapsed;
    public final long startedWallClock;
    public final MainActivity activity;

    public ProjectSelectListener(ClockTimerData.TimerProject project, boolean countdown, long startedElapsed,
            long startedWallClock, MainActivity activity) {
        this.project = project;
        this.countdown = countdown;
        this.startedElapsed = startedElapsed;
        this.startedWallClock = startedWallClock;
        this.activity = activity;
    }

    @Override
    public final void edit3(ClockTimerData data) {
        if (data.projects.stream().noneMatch(new PredicateMatcher(project, 1))) {
            throw new IllegalStateException("项目已删除，请重新选择。");
        }
        data.startTimer(project, countdown, startedElapsed, startedWallClock, AccountStore.bootCount(activity));
    }
}
