/*
 * Starts reading the current chapter at a character offset once the reader's preparation finishes.
 * It changes the reader's state flags, restarts SpeechChunkReader and refreshes the buttons and
 * title.
 */
package com.jalnevia.app;

public final class SpeechStartTask implements Runnable {
    public final NovelSearchPanel.ChapterReader reader;
    public final int sequence;
    public final int offset;

    public SpeechStartTask(NovelSearchPanel.ChapterReader reader, int sequence, int offset) {
        this.reader = reader;
        this.sequence = sequence;
        this.offset = offset;
    }

    @Override
    public void run() {
        // A task from an older play generation, or for a reader no longer available, does nothing.
        if (sequence != reader.playGeneration || !reader.isAvailable()) {
            return;
        }
        reader.preparing = false;
        reader.playing = true;
        reader.paused = false;
        TextSetter.setTextIfChanged(reader.statusLabel, "正在朗读：" + reader.chapters.get(reader.chapterIndex).title);
        SpeechChunkReader player = reader.player;
        // Any earlier reading is stopped first, so its pending chunk callbacks are invalidated
        // before readPosition changes.
        player.stopSpeaking();
        int length = player.text.length();
        // The offset is clamped to the text; for example, 500 on a 300-character text becomes 300,
        // which ends reading at once.
        player.readPosition = Math.max(0, Math.min(offset, length));
        // An offset on the second half of a surrogate pair is moved back to the pair's start.
        if (player.readPosition > 0 && player.readPosition < player.text.length()
                && Character.isLowSurrogate(player.text.charAt(player.readPosition))) {
            player.readPosition--;
        }
        player.reading = true;
        player.speakNext();
        reader.updateButtons();
        reader.owner.activity.refreshTitle();
    }
}
