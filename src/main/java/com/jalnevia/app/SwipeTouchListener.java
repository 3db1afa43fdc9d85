/*
 * Turns touches on a player layout into playback gestures. A two-finger vertical swipe switches
 * item, and a two-finger horizontal swipe seeks. One-finger horizontal swipes seek, while
 * one-finger vertical swipes change media volume, or switch item when touch exploration is on.
 * ACTION_DOWN takes snapshots into MainActivity fields, and later events act only if that snapshot
 * and the activity's state still allow gestures. Every event is consumed.
 */
package com.jalnevia.app;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final View layoutView;
    /**
     * Two-finger tracking state: isDragging marks that a second finger arrived, and isLongPress
     * marks that the gesture is finished or cancelled.
     */
    public final TouchState gesture;
    /**
     * Generation seen at ACTION_DOWN; if it has changed by the time later events arrive, they
     * trigger nothing.
     */
    public int startGeneration;
    public boolean gestureEnabled;
    public boolean accessibilityTouchExploration;

    public SwipeTouchListener(MainActivity activity, LinearLayout layoutView) {
        this.activity = activity;
        this.layoutView = layoutView;
        this.gesture = new TouchState();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked(); // 获取多点触控的原始动作
        int swipeDirection = 0;
        // Shared threshold for two-finger swipes, single-finger vertical swipes and the volume
        // minimum step; at density 2 it is 96 px.
        final int SWIPE_MIN_DISTANCE_DP = 48; // 触发滑动的最小距离（dp）
        final int SWIPE_MIN_DISTANCE = this.activity.dp(SWIPE_MIN_DISTANCE_DP); // 转换为像素
        if (v.getParent() != null) { // 若存在父视图
            // The parent is stopped from stealing the stream only when gestures are enabled at
            // touch-down, and it is released again on up or cancel.
            if (action == MotionEvent.ACTION_DOWN && this.activity.gesturesEnabled) { // 触摸按下且允许手势
                v.getParent().requestDisallowInterceptTouchEvent(true); // 禁止父视图拦截事件
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { // 触摸抬起或取消
                v.getParent().requestDisallowInterceptTouchEvent(false); // 允许父视图拦截事件
            }
        }

        {
            action = event.getActionMasked(); // 获取多点触控的原始动作
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN: { // 指针按下
                    // A third finger, or a second POINTER_DOWN, sets both flags, so the gesture
                    // counts as multi-touch and is never read as a swipe.
                    if (gesture.isDragging || gesture.isLongPress || event.getPointerCount() != 2) { // 若已拖动、长按或指针数不为2
                        gesture.isLongPress = true; // 取消手势
                        gesture.isDragging = true; // 取消拖动状态
                        break;
                    }

                    // Finger 0's start is kept in startX/startY and finger 1's in lastX/lastY,
                    // with pointer ids so indices can be found again at lift.
                    gesture.isDragging = true; // 标记拖动状态
                    gesture.pointerId = event.getPointerId(0); // 获取第一根手指ID
                    gesture.activePointer = event.getPointerId(1); // 获取第二根手指ID
                    gesture.startX = event.getX(0); // 获取第一根手指X坐标
                    gesture.startY = event.getY(0); // 获取第一根手指Y坐标
                    gesture.lastX = event.getX(1); // 获取第二根手指X坐标
                    gesture.lastY = event.getY(1); // 获取第二根手指Y坐标
                    gesture.downTime = event.getEventTime(); // 记录按下时间
                    break;
                }

                case MotionEvent.ACTION_DOWN: // 触摸按下
                    gesture.isLongPress = false; // 重置长按状态
                    gesture.isDragging = false; // 重置拖动状态
                    gesture.activePointer = -1; // 重置手指ID
                    gesture.pointerId = -1; // 重置手指ID
                    break;

                // Cancel marks the gesture done, so the check after ACTION_DOWN consumes it
                // without any action.
                case MotionEvent.ACTION_CANCEL: // 触摸取消
                    gesture.isLongPress = true; // 取消手势
                    break;

                case MotionEvent.ACTION_POINTER_UP: // 指针抬起
                    if (!gesture.isDragging || gesture.isLongPress) { // 若未拖动或已长按
                        break;
                    }

                    // Only the first finger to lift is judged; setting this flag makes later
                    // POINTER_UP events exit early.
                    gesture.isLongPress = true; // 取消手势

                    // The lift event still includes the lifting pointer, so 2 here means exactly
                    // two fingers were down.
                    if (event.getPointerCount() == 2) { // 若存在两根手指
                        int pointer0Index = event.findPointerIndex(gesture.pointerId); // 获取第一根手指索引
                        int pointer1Index = event.findPointerIndex(gesture.activePointer); // 获取第二根手指索引

                        if (pointer0Index >= 0 && pointer1Index >= 0) { // 若两根手指索引有效
                            float changeX0 = event.getX(pointer0Index) - gesture.startX; // 第一根手指X方向位移
                            float changeY0 = event.getY(pointer0Index) - gesture.startY; // 第一根手指Y方向位移

                            float changeX1 = event.getX(pointer1Index) - gesture.lastX; // 第二根手指X方向位移
                            float changeY1 = event.getY(pointer1Index) - gesture.lastY; // 第二根手指Y方向位移

                            long eventTimeDiff = event.getEventTime() - gesture.downTime; // 计算事件持续时间

                            // Vertical is checked first, with a 1200 ms limit; horizontal needs
                            // 450 ms. Both fingers must move the same way, each by at least the
                            // threshold, and at least 1.5 times their other axis.
                            if (eventTimeDiff >= 0) { // 若时间持续有效
                                // 定义滑动的方向阈值和时间约束
                                if (eventTimeDiff <= 1200 // 滑动时间小于最大持续时间
                                        && changeY0 * changeY1 > 0 // 两根手指的Y方向位移同向
                                        && Math.abs(changeY0) >= (float) SWIPE_MIN_DISTANCE // 第一根手指Y方向位移超过阈值
                                        && Math.abs(changeY1) >= (float) SWIPE_MIN_DISTANCE // 第二根手指Y方向位移超过阈值
                                        && Math.abs(changeY0) >= Math.abs(changeX0) * 1.5f // 第一根手指Y方向位移大于X方向
                                        && Math.abs(changeY1) >= Math.abs(changeX1) * 1.5f) { // 第二根手指Y方向位移大于X方向
                                    // For example, both fingers moving dy -150 and dx 30 within
                                    // 800 ms at a 96 px threshold gives -1, an upward swipe.
                                    swipeDirection = changeY0 < 0 ? -1 : 1; // 判定上下滑动方向
                                } else if (eventTimeDiff <= 450
                                        && changeX0 * changeX1 > 0  // 两根手指的X方向位移同向
                                        && Math.abs(changeX0) >= (float) SWIPE_MIN_DISTANCE // 第一根手指X方向位移超过阈值
                                        && Math.abs(changeX1) >= (float) SWIPE_MIN_DISTANCE // 第二根手指X方向位移超过阈值
                                        && Math.abs(changeX0) >= Math.abs(changeY0) * 1.5f // 第一根手指X方向位移大于Y方向
                                        && Math.abs(changeX1) >= Math.abs(changeY1) * 1.5f) { // 第二根手指X方向位移大于Y方向
                                    swipeDirection = changeX0 < 0 ? -2 : 2; // 判定左右滑动方向
                                }
                            }
                        }
                    }
                    break;
            }

        }

        // ACTION_DOWN only records state and returns, so no gesture fires on the first event.
        if (action == MotionEvent.ACTION_DOWN) {
            // These snapshots let later events ignore a touch that began before gestures were
            // turned off or the generation changed.
            this.startGeneration = this.activity.gestureGeneration; // 记录开始动作的状态
            this.gestureEnabled = this.activity.gesturesEnabled; // 记录手势是否启用
            AccessibilityManager accessibilityManager = (AccessibilityManager) this.activity.getSystemService(Context.ACCESSIBILITY_SERVICE); // 获取无障碍管理器
            // Touch exploration is sampled once per touch and decides whether a vertical swipe
            // switches item or sets volume.
            this.accessibilityTouchExploration = accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled(); // 判断是否启用了触摸探索
            this.activity.touchDownX = event.getX(); // 记录按下时的X坐标
            this.activity.touchDownY = event.getY(); // 记录按下时的Y坐标
            this.activity.touchDownTime = event.getEventTime(); // 记录按下时的时间
            this.activity.touchDownPosition = this.activity.currentPositionMs(); // 记录按下时的位置
            // 记录按下时的媒体音量，取不到时按100处理
            try {
                if (this.activity.audioManager == null) {
                    this.activity.audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
                }
                AudioManager audioManager = this.activity.audioManager;
                // Without an AudioManager both values become 100, which keeps the later division
                // and clamping well defined.
                if (audioManager == null) {
                    this.activity.touchMaxVolume = 100;
                    this.activity.touchStartVolume = 100;
                } else {
                    this.activity.touchMaxVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    // The max is at least 1 and the start volume is clamped into [0, max].
                    this.activity.touchStartVolume = Math.max(0, Math.min(this.activity.touchMaxVolume,
                            this.activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                }
            } catch (Exception e) {
                this.activity.touchMaxVolume = 100;
                this.activity.touchStartVolume = 100;
            }
            return true; // 表示事件已处理
        }

        // Every condition must hold: playbackMode must equal 3, no dialog may be on top, and
        // controls must not be locked, along with the snapshot checks.
        if (this.gestureEnabled && this.layoutView == this.activity.gestureLayout && this.startGeneration == this.activity.gestureGeneration && this.activity.playbackMode == 3 && !this.activity.gesturesSuspended && this.activity.dialogStack.top() == null && !this.activity.controlsLocked) { // 若手势启用且满足条件
            // Once a second finger appeared or the touch was cancelled, single-finger handling on
            // ACTION_UP is skipped.
            boolean gestureTriggered = this.gesture.isDragging || this.gesture.isLongPress; // 判断是否经历过多指或取消
            if (gestureTriggered) {
                if (this.activity.gesturesEnabled && (swipeDirection == -1 || swipeDirection == 1)) { // 若是上下滑动
                    boolean forward = swipeDirection == 1;
                    if (this.activity.canSwitchItem()) {
                        this.activity.switchItem(forward); // 切换条目
                    }
                } else if (this.activity.gesturesEnabled && (swipeDirection == -2 || swipeDirection == 2)) { // 若是左右滑动
                    MainActivity.seekStep(this.activity, this.activity.touchDownPosition, swipeDirection == 2 ? 1 : -1); // 按方向步进
                }
                return true; // 表示事件已处理
            }
            if (action == MotionEvent.ACTION_UP) { // 若是触摸抬起
                // The live gesturesEnabled flag is checked again here, so turning gestures off
                // mid-touch stops the action even though the snapshot passed.
                if (this.activity.gesturesEnabled && MainActivity.isHorizontalSwipe(this.activity, this.activity.touchDownX, this.activity.touchDownY, this.activity.touchDownTime, event, this.activity.dp(SWIPE_MIN_DISTANCE_DP))) { // 若是横向滑动
                    MainActivity.seekStep(this.activity, this.activity.touchDownPosition, event.getX() >= this.activity.touchDownX ? 1 : -1); // 按方向步进
                } else if (this.activity.gesturesEnabled) {
                    int minDistance = this.activity.dp(SWIPE_MIN_DISTANCE_DP);
                    float deltaX = event.getX() - this.activity.touchDownX;
                    float deltaY = event.getY() - this.activity.touchDownY;
                    long duration = Math.max(0L, event.getEventTime() - this.activity.touchDownTime);
                    // Same distance, 1.5x dominance and 1200 ms limits as the two-finger vertical
                    // swipe, measured from the touch-down point.
                    if (Math.abs(deltaY) >= minDistance && Math.abs(deltaY) >= Math.abs(deltaX) * 1.5f && duration <= 1200L) { // 若是纵向滑动
                        if (this.accessibilityTouchExploration) { // 若启用了无障碍
                            boolean forward = event.getY() > this.activity.touchDownY;
                            if (this.activity.canSwitchItem()) {
                                this.activity.switchItem(forward); // 切换条目
                            }
                        } else {
                            int viewHeight = v.getHeight(); // 获取视图高度
                            int targetMax = Math.max(1, this.activity.touchMaxVolume); // 计算最大音量
                            int effectiveHeight = Math.max(this.activity.dp(120), viewHeight); // 计算有效高度
                            // Upward travel counts as positive. With max 15 and height 1000 px
                            // (over dp(120)), dividing by 750 means a 300 px swipe up gives +6.
                            float volumeDelta = (float) (this.activity.touchDownY - event.getY()) / Math.max(1.0f, (float) effectiveHeight * 0.75f) * targetMax; // 计算音量变化
                            int volumeStep = Math.round(volumeDelta); // 四舍五入音量变化
                            // When rounding gives 0, as for 96 px with max 3 (0.384), a one-step
                            // change in the swipe's direction is forced.
                            if (volumeStep == 0 && Math.abs(this.activity.touchDownY - event.getY()) >= (float) this.activity.dp(SWIPE_MIN_DISTANCE_DP)) { // 若音量变化为0且触摸距离超过阈值
                                volumeStep = this.activity.touchDownY - event.getY() > 0.0f ? 1 : -1; // 判定变化方向
                            }
                            // The result is clamped into [0, targetMax], so a swipe past either
                            // end stops at silent or full volume.
                            this.activity.setVolume(Math.max(0, Math.min(targetMax, this.activity.touchStartVolume + volumeStep)), true); // 更新音量
                        }
                    }
                }
            }
            return true; // 表示事件已处理
        }

        // Even touches that trigger nothing are consumed, so views behind this layout never
        // receive them.
        return true; // 默认返回true以拦截事件
    }
}
