/*
 * Routes list item taps to one of several screens, and the kind given to the constructor says how
 * to cast the target and what the tapped position means. The taps open a chat conversation, select
 * an index entry in the main activity, open a novel's chapter list, or start text-to-speech
 * playback at a chapter segment. Any other kind treats the target as a one-element int array and
 * stores the position in it.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.ArrayList;

public final class ItemClickDispatcher implements android.widget.AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // The kind must match the runtime type of target, otherwise the cast throws
        // ClassCastException.
        switch (kind) {
            case 0: {
                AiChatPage panel = (AiChatPage) target;
                // Taps are ignored while the chat page is busy, and positions past the end of the
                // conversation list are ignored as well.
                if (!panel.busy) {
                    ArrayList<AiChatPage.Conversation> entries = panel.conversations;
                    if (position < entries.size()) {
                        // The chosen conversation is opened by its id, with 0L and false as the
                        // other arguments.
                        panel.showConversation(entries.get(position).id, 0L, false);
                    }
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.selectIndexItem(position);
                return;
            }
            case 2: {
                NovelSearchPanel browsePanel = (NovelSearchPanel) target;
                ArrayList<NovelSearchPanel.NovelItem> results = browsePanel.results;
                if (position < results.size()) {
                    // The chapter list is opened from the source currently selected in the panel,
                    // with null as the third argument.
                    browsePanel.openChapterList(NovelSearchPanel.SOURCES[browsePanel.sourceIndex], results.get(position), null);
                }
                return;
            }
            case 3: {
                NovelSearchPanel.ChapterReader segmentView = (NovelSearchPanel.ChapterReader) target;
                // Playback starts only when no chapter is loading, a chapter is selected and the
                // reader is still available.
                if (!segmentView.chapterLoading && segmentView.chapterIndex >= 0 && segmentView.isAvailable()) {
                    String[] segments = segmentView.itemTexts;
                    if (position < segments.length) {
                        // itemPositions holds the character offset at which each segment starts,
                        // and it is indexed in step with itemTexts.
                        int offset = segmentView.itemPositions[position];
                        // Keep the cursor when it already lies inside the tapped segment.
                        if (!segmentView.player.reading) {
                            // Example: a segment starts at offset 100 and is 40 characters long,
                            // and the player is not reading. A cursor of 120 falls within
                            // 100..140, so playback resumes at 120. A cursor of 150 falls outside,
                            // so playback starts at 100.
                            int cursor = segmentView.player.readPosition;
                            if (cursor >= offset
                                    && cursor <= segments[Math.min(position, segments.length - 1)].length() + offset) {
                                offset = segmentView.player.readPosition;
                            }
                        }
                        segmentView.startPlayback(offset);
                    }
                }
                return;
            }
            default:
                ((int[]) target)[0] = position;
                return;
        }
    }

    public ItemClickDispatcher(int i, Object target) {
        this.kind = i;
        this.target = target;
    }

    public final int kind;
    public final Object target;
}
