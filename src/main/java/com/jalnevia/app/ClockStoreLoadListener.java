/*
 * Runs when TimerPage's store load completes and applies the result only if the page that asked is
 * still the current, attached and live one. On success it copies the snapshot and quick-entry
 * settings into the page, then either switches to the saved tab or builds the requested tab. Any
 * error, including the one passed in, leaves the page with no data and a retry button.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

/** 计时数据读取完成后的回调，忽略过期请求或已关闭页面的结果。 */
public final class ClockStoreLoadListener implements AccountStore.FailureListener {
    public final TimerPage owner;
    public final int requestToken;
    public final LinearLayout panel;
    public final boolean[] visibleFlag;
    public final int seekIndex;
    public final int tabKind;

    public ClockStoreLoadListener(TimerPage owner, int requestToken, LinearLayout panel, boolean[] visibleFlag, int seekIndex, int tabKind) {
        this.owner = owner;
        this.requestToken = requestToken;
        this.panel = panel;
        this.visibleFlag = visibleFlag;
        this.seekIndex = seekIndex;
        this.tabKind = tabKind;
    }

    @Override
    public final void onFailure(AccountStore data, Exception error) {
		TimerPage owner = this.owner;
		MainActivity activity = owner.activity;
		// The token must match the page's generation and the panel must still be the attached root
		// layout. When the page is not flagged visible, the panel must also sit in the activity's
		// window, and the activity must not be finishing or destroyed.
		if(requestToken!=owner.generation||owner.rootLayout!=panel||panel.getParent()==null||(!visibleFlag[0]&&panel.getRootView()!=activity.getWindow().getDecorView())||activity.isFinishing()||activity.isDestroyed())return;
		try {
			owner.checkAccount();
			// The load error is rethrown so it follows the same failure path as an error raised
			// while building.
			if(error!=null)throw error;
			owner.data=data;owner.store=data.snapshotWithPending();owner.statusView.setText("");ClockTimerData store=owner.store;owner.quickMode=store.quickEntry;owner.minuteUnit=store.quickMinutes;
			// 未指定目标页时，按已保存的页面切换
			if(seekIndex<0&&store.uiSection!=tabKind){owner.showTab(store.uiSection);return;}
			// Tab 0 builds the timer, tab 1 the statistics and every other value the settings.
			if(tabKind==0)owner.buildTimerPage();else if(tabKind==1)owner.buildStats();else owner.buildSettings();
			if(tabKind==1)activity.styleTree(owner.contentLayout);activity.styleTree(owner.rootLayout);
		} catch(Exception ignored) {
			// Clearing store and data keeps later code from using a partial load. The retry button
			// runs ClockRunnable with the same owner.
			owner.store=null;owner.data=null;owner.statusView.setText("计时数据读取失败，已保留原数据。请检查存储后重试。");owner.addButton(owner.contentLayout,"重试",new ClockRunnable(owner,0));
		}
    }
}
