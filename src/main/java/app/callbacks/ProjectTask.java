/*
 * Runs timer-page project actions and also serves as a listener event that only null-checks its
 * listener. Kind 1 finds a project again by id in the stored data and, while the page is active,
 * opens either its edit dialog or a delete confirmation. Other kinds save a timer control action
 * for a named project and pass a follow-up runnable to that save.
 */
package app.callbacks;

import app.callback.CallbackDispatcher;
import app.core.ListenerSet;

import com.jalnevia.app.AppDialog;
import com.jalnevia.app.ButtonChoiceListener;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.ClockTimerData;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public final class ProjectTask implements ListenerSet.ListenerEvent, TimerPage.Job {
   public final int kind;
   public final Object owner;
   public final Object name;
   public final Object action;
   public final int tag;

   /**
    * This constructor always sets kind to 2, so run takes its default branch, and keeps its int
    * argument as tag for TimerControlAction.
    */
   public ProjectTask(TimerPage owner, String name, int kind, Runnable action) {
      this.kind = 2;
      this.owner = owner;
      this.name = name;
      this.tag = kind;
      this.action = action;
   }

   public ProjectTask(int tag, int kind, Object owner, Object name, Object action) {
      this.kind = kind;
      this.owner = owner;
      this.name = name;
      this.action = action;
      this.tag = tag;
   }

   @Override
   public final void invoke(Object listener) {
      listener.getClass();
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 1: {
            TimerPage page = (TimerPage)this.owner;
            BooleanSupplier active = (BooleanSupplier)this.name;
            ClockTimerData.TimerProject project = (ClockTimerData.TimerProject)this.action;
            ScheduledThreadPoolExecutor scheduler = TimerPage.SCHEDULER;
            if (active.getAsBoolean()) {
               ClockTimerData.TimerProject current = null;
               // The last project with a matching id wins; the edit dialog gets this stored copy,
               // while the delete message uses the name captured in project.
               for (ClockTimerData.TimerProject candidate : (ArrayList<ClockTimerData.TimerProject>)page.requireData().stored.projects) {
                  if (candidate.id.equals(project.id)) {
                     current = candidate;
                  }
               }
               if (current == null) {
                  throw new IllegalStateException("\u9879\u76ee\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
               }
               // Tag 0 opens the edit dialog; any other tag asks for deletion, with the confirm
               // button handled by ButtonChoiceListener and the back button given no listener.
               if (this.tag == 0) {
                  page.showProjectDialog(current);
               } else {
                  AppDialog.Builder builder = new AppDialog.Builder(page.activity);
                  builder.title = "\u5220\u9664\u8ba1\u65f6\u9879\u76ee";
                  builder.message = ai.onnxruntime.a_2.h(new StringBuilder("\u5220\u9664\u201c"), project.name,
                        "\u201d\uff1f\u6b63\u5728\u8ba1\u65f6\u7684\u9879\u76ee\u548c\u5386\u53f2\u8bb0\u5f55\u4fdd\u7559\u3002");
                  builder.setButton(-1, "\u5220\u9664\u9879\u76ee", new ButtonChoiceListener(page, active, project, 0));
                  builder.setButton(-2, "\u8fd4\u56de", null);
                  builder.show();
               }
            }
            return;
         }
         default: {
            TimerPage page = (TimerPage)this.owner;
            String projectName = (String)this.name;
            Runnable after = (Runnable)this.action;
            ScheduledThreadPoolExecutor scheduler = TimerPage.SCHEDULER;
            TimerControlAction control = new TimerControlAction(page, projectName, this.tag);
            // A null follow-up fails here, before anything is saved.
            Objects.requireNonNull(after);
            page.save(control, new CallbackDispatcher(11, after), page.statusView, null);
            return;
         }
      }
   }
}
