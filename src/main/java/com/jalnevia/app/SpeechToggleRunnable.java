/*
 * Writes the speech_enabled setting synchronously with commit and reports the outcome on the main
 * thread. The write happens only when the condition allows it, and a condition that throws counts
 * as not allowed. SpeechToggleResultRunnable is always posted to the main looper with whether
 * commit succeeded.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.util.function.BooleanSupplier;

/**
 * committed stays false when the condition refused, when commit returned false and when it threw,
 * so the result runnable cannot tell these apart; only an allowed write that fails stores
 * fallback.
 */
public final class SpeechToggleRunnable implements Runnable { public final BooleanSupplier condition; public final SpeechEngine settings; public final boolean enabled; public final boolean fallback; public final boolean[] result; public final MainActivity activity; public final Runnable onDone; public final Button button; public SpeechToggleRunnable(BooleanSupplier condition, SpeechEngine speechSettings, boolean enabled, boolean fallback, boolean[] result, MainActivity activity, Runnable runnable, Button button) { this.condition = condition; settings = speechSettings; this.enabled = enabled; this.fallback = fallback; this.result = result; this.activity = activity; onDone = runnable; this.button = button; } @Override public final void run() { BooleanSupplier condition = this.condition; SpeechEngine settings = this.settings; boolean enabled = this.enabled; boolean fallback = this.fallback; boolean[] result = this.result; MainActivity activity = this.activity; Runnable onDone = this.onDone; Button button = this.button; boolean committed = false; boolean allowed; try { allowed = condition.getAsBoolean(); } catch (RuntimeException runtimeException) { allowed = false; } if (allowed) { try { committed = settings.prefs.edit().putBoolean("speech_enabled", enabled).commit(); } catch (RuntimeException runtimeException) { } } /* A failed commit restores the previous value asynchronously. */ if (allowed && !committed) { try { settings.prefs.edit().putBoolean("speech_enabled", fallback).apply(); } catch (RuntimeException ignored) { } } Runnable resultRunnable = new SpeechToggleResultRunnable(result, condition, committed, settings, activity, onDone, button); (new Handler(Looper.getMainLooper())).post(resultRunnable); } }
