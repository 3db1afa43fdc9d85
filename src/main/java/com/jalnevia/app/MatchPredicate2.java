/*
 * Tests elements against a captured object in one of three modes: a TimerProject whose id equals
 * the ClockTimerData's selected id, a JSONObject with the same requestId, or, by default, a
 * StartRequest not owned by both the current user and session generation.
 */
package com.jalnevia.app;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class MatchPredicate2
implements Predicate {
   public final int mode;
   public final Object object;

   public MatchPredicate2(int n, Object object) {
      this.mode = n;
      this.object = object;
   }

   @Override
   public final boolean test(Object n) {
      switch (this.mode) {
         case 0: {
            return ((ClockTimerData.TimerProject)n).id.equals(((ClockTimerData)this.object).selected);
         }
         case 1: {
            return ((JSONObject)n).optString("requestId").equals(((JSONObject)this.object).optString("requestId"));
         }
         default: {
            JalneviaClockService service = (JalneviaClockService)this.object;
            // Being negated, this matches requests stale by owner or by session.
            JalneviaClockService.StartRequest sr = (JalneviaClockService.StartRequest)n;
            return !(sr.owner.equals(AccountStore.currentUserId(service)) && sr.session == SessionManager.generation);
         }
      }
   }
}
