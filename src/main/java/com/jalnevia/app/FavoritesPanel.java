/*
 * Builds and drives the favorites dialog. The constructor picks the opening type from the song or
 * video being added, lays out a type column beside a list column, creates the dialog and wires the
 * listeners. sync() starts a background AsyncJob for the current type with a new request number
 * and disables controls while it runs. switchType() saves the old type's scroll position, persists
 * the new type in preferences, empties the list and syncs again. FavoritesState is passed in from
 * outside and keeps, per type, the selected key and scroll position. pollTask runs on the main
 * looper through mainHandler.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * "My favorites" dialog: a type selector for the three favorite categories
 * beside the list of favorites of the selected type and a refresh button.
 * When opened with a song or video, it carries an action that adds it.
 */
public final class FavoritesPanel {
    /** The selected type, and per type the selected favorite key and the list's scroll position. */
    public static final class FavoritesState {
        /**
         * Indexes categoryNames and every per-type array: 0 is 视频, 1 is 歌曲, 2 is 有声.
         */
        public int type;
        /**
         * An empty key means no selection is saved for that type, so the constructor won't try to
         * restore one.
         */
        public final String[] keys = new String[]{"", "", ""};
        /**
         * positions and offsets hold each type's first visible row and that row's pixel offset,
         * both written by saveListPosition.
         */
        public final int[] positions = new int[]{0, 0, 0};
        public final int[] offsets = new int[]{0, 0, 0};
    }
    public static final String[] categoryNames = new String[]{"视频", "歌曲", "有声"};
    public final MainActivity.ActivityGate host;
    public final FavoritesState state;
    /**
     * Raised by each sync, so every request handed to the worker carries a number different from
     * earlier ones.
     */
    public int requestCounter;

    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final ArrayList<JSONObject> items = new ArrayList<>();
    public final ListView listView;
    public final TextView statusView;
    public final Button typeButton;
    public final Button refreshButton;
    public final AppDialog dialog;

    // The add action for the song or video the panel was opened with, if any.
    public JSONObject pendingAction;
    // The type selected when the panel was opened.
    public final int selectedType;
    // Whether the saved selection of the opening type is still to be restored.
    public boolean restoreSelection;
    // Set while a sync that carries an action runs.
    public boolean adding;
    public boolean syncing;
    // Closes the dialog once the host is gone; repeats every second while the dialog shows.
    public final Runnable pollTask = new Runnable() {
        @Override
        public final void run() {
            if (!((MainActivity.ActivityGate) host).isActive()) {
                dialog.dismiss();
                return;
            }
            // Reposting only while the dialog is active lets polling stop by itself once the
            // dialog closes.
            if (dialog.isActive()) mainHandler.postDelayed(this, 1000L);
        }
    };

    public FavoritesPanel(final MainActivity activity, final MainActivity.ActivityGate host, final FavoritesState state, final MainActivity.SongInfo pendingSong, final JSONObject pendingVideo, final ResultConsumer returnFocus, final ResultHandler onHide) {
        this.host = host;
        this.state = state;
        try {
            if (pendingVideo != null) {
                state.type = 0; // 视频
                // A video takes precedence when both a video and a song are given.
                pendingAction = new JSONObject().put("action", "add").put("video", VideoUrlUtil.requireDetailInfo(pendingVideo));
            } else if (pendingSong != null) {
                final String apiName = pendingSong.api;
                // The five listed api names map to type 2 (有声), and any other name maps to type 1
                // (歌曲). For example, "qt" gives 2.
                state.type = Arrays.asList("lanren", "tuu", "fanqie", "qt", "xmla").contains(apiName) ? 2 : 1;
                pendingAction = new JSONObject().put("action", "add").put("album", SongJsonMapper.toJson(pendingSong));
            }
        } catch (final Exception error) {
            // Any failure building the add action stops construction with
            // IllegalArgumentException, so no dialog is built.
            throw new IllegalArgumentException("收藏信息无效", error);
        }
        selectedType = state.type;
        // Restoring applies only when nothing is being added and a key was saved for the opening
        // type. For example, reopening on 歌曲 with keys[1] set restores it, but opening with a song
        // to add does not.
        restoreSelection = pendingAction == null && !state.keys[selectedType].isEmpty();

        final ViewGroup panel = ai.onnxruntime.b_2.e(activity, 0);
        host.applyStyle(panel);
        final LinearLayout typePanel = new LinearLayout(activity);
        typePanel.setOrientation(LinearLayout.VERTICAL);
        host.applyStyle(typePanel);
        final TextView typeLabel = new TextView(activity);
        typeLabel.setText("收藏类型");
        host.applyStyle(typeLabel);
        typePanel.addView(typeLabel);
        typeButton = new Button(activity);
        host.applyStyle(typeButton);
        typePanel.addView(typeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The type column has a fixed width of 104 dp converted by screen density, e.g. 312 px at
        // density 3.0.
        panel.addView(typePanel, new LinearLayout.LayoutParams((int) (activity.getResources().getDisplayMetrics().density * 104.0f), ViewGroup.LayoutParams.MATCH_PARENT));

        final LinearLayout contentPanel = new LinearLayout(activity);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        host.applyStyle(contentPanel);
        // Zero width with weight 1 lets the list column take all remaining width.
        panel.addView(contentPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        statusView = new TextView(activity);
        host.applyStyle(statusView);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.exposeTextViews(statusView);
        contentPanel.addView(statusView);

        listView = new ListView(activity);
        host.applyStyle(listView);
        contentPanel.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        refreshButton = new Button(activity);
        refreshButton.setText("刷新");
        host.applyStyle(refreshButton);
        contentPanel.addView(refreshButton);

        final AppDialog.Builder builder = host.newDialogBuilder();
        builder.title = "我的收藏";
        builder.view = panel;
        builder.cancelable = false;
        dialog = ai.onnxruntime.a_2.e(builder, -2, "返回", null, builder);
        activity.bindSelection(typeButton, new ItemCallbackAdapter(this, state));
        typeButton.setOnClickListener(new ClickAction3(this, host, 2));
        refreshButton.setOnClickListener(new TaggedClickListener(this, state, 3));
        listView.setOnItemClickListener(new FavoriteItemClickListener(this, host, state, onHide, returnFocus));
        listView.setOnItemLongClickListener(new FavoriteLongClickListener(this, host, state, activity));
        dialog.dismissListener = new DismissAction(1, this);
        updateLabels();
    }

    /**
     * Saves state for the current type. The key of the item at position is saved only when
     * position is in range; otherwise the old key stays. The first visible row is always saved,
     * and the offset comes from the child at position minus that row. An item off screen, or -1
     * with no selection, finds no child and saves 0. For example, position 7 with row 5 first
     * visible reads child 2.
     */
    public final void saveListPosition(final int position) {
        if (position >= 0 && position < items.size()) {
            state.keys[state.type] = items.get(position).optString("key");
        }
        state.positions[state.type] = listView.getFirstVisiblePosition();
        final View child = listView.getChildAt(position - state.positions[state.type]);
        state.offsets[state.type] = child == null
                ? 0
                : child.getTop() - listView.getPaddingTop();
    }

    public final void sync(final JSONObject action) {
        // At most one adding sync runs at a time, but a plain refresh is not blocked by another
        // plain refresh.
        if (adding || !((MainActivity.ActivityGate) host).isActive() || !dialog.isActive()) return;
        if (!items.isEmpty()) {
            // An empty list has nothing to save; otherwise the current selection is saved before
            // the list is reloaded.
            saveListPosition(listView.getSelectedItemPosition());
        }
        // The worker gets the type, path and request number as they are now.
        final int requestType = state.type;
        final int requestToken = ++requestCounter;
        final String path = requestType == 0 ? "/api/my-video-favorites" : "/api/my-favorites";
        syncing = true;
        // The type button stays usable during a plain refresh but not during an add, matching the
        // early return in switchType.
        adding = action != null;
        typeButton.setEnabled(!adding);
        refreshButton.setEnabled(false);
        listView.setEnabled(false);
        TextSetter.setTextIfChanged(statusView, "正在同步" + categoryNames[requestType] + "收藏……");

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new AsyncJob(this, action, path, requestToken, requestType));
    }

    public final void switchType(final int requestedType) {
        // Out-of-range types, the current type and any switch during an add are all ignored.
        if (adding || requestedType < 0 || requestedType > 2 || requestedType == state.type) return;
        final MainActivity.ActivityGate owner = (MainActivity.ActivityGate) host;
        if (!owner.isActive() || !dialog.isActive()) return;
        // This is saved under the old type, because state.type changes only after it.
        saveListPosition(listView.getSelectedItemPosition());
        // Once the user switches type, the opening type's saved selection is no longer restored.
        restoreSelection = false;
        state.type = requestedType;
        if (owner.isActive()) {
            // Store the chosen type unless the stored one (invalid reads as 0) already matches.
            final PreferenceKey preference = owner.favoriteCategoryKey;
            final String key = preference.key;
            if (!key.isEmpty() && requestedType >= 0 && requestedType < 3) {
                final String storedKey = preference.key;
                final SharedPreferences prefs = preference.preferences;
                int storedType;
                // For example, with 1 stored, switching to 2 writes 2, while with nothing stored,
                // switching to 0 writes nothing.
                if (!storedKey.isEmpty()) {
                    try {
                        storedType = prefs.getInt(storedKey, 0);
                        if (storedType < 0 || storedType >= 3) {
                            storedType = 0;
                        }
                    } catch (final ClassCastException e) {
                        storedType = 0;
                    }
                } else {
                    storedType = 0;
                }
                if (requestedType != storedType) {
                    prefs.edit().putInt(key, requestedType).apply();
                }
            }
        }
        updateLabels();
        items.clear();
        final MainActivity activity = owner.activity;
        // An empty adapter removes the old type's rows at once, before the sync answers.
        listView.setAdapter(new ListRowAdapter(activity, activity, new ArrayList<>(), false));
        sync(null);
    }

    /**
     * Also called from the constructor; keeps the button text and both accessibility descriptions
     * in step with state.type.
     */
    public final void updateLabels() {
        typeButton.setText(categoryNames[state.type]);
        typeButton.setContentDescription("收藏类型，" + categoryNames[state.type]);
        listView.setContentDescription(categoryNames[state.type] + "收藏列表");
    }
}
