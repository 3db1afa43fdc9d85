/*
 * Routes item clicks for three kinds of lists. Mode 0 stores the clicked JSONObject, or null for a
 * position out of range, in a one-slot array and then runs a callback. Mode 1 opens the clicked
 * novel's chapter list from the local source when a validity check passes. Any other mode opens
 * the clicked string as a web page if it is an HTTP or HTTPS address, and otherwise shows a
 * message in a TextView.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

// One listener class shared by several lists; mode selects how target and extra are used.
public final class ItemClickHandler3 implements AdapterView.OnItemClickListener {
    public final int mode;
    public final Object target;
    public final Object extra;
    public final ArrayList items;

    public ItemClickHandler3(Object target, ArrayList items, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.items = items;
        this.extra = extra;
    }

    /**
     * Fixes mode 1; the validator is later cast to BooleanSupplier, so it must implement that
     * interface.
     */
    public ItemClickHandler3(NovelSearchPanel target, StateValidator extra, ArrayList items) {
        mode = 1;
        this.target = target;
        this.extra = extra;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                JSONObject[] result = (JSONObject[]) target;
                Runnable observeSeek = (Runnable) extra;
                // The slot is filled before the callback runs, so code run by the callback reads
                // the new pick; a negative or too-large position stores null.
                result[0] = position < 0 || position >= items.size() ? null : (JSONObject) items.get(position);
                observeSeek.run();
                break;
            case 1:
                NovelSearchPanel panel = (NovelSearchPanel) target;
                BooleanSupplier valid = (BooleanSupplier) extra;
                // The validity check runs first, so a failed check skips the bounds test as well.
                if (valid.getAsBoolean() && position < items.size()) panel.openChapterList("local", (NovelSearchPanel.NovelItem) items.get(position), null);
                break;
            default:
                PaidChatPendingController parser = (PaidChatPendingController) target;
                TextView message = (TextView) extra;
                String url = (String) items.get(position);
                // Addresses that are not HTTP or HTTPS are refused with a message before any
                // intent is built.
                if (!PaidChatPendingController.isHttpUrl(url)) {
                    message.setText("此来源地址无法安全打开，仅支持HTTP或HTTPS网页。");
                    break;
                }
                try {
                    // Any failure to start the view activity, such as no app handling the address,
                    // is shown in the same TextView instead of propagating.
                    parser.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    message.setText("无法打开此来源网页。");
                }
        }
    }
}
