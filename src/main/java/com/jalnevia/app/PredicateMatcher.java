/*
 * Predicate matching timer projects whose id equals the stored project's id; both kinds run the
 * same test. The argument must be a TimerProject with a non-null id, or test throws.
 */
package com.jalnevia.app;

import java.util.function.Predicate;

public final class PredicateMatcher implements Predicate {
    public final int kind;
    public final ClockTimerData.TimerProject project;

    public PredicateMatcher(ClockTimerData.TimerProject timerProject, int kind) {
        this.kind = kind;
        this.project = timerProject;
    }

    @Override
    public final boolean test(Object obj) {
        boolean equals;
        switch (this.kind) {
            case 0:
                equals = ((ClockTimerData.TimerProject) obj).id.equals(this.project.id);
                break;
            default:
                equals = ((ClockTimerData.TimerProject) obj).id.equals(this.project.id);
                break;
        }
        return equals;
    }
}
