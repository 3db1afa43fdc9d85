/*
 * Runnable that does one of three jobs chosen by kind, with its untyped fields cast per kind. Kind
 * 0 schedules or abandons an audio reconnect after a failure. Kind 1 runs subtitle OCR on a frame
 * and posts the outcome to the session's handler, and any other kind runs an action only if its
 * token is still current.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;
import java.util.function.BooleanSupplier;

public final class ErrorReportTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;
	public final int id;

	public ErrorReportTask(Object target, int token, Serializable detail, Object extra, int kind) {
		this.kind = kind; first = target; id = token; second = detail; third = extra;
	}

	/**
	 * Fixes kind 1; the task takes over the bitmap, which run always recycles.
	 */
	public ErrorReportTask(ScanSession session, Bitmap bitmap, int callbackId, String requestText) {
		kind = 1;
		first = session;
		second = bitmap;
		id = callbackId;
		third = requestText;
	}

	@Override
	public final void run() {
		int id = this.id;
		Object third = this.third;
		Object second = this.second;
		Object first = this.first;
		switch (kind) {
			case 0: {
				PlaybackKeepAliveService service = (PlaybackKeepAliveService) first;
				Exception error = (Exception) second;
				Intent intent = (Intent) third;
				if (service.isCurrentReconnect(id)) {
					// Back off by attempt count, or longer if the server asked for it.
					long delay = Math.max(Math.max(1, service.reconnectAttempts + 1) * 1500L, MainActivity.ApiClient.retryAfterSeconds(error) * 1000L);
					// Worked: with no earlier attempts the wait is 1500 ms, after two it is 4500
					// ms, and a retry-after of 10 s raises it to 10000 ms. The count rises from 0
					// to 3, so at most three retries go through here.
					if (service.reconnectAttempts < 3 && delay <= 30000L && !MainActivity.ApiClient.isNonRetryable(error)
							&& !(error instanceof MainActivity.ApiClient.ApiException)) {
						service.reconnectAttempts++;
						service.logEvent("audio_reconnect_resolve_retry", "attempt=" + service.reconnectAttempts);
						ServiceIntentRunnable retry = new ServiceIntentRunnable(service, intent, id, 1);
						service.pendingReconnect = retry;
						service.handler.postDelayed(retry, delay);
					} else {
						service.reportFailure("音频重连失败：".concat(PlaybackKeepAliveService.describeError(error)));
						service.finishReconnect(false);
					}
				}
				return;
			}
			case 1: {
				ScanSession session = (ScanSession) first;
				Bitmap bitmap = (Bitmap) second;
				String requestText = (String) third;
				String text;
				boolean needsModel;
				try {
					if (session.ocrEngine == null) {
						File modelDir = OcrModelManager.getInstance(session.context).getModelDir();
						session.ocrEngine = new OcrEngine(modelDir);
					}
					// Only the bottom 40% of the frame is scanned for subtitles.
					int top = (int) (bitmap.getHeight() * 0.6);
					int width = bitmap.getWidth();
					// For a 1000-pixel-high frame, top is 600 and 400 rows are read.
					int bottomHeight = bitmap.getHeight() - top;
					int[] pixels = new int[width * bottomHeight];
					bitmap.getPixels(pixels, 0, width, 0, top, width, bottomHeight);
					text = session.ocrEngine.recognizeText(width, bottomHeight, pixels);
					needsModel = false;
				} catch (Exception | LinkageError | OutOfMemoryError error) {
					needsModel = true;
					text = "";
				} finally {
					bitmap.recycle();
				}
				session.handler.post(new SubtitleResultRunnable(session, id, requestText, needsModel, text));
				return;
			}
			default: {
				BooleanSupplier condition = (BooleanSupplier) first;
				int[] currentToken = (int[]) second;
				Runnable action = (Runnable) third;
				// currentToken is read when the task runs, so a holder bumped after posting
				// cancels the action.
				if (condition.getAsBoolean() && id == currentToken[0]) {
					action.run();
				}
				return;
			}
		}
	}
}
