/*
 * Timer alert helpers. describeTimer builds the timer text, getAlertMode reads the stored alert
 * mode, and vibrateAlert buzzes once when that mode includes vibration. On failure it leaves a
 * message in TimerController.errorMessage.
 */
package com.jalnevia.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * alertLabels names the mode at the same index of alertOrder; the labels read 1 as sound, 2 as TTS
 * and 4 as vibration, so 7 is all three. A stored mode outside 1 to 7 falls back to 3. With a
 * non-empty suffix, 计时 is added only when the project name lacks it: 阅读 with 结束 gives 阅读计时结束。
 */
public final class TimerAlertUtil { public static final int[] alertOrder = {3, 2, 4, 1, 5, 6, 7}; public static final String[] alertLabels = {"音效加TTS", "TTS提示", "震动提示", "音效提示", "震动加音效", "震动加TTS", "震动加音效加TTS"}; public static String describeTimer(ClockTimerData.RunningTimer clockSession, String str, long l) { if (clockSession == null) return "计时".concat(str); else if (!str.isEmpty()) { StringBuilder stringBuilder2 = new StringBuilder(); String projectName = clockSession.project.name; stringBuilder2.append(projectName); String str1 = "计时"; String str2 = clockSession.project.name.endsWith(str1) ? "" : str1; stringBuilder2.append(str2); stringBuilder2.append(str); stringBuilder2.append("。"); return stringBuilder2.toString(); } return clockSession.countdown ? ClockTimerData.remainingText(clockSession, l) : "计时" + ClockTimerData.formatDuration(clockSession.elapsedMillis(l) / 1000L) + "。"; } public static void vibrateAlert(Context context) { /* Bit 4 of the alert mode enables vibration. */ if ((getAlertMode(context) & 4) == 0) { return; }  Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); if (vibrator == null || !vibrator.hasVibrator()) { TimerController.errorMessage = "本机不支持震动，请选择TTS或音效提示。"; return; }  try { vibrator.vibrate(VibrationEffect.createOneShot(450L, VibrationEffect.DEFAULT_AMPLITUDE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()); } catch (RuntimeException ignored) { TimerController.errorMessage = "震动提示失败，请检查系统震动设置。"; }  } public static int getAlertMode(Context context) { int mode = context.getSharedPreferences("clock_timer_controls", Context.MODE_PRIVATE).getInt("alerts", 3); return mode >= 1 && mode <= 7 ? mode : 3; } }
