/*
 * Installs a fetched chapter into a ChapterReader. It checks that the reply belongs to the
 * reader's book and the requested chapter, then loads the normalized text into the speech player
 * at a clamped start offset. It maps each paragraph to its offset in that text, fills the list,
 * selects the paragraph holding the start, and may begin playback. The reply must already carry
 * the _normalized text and a String[] under _paragraphs.
 */
package com.jalnevia.app;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterParagraphCallback implements NovelSearchPanel.JsonConsumer {
        public final NovelSearchPanel.ChapterReader state;
        public final NovelSearchPanel.NovelItem chapterRef;
        public final int index;
        public final boolean keepScroll;
        public final long focusToken;
        public final boolean scrollToCursor;

        public ChapterParagraphCallback(NovelSearchPanel.ChapterReader state,
                                 NovelSearchPanel.NovelItem chapterRef,
                                 int index,
                                 boolean keepScroll,
                                 long focusToken,
                                 boolean scrollToCursor) {
            this.state = state;
            this.chapterRef = chapterRef;
            this.index = index;
            this.keepScroll = keepScroll;
            this.focusToken = focusToken;
            this.scrollToCursor = scrollToCursor;
        }

        @Override
        public final void accept(JSONObject result) throws JSONException {
            // A reply for another book or chapter is rejected before any reader state changes, so
            // a mismatched reply leaves the reader untouched.
            if (!state.book.id.equals(result.getString("book"))
                    || !chapterRef.id.equals(result.getString("chapter"))) {
                throw new JSONException("章节身份不匹配，请重试");
            }
            String normalized = result.getString("_normalized");
            if (normalized.isEmpty()) {
                throw new JSONException("没有取得章节正文");
            }

            state.shortTextLoaded = false;
            state.shortTextFailed = false;
            state.waitingForShortText = false;
            state.restoredPlaybackStarting = false;
            state.chapterIndex = index;
            // The requested chapter is installed: its load is over.
            state.chapterLoading = false;
            // With keepScroll set, the player starts at offset 0; otherwise it reuses the stored
            // startOffset, which the next steps clamp into the text.
            int start = keepScroll ? 0 : state.startOffset;

            SpeechChunkReader player = state.player;
            // Speech stops before the text and readPosition are replaced.
            player.stopSpeaking();
            player.text = normalized;
            player.readPosition = Math.max(0, Math.min(start, normalized.length()));
            // Step back one UTF-16 unit so the start never splits a surrogate pair.
            if (player.readPosition > 0
                    && player.readPosition < player.text.length()
                    && Character.isLowSurrogate(player.text.charAt(player.readPosition))) {
                player.readPosition--;
            }
            // Written back after clamping and the surrogate step, so startOffset always lies
            // within the installed text.
            state.startOffset = player.readPosition;

            String[] paragraphs = (String[]) result.get("_paragraphs");
            state.itemTexts = paragraphs;
            state.itemPositions = new int[paragraphs.length];
            int searchFrom = 0;
            // Each paragraph is searched from the end of the previous match, so repeated
            // paragraphs map to successive occurrences. For the text "AB\nCD" with paragraphs AB
            // and CD, the positions are 0 and 3. A paragraph that is not found gets -1 and leaves
            // the search point where it was.
            for (int i = 0; i < paragraphs.length; i++) {
                int found = normalized.indexOf(paragraphs[i], searchFrom);
                state.itemPositions[i] = found;
                if (found >= 0) {
                    searchFrom = found + paragraphs[i].length();
                }
            }

            NovelSearchPanel panel = state.owner;
            state.chapterList.setAdapter(panel.createAdapter(Arrays.asList(paragraphs)));
            TextSetter.setTextIfChanged(state.statusLabel, chapterRef.title + "，点击正文开始朗读。");
            int listSelection = 0;
            // Picks the last paragraph starting at or before readPosition and stops at the first
            // one after it; -1 entries never stop the scan. With positions 0 and 3, readPosition 4
            // selects 1 and readPosition 2 selects 0.
            for (int i = 0; i < state.itemTexts.length; i++) {
                if (state.itemPositions[i] <= player.readPosition) {
                    listSelection = i;
                } else {
                    break;
                }
            }
            state.chapterList.setSelection(listSelection);
            state.updateButtons();
            // Focus moves to the list only while focusToken is still the tracker's current
            // generation.
            if (panel.activity.focusTracker.isCurrentGeneration(focusToken)) {
                state.chapterList.requestFocus();
            }
            if (scrollToCursor) {
                // Playback starts from the adjusted readPosition, not from the raw start.
                state.startPlayback(player.readPosition);
            }
        }
    }
