/*
 * Accessibility delegate that presents the playback progress row as a seek bar to screen readers.
 * It reports a SeekBar with range and seek actions only when the host and container are the
 * activity's current ones and the duration is known; otherwise it reports plain text. Seek actions
 * are served only in playback mode 3 with video active, and each accepted target is clamped,
 * applied and shown in the bar, the progress text and a status line.
 */
package com.jalnevia.app;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekAccessibilityDelegate extends View.AccessibilityDelegate
{
	public final MainActivity activity;
	public final View progressContainer;
	public SeekAccessibilityDelegate(MainActivity activity, LinearLayout progressContainer)
	{
		this.activity = activity;
		this.progressContainer = progressContainer;
	}

	@Override
	public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(host, info);
		if (info == null)
			return;

		MainActivity activity = this.activity;
		int durationMs = activity.durationMs();
		int positionMs = activity.currentPositionMs();
		// Comparing both host and container with the activity's current views means a delegate
		// left on a view that is no longer current reports plain text.
		boolean seekContext = host == activity.seekBar && progressContainer == activity.progressContainer && activity.isDurationKnown(durationMs);
		Class<?> widgetClass = seekContext ? SeekBar.class : TextView.class;

		info.setClassName(widgetClass.getName());
		info.setFocusable(true);
		info.setEnabled(host == activity.seekBar && progressContainer == activity.progressContainer && activity.playbackMode == 3);
		info.setContentDescription(activity.formatProgress(positionMs, durationMs));
		// Range and the three seek actions are cleared first, so they are present only when the
		// seek context holds.
		info.setRangeInfo(null);
		info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
		info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
		info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);

		if (seekContext)
		{
			// The position is clamped into 0..duration, so the reported current value stays inside
			// the range.
			info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0.0F, durationMs, Math.max(0, Math.min(positionMs, durationMs))));
			info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
			info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
		}
	}

	@Override
	public final boolean performAccessibilityAction(View host, int action, Bundle args)
	{
		if (host != activity.seekBar || progressContainer != activity.progressContainer || activity.playbackMode != 3 || !activity.videoActive)
			return false;

		if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && action != AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId())
			return super.performAccessibilityAction(host, action, args);

		boolean hasValue = action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId();

		// Set-progress needs a finite progress value in args; a missing, NaN or infinite value is
		// refused with false.
		if ((action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && !hasValue) || (hasValue && (args == null || !args.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) || Float.isNaN(args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) || Float.isInfinite(args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)))))
			return false;

		MainActivity activity = this.activity;

		if (activity.playbackMode != 3 || !activity.videoActive)
			return true;

		int durationMs = activity.durationMs();

		// With an unknown duration the action still counts as handled: the progress UI is redrawn,
		// and a toast explains unless loading or a stall is already showing.
		if (!activity.isDurationKnown(durationMs))
		{
			activity.updateProgressUi(activity.currentPositionMs(), durationMs);

			if (!activity.loadingVisible && !activity.stallDetected)
				activity.showToast("当前播放流暂时无法调整进度，请稍后再试。");

			return true;
		}

		int positionMs = activity.currentPositionMs();
		// Scroll steps are 15 s or one twentieth of the duration, whichever is larger. A 600000 ms
		// video steps 30000 ms, while a 240000 ms one steps 15000 ms. Set-progress truncates the
		// float to a long and converts it with percentToMs.
		int targetMs = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? positionMs + Math.max(15000, Math.max(1, durationMs) / 20) : action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ? positionMs - Math.max(15000, Math.max(1, durationMs) / 20) : hasValue && args != null && args.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) ? MainActivity.percentToMs((long) args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) : positionMs;

		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || hasValue && args != null && args.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE))
		{
			// The duration is read again and must still be known before FileUtils.clamp bounds the
			// target by it.
			durationMs = activity.durationMs();

			if (!activity.isDurationKnown(durationMs))
				return false;

			targetMs = FileUtils.clamp(targetMs, durationMs);
			// Clears the drag flag and stops tracking, then seeks and sets the bar and text
			// straight to the target.
			activity.seekDragging = false;
			activity.stopTracking();
			activity.seekVideo(targetMs);
			activity.updateSeekBar(targetMs);
			activity.updateProgressUi(targetMs, durationMs);
			activity.showVideoStatus("已定位到 " + MainActivity.formatTime(targetMs));
			return true;
		}

		return false;
	}
}
