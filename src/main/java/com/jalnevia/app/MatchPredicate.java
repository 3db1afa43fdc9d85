/*
 * Matches one candidate against an operand, with kind choosing what both are and how they are
 * compared. The cases cover a chapter index outside a prefetch window, timer projects with the
 * same id, a project belonging to timer settings, a JSON event carrying a given request id, and
 * audio root entries with the same URI and audio flag. A kind that does not match the argument
 * types fails with a ClassCastException.
 */
package com.jalnevia.app;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class MatchPredicate implements Predicate {
    public final int kind;
    public final Object operand;

    public MatchPredicate(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final boolean test(Object candidate) {
        return switch (kind) {
            // Negates the window check, so the predicate is true for indices that fall outside the
            // prefetcher's window.
            default -> !((ChapterPrefetcher) operand).isInWindow(
                    (Integer) candidate);
            case 0 -> {
                ClockTimerData.TimerProject t = (ClockTimerData.TimerProject) candidate;
                ClockTimerData.TimerProject o = (ClockTimerData.TimerProject) operand;
                yield t.id.equals(o.id);
            }
            case 1 -> ((ClockTimerData.TimerProject) candidate).id
                    .equals(((AccountStore.TimerSettings) operand).projectId);
            case 2 -> {
                JSONObject event = (JSONObject) candidate;
                yield ((String) operand).equals(event.optString("requestId"));
            }
            case 3 -> {
                AudioFileHelper.RootEntry b = (AudioFileHelper.RootEntry) operand;
                AudioFileHelper.RootEntry a = (AudioFileHelper.RootEntry) candidate;
                // Both the URI and the audio flag must match, so the same URI registered once as
                // audio and once otherwise counts as two different entries.
                yield a.uri.equals(b.uri) && a.isAudio == b.isAudio;
            }
        };
    }
}
