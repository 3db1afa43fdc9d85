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
		// In mode 0, an unfinished chapter reads its next paragraph; a finished one posts mode 1
		// to the UI, and a failed post stops reading. Otherwise, with auto-read on and a later
		// chapter available, loadChapter continues; if not, reading stops and a status is shown.
		switch (mode) { case 0: if (reader.player.readPosition < reader.player.text.length()) { reader.player.speakNext(); return; } try { reader.owner.mainHandler.post(new ChapterReadRunnable(reader, chapters, 1)); return; } catch (Exception e) { reader.stopReading(); return; } default: { boolean autoRead = reader.owner.autoReadCheck.isChecked(); TextView statusLabel = reader.statusLabel; String msg; if (!autoRead) { reader.stopReading(); msg = "本章已读完。"; } else if (reader.chapterIndex + 1 < chapters.size()) { reader.requestedChapter = reader.chapterIndex + 1; reader.loadChapter(true, true); return; } else { reader.stopReading(); msg = "已读完最后一章。"; } statusLabel.setText(msg); } } }
}
