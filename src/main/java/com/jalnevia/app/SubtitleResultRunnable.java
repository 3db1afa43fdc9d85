/*
 * Delivers one OCR result to ScanSession. It resets the recognizing flag, discards stale or
 * unwanted results, and either puts the session into the missing-model state or speaks the
 * normalized text.
 */
package com.jalnevia.app;

public final class SubtitleResultRunnable implements Runnable {

		public final ScanSession owner;
		public final int token; public final String text; public final boolean needsModel; public final String recognized;
		public SubtitleResultRunnable(ScanSession owner, int token, String mSubtitleFile, boolean needsModel, String recognized) { this.owner = owner; this.token = token; this.text = mSubtitleFile; this.needsModel = needsModel; this.recognized = recognized; }
		@Override
		public final void run() {
			ScanSession owner = this.owner; int token = this.token; String text = this.text; boolean needsModel = this.needsModel; String recognized = this.recognized;
			// Reset first, so it is cleared even when the result below is discarded.
			owner.recognizing = false;
			// Drop results from an outdated scan or a source that is no longer playing.
			if (!owner.released && token == owner.generation && owner.isActive() && owner.subtitleEnabled && text.equals(((MainActivity.SubtitleHost) owner.host).currentKey())) {
				if (needsModel) {
					owner.modelMissing = true;
					// text holds the source key the scan was for, the same value matched against
					// currentKey above.
					owner.missingModelSource = text;
					owner.stopCapture();
					((MainActivity.SubtitleHost) owner.host).showMessage("字幕识别组件尚未就绪，请在设置中点击“下载字幕所需模型”；已下载时可重试下载，或重启好追。");
				} else {
					String spoken = owner.textFilter.normalize(recognized); if (!spoken.isEmpty()) owner.speaker.speak(spoken, new app.core.ActionRunnable(owner, owner.generation, owner.currentText, 10), null); }
			}
		}
	}
