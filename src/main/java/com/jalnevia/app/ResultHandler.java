/*
 * A Consumer whose mode, fixed at construction, chooses one of two result paths that act directly
 * on MainActivity fields and views. Mode 0 takes a Boolean outcome of loading the user agreement.
 * True builds a non-cancelable dialog with scrollable agreement text and a consent checkbox, or
 * continues straight on when no agreement config can be parsed. False shows a non-cancelable
 * dialog with two buttons. Any other mode takes a JSON detail for a saved video entry, resets
 * navigation to a single page for it, and opens the newest matching watch-history item when one
 * exists.
 */
package com.jalnevia.app;

import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultHandler implements Consumer {
    public final int mode;
    public final MainActivity activity;
    public final Object state;

    public ResultHandler(MainActivity activity, Object state, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void accept(Object value) {
        int mode = this.mode;
        MainActivity activity = this.activity;
        Object state = this.state;
        switch (mode) {
            case 0:
                MainActivity.ConfigParser config = (MainActivity.ConfigParser) state;
                Boolean result = (Boolean) value;
                // The load is over whatever the outcome, so the loading flag is cleared before any
                // early exit.
                activity.agreementLoading = false;
                // Nothing is shown to a finishing or destroyed activity, or once the agreement has
                // already been accepted.
                if (activity
                        .isFinishing()
                        || activity.isDestroyed()
                        || activity
                        .agreementAccepted) {
                    break;
                }
                if (result) {
                    // In this branch the dialogShowing flag also stops the work, so a true result
                    // arriving while a dialog is flagged builds nothing.
                    if (activity
                            .isFinishing()
                            || activity
                            .dialogShowing
                            || activity
                            .agreementAccepted) {
                        break;
                    }
                    CustomerSupport support = activity.getCustomerSupport();
                    CustomerSupport.AgreementConfig agreement = null;
                    // Malformed config JSON leaves agreement null, which is handled like a missing
                    // agreement: the flow continues without a dialog.
                    try {
                        agreement = CustomerSupport.parseAgreement(new JSONObject(support.configJson));
                    }
                    catch (JSONException e) {
                    }
                    if (agreement == null) {
                        activity.continueAfterAgreement(config);
                        break;
                    }
                    // The flag is set before the dialog is built, so a later true result stops at
                    // the check above.
                    activity.dialogShowing = true;
                    LinearLayout layout = ai.onnxruntime.b_2.e(activity, 1);
                    layout.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(4));
                    layout.setBackgroundColor(activity.backgroundColor());
                    LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(1);
                    content.setPadding(0, 0, 0, activity.dp(6));
                    // Each newline-separated line becomes its own paragraph, including blank lines
                    // in the middle; trailing empty lines are dropped by split.
                    String[] lines = agreement.content.split("\n");
                    for (String line : lines) {
                        activity.addParagraph(content, line);
                    }
                    ScrollView scrollView = new ScrollView(activity);
                    scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
                    // The scroll height is half the screen height, clamped between dp(170) and
                    // dp(330). For example, if those give 340 and 660 px, a 1600 px tall screen
                    // gets max(340, min(660, 800)) = 660 px.
                    int max = Math.max(activity
                            .dp(170), Math.min(activity
                            .dp(330), activity
                            .getResources()
                            .getDisplayMetrics().heightPixels / 2));
                    // A width of -1 is MATCH_PARENT, so the text area spans the dialog.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, max);
                    params.setMargins(0, activity.dp(4), 0, 0);
                    layout.addView(scrollView, params);
                    activity.addSection(layout, "agreement");
                    CheckBox box = new CheckBox(activity);
                    box.setText(
                            "\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f\u4ee5\u4e0a\u7528\u6237\u534f\u8bae");
                    box.setContentDescription(
                            "\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f\u4ee5\u4e0a\u7528\u6237\u534f\u8bae");
                    box.setTextSize(16.0f);
                    box.setTextColor(activity.textColor());
                    // Consent starts unchecked each time this dialog is built.
                    box.setChecked(false);
                    LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(-1,
                            activity.dp(56));
                    checkParams.setMargins(0, activity.dp(6), 0, 0);
                    layout.addView(box, checkParams);
                    AppDialog.Builder builder = new AppDialog.Builder(activity);
                    builder.title = agreement.title;
                    builder.view = layout;
                    // The positive button gets a null listener here; AgreementDialogListener
                    // receives the dialog, the checkbox and the config when the dialog is shown.
                    builder.setButton(-1, "\u786e\u5b9a", null);
                    AppDialog dialog = ai.onnxruntime.a_2.e(builder, -2, "\u4e0d\u540c\u610f\u5e76\u9000\u51fa", null, builder);
                    dialog.setCancelable(false);
                    dialog.dismissListener = new ResetFlagOnDismiss(activity);
                    dialog.showListener = new AgreementDialogListener(activity, dialog, box, config);
                    dialog.show();
                }
                else {
                    // Unlike the true branch, this branch sets dialogShowing without checking it
                    // first.
                    activity.dialogShowing = true;
                    AppDialog.Builder builder =
                            new AppDialog.Builder(activity);
                    builder.title =
                            "\u8bfb\u53d6\u7528\u6237\u534f\u8bae\u5931\u8d25";
                    builder.message =
                            "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u540e\u53f0\u534f\u8bae\uff0c\u8bf7\u91cd\u8bd5\u3002";
                    // Button -1 is the positive (retry) one, and it receives the config through
                    // DialogClickHandler with code 2.
                    builder.setButton(
                            -1,
                            "\u91cd\u8bd5",
                            new DialogClickHandler(
                                    activity,
                                    config,
                                    2));
                    builder.setButton(
                            -2,
                            "\u9000\u51fa",
                            new DialogActionListener(
                                    2,
                                    activity));
                    AppDialog dialog =
                            new AppDialog(
                                    builder);
                    dialog.setCancelable(
                            false);
                    dialog.dismissListener =
                            new ResetFlagOnDismiss(
                                    activity);
                    dialog.show();
                }
                break;
            default:
                PlaylistApi sync = (PlaylistApi) state;
                JSONObject json = (JSONObject) value;
                // Nothing happens once the sync reports that its host is inactive.
                if (!sync
                        .isHostActive()) {
                    break;
                }
                try {
                    // A missing detail or a missing key throws, and the catch below reports it
                    // with a single announcement.
                    JSONObject detail = VideoUrlUtil.requireDetailInfo(json);
                    activity.setBusy(
                            true);
                    String detailUrl = detail.getString("detailUrl");
                    List list = activity.loadWatchHistory();
                    String key = MediaMatchUtils.buildSourceKey(detailUrl);
                    MainActivity.ListenItem favorite = null;
                    // An empty source key skips matching, so no history item is reused.
                    if (!key.isEmpty()) {
                        // Pick the newest saved item that points at the same source.
                        Iterator iterator = list.iterator();
                        // Ties keep the earlier item because the comparison is strict. For
                        // example, updatedAt values 5, 9, 9 pick the first 9.
                        while (iterator.hasNext()) {
                            MainActivity.ListenItem item = (MainActivity.ListenItem) iterator.next();
                            if (item != null
                                    && key.equals(MediaMatchUtils.buildSourceKey(item.detailUrl))) {
                                if (favorite == null
                                        || item.updatedAt > favorite.updatedAt) {
                                    favorite = item;
                                }
                            }
                        }
                    }
                    activity.navigationVersion++;
                    activity.stopPendingLoads();
                    activity.currentQuery = "";
                    activity.searchActive = false;
                    // The page stack is replaced with a new list rather than cleared, so anything
                    // still holding the old list keeps its contents.
                    activity.pageStack = new ArrayList();
                    MainActivity.PageEntry entry =
                            new MainActivity.PageEntry(
                                    detail.getString("title"), detail.getString("detailUrl"));
                    activity.favoriteEntry = entry;
                    activity.pageStack.add(
                            entry);
                    activity.activeSync =
                            sync;
                    activity.hasMore = true;
                    activity.pageNumber = 1;
                    activity.loadingMore = false;
                    activity.nextPageUrl =
                            "";
                    activity.refreshHeader();
                    activity.screenMode = 0;
                    activity.listScrollPosition = 0;
                    activity.renderList();
                    // Without a history match, page 0 is loaded. With a match, the item is opened
                    // from position 0 and the navigation fields are reset again afterwards.
                    if (favorite
                            == null) {
                        activity.loadPage(0);
                    } else {
                        // Read before prepareItem and openItem run, so this is the entry set
                        // above. After opening, the stack is rebuilt around it and the paging
                        // fields are reset once more.
                        MainActivity.PageEntry previous =
                                activity.favoriteEntry;
                        activity.resumePosition = 0;
                        activity.openItem(
                                favorite,
                                activity.prepareItem(favorite,
                                        () -> {
                                            return sync
                                                    .isHostActive();
                                        }, false),
                                false);
                        (activity.pageStack =
                                new ArrayList()).add(previous);
                        activity.listScrollPosition = 0;
                        activity.hasMore = true;
                        activity.pageNumber = 1;
                        activity.loadedPageNumber = 1;
                        activity.loadingMore = false;
                        activity.nextPageUrl =
                                "";
                        activity.currentQuery = "";
                    }
                }
                catch (Exception e) {
                    activity.announce(
                            "\u65e0\u6cd5\u6253\u5f00\u89c6\u9891\u6536\u85cf\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
                }
                break;
        }
    }
}
