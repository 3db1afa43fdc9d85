package com.jalnevia.app;

import android.widget.TextView;

import java.util.ArrayList;

/**
 * Mode 0 advances reading. Any other mode handles the end of a chapter.
 */
public final class ChapterReadRunnable implements Runnable {
	public final int mode;
	public final NovelSearchPanel.ChapterReader reader; public final ArrayList chapters;
	public ChapterReadRunnable(NovelSearchPanel.ChapterReader editor, ArrayList arrayList, int i) { mode = i; reader = editor; chapters = arrayList; }
	@Override
	public final void run() {
		int mode = this.mode;
		// In mode 0, an unfinished chapter reads its next paragraph; a finished one posts mode 1
		// to the UI, and a failed post stops reading. Otherwise, with auto-read on and a later
		// chapter available, openChapter continues; if not, reading stops and a status is shown.
		NovelSearchPanel.ChapterReader cursorEditor = this.reader; ArrayList arrayList = this.chapters; switch (mode) { case 0: if (cursorEditor.player.readPosition < cursorEditor.player.text.length()) { cursorEditor.player.speakNext(); return; } try { cursorEditor.owner.mainHandler.post(new ChapterReadRunnable(cursorEditor, arrayList, 1)); return; } catch (Exception e) { cursorEditor.stopReading(); return; } default: { boolean autoRead = cursorEditor.owner.autoReadCheck.isChecked(); TextView statusLabel = cursorEditor.statusLabel; String msg; if (!autoRead) { cursorEditor.stopReading(); msg = "本章已读完。"; } else if (cursorEditor.chapterIndex + 1 < arrayList.size()) { cursorEditor.requestedChapter = cursorEditor.chapterIndex + 1; cursorEditor.loadChapter(true, true); return; } else { cursorEditor.stopReading(); msg = "已读完最后一章。"; } statusLabel.setText(msg); } } }
}
