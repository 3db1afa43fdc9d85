/*
 * One item-click listener serves three owners, chosen by mode. Mode 0 opens a dialog on a chat
 * page showing the full message, with a copy button and a button for the links found in the text.
 * Mode 1 selects and plays a history record. Any other mode browses a song list: it opens folders
 * and remembers where it came from, or passes the audio files with the clicked index.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class ItemClickListener3 implements AdapterView.OnItemClickListener {
        public final int mode;
        public final Object owner;

        public ItemClickListener3(int index, Object owner2) {
            this.mode = index;
            this.owner = owner2;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object obj = owner;
            if (mode == 0) {
            AiChatPage page = (AiChatPage) obj;
            // Clicks past the end of displayedLines are ignored.
            if (position >= page.displayedLines.size()) return;
            String text = page.displayedLines.get(position);
            JSONArray links = new JSONArray();
            // A match stops at whitespace, angle brackets, quotes, ASCII or full-width closing
            // parentheses, "]" and Chinese punctuation, so a trailing "。" is not captured.
            Matcher matcher = Pattern.compile(
                    "https?://[^\\s<>\\\"）)\\]，。；]+",
                    Pattern.CASE_INSENSITIVE).matcher(text);
            // Each URL that passes isHttpUrl is kept once, in the order found, and is used as both
            // title and url.
            Set<String> seen = new HashSet<>();
            while (matcher.find()) {
                String link = matcher.group();
                if (PaidChatPendingController.isHttpUrl(link) && seen.add(link)) {
                    links.put(PaidChatPendingController.json("title", link, "url", link));
                }
            }
            MainActivity activity = page.activity;
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.title = "消息全文";
            builder.message = text;
            builder.setButton(DialogInterface.BUTTON_POSITIVE, "复制全文",
                    new DialogClickHandler2(page, text, 1));
            // The neutral label is null when no links were found; its click listener is attached
            // only after the dialog is built, and only in that case.
            builder.setButton(DialogInterface.BUTTON_NEUTRAL,
                    links.length() > 0 ? "打开正文链接" : null, null);
            AppDialog dialog = ai.onnxruntime.a_2.e(builder,
                    DialogInterface.BUTTON_NEGATIVE, "关闭", null, builder);
            if (links.length() > 0) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(new TaggedClickListener(page, links, 0));
            }
            dialog.dismissListener = new DismissDispatcher(page, view, 0);
            dialog.show();
        } else if (mode == 1) {
                AudioTaskController client = (AudioTaskController) obj;
            // Negative positions and positions past the records are both ignored.
            if (position < 0) return;
            if (position < client.records.size()) {
                client.selectedPosition = position;
                client.historyList.setItemChecked(position, true);
                client.historyList.setSelection(position);
                client.playWhenReady(client.records.get(position), false);
            }
        } else {
                SongListLoader random = (SongListLoader) obj;
            // Clicks are ignored while the list is disabled or the position is outside items.
            if (!random.listView.isEnabled() || position < 0
                    || position >= random.items.size()) return;
            AudioFileHelper.RootEntry item = random.items.get(position);
            random.selectedPosition = position;
            int childOffset = childOffset(random.listView, position);
            random.scrollOffset = childOffset;
            if (item.isDirectory) {
                // The current folder, position and row offset are pushed so that going back can
                // restore the scroll; the new folder then loads from its first page.
                random.pendingQueue.push(new SongListLoader.PendingRequest(
                        random.cursor, position, childOffset));
                random.cursor = item.uri;
                random.loadPage(0, 0);
            } else {
                // Example: items [folder, a, b] with b clicked at position 2 give the audio list
                // [a, b] and index 1.
                List<AudioFileHelper.RootEntry> audio = new ArrayList<>();
                for (AudioFileHelper.RootEntry entry : random.items) {
                    if (!entry.isDirectory) audio.add(entry);
                }
                random.resultListener.onLoaded(audio.indexOf(item), (ArrayList) audio);
            }
        }
        }

        /**
         * getChildAt takes an index among visible rows; for example, with the first visible row at
         * 10, position 12 is child 2, and a row that is not visible gives 0.
         */
        private int childOffset(ListView list, int position) {
            View child = list.getChildAt(position - list.getFirstVisiblePosition());
            return child == null ? 0 : child.getTop();
        }
    }
