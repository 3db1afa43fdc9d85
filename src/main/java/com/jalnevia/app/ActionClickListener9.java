/*
 * Click handler that forwards a tap to its host by action code: code 0 calls queryOrStop(false,
 * false), and any other code shows the host's sources under a fixed title, anchored to the tapped
 * view.
 */
package com.jalnevia.app;

import android.view.View;

public final class ActionClickListener9 implements View.OnClickListener {
   public final int action;
   public final PaidChatPendingController host;

   public ActionClickListener9(PaidChatPendingController host, int action) {
      this.action = action;
      this.host = host;
   }

   @Override
   public final void onClick(View view) {
      PaidChatPendingController host = this.host;
      switch (this.action) {
         case 0:
            host.queryOrStop(false, false);
            return;
         default:
            host.showSources("回答来源", host.sources, view);
      }
   }
}
