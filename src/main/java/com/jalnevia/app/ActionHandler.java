/*
 * Adapts one object to several callback interfaces by storing four untyped slots (owner, callback,
 * data, extra) and an int mode. Each method casts those slots to the types it needs, so whoever
 * builds a handler must fill the slots in the layout that method reads, or the casts fail with
 * ClassCastException. onComplete and onUserResult pick their behaviour by mode, and onFailure
 * hands off by building a fresh mode-2 handler laid out the way edit2 reads its slots. The
 * remaining methods save clock settings, fetch a live-access permit before a bounded directory
 * request, and mark which preview sizes are acceptable.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.collect.ImmutableList;
import media.Size;
import media.SizeGroup;
import app.callbacks.MultiCallback;
import video.PreviewSelector;

public final class ActionHandler implements MainActivity.DialogStuff, PreviewSelector.Selectors.SizeSelector, AccountStore.FailureListener, AccountStore.StateGuard, AiChatPage.CompletionCallback {
    /**
     * Chooses the branch: onComplete handles 3 on its own and every other value as a receipt
     * confirmation, onUserResult handles 1 on its own; the four-argument constructor always sets
     * 2.
     */
    public final int mode;
    /**
     * The slots have no fixed meaning; their types depend on which method consumes the handler, as
     * given by the casts at the top of each method.
     */
    public final Object owner;
    public final Object callback;
    public final Object data;
    public final Object extra;

    /**
     * Parameters go into slots under different names: client goes to callback, callback goes to
     * data and client2 goes to extra.
     */
    public ActionHandler(Object owner, Object client, Object callback, Object client2, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.callback = client;
        this.data = callback;
        this.extra = client2;
    }

    /**
     * The JSONObject lands in extra and the AppDialog in data, which is the layout onUserResult's
     * default branch reads.
     */
    public ActionHandler(MainActivity owner, MainActivity.DialogStuff client, JSONObject callback, AppDialog client2) {
        mode = 2;
        this.owner = owner;
        this.callback = client;
        this.extra = callback;
        this.data = client2;
    }

    /**
     * Expects owner=MainActivity, callback=guard, data=current settings (may be null) and
     * extra=AccountStore. It returns normally only when the preferences commit succeeds; an owner
     * mismatch, any exception in the save path or a false commit() all end in
     * IllegalStateException.
     */
    @Override
    public void edit2(BooleanSupplier supplier) {
        MainActivity activity = (MainActivity) owner;
        BooleanSupplier booleanSupplier = (BooleanSupplier) callback;
        ClockSettingsStore.ClockSettings current = (ClockSettingsStore.ClockSettings) data;
        AccountStore store = (AccountStore) extra;

        // This check sits outside the try, so if it throws, that exception reaches the caller
        // unchanged; the check on settingsReader below is instead folded into the generic save
        // failure.
        AccountStore.ensureActive(booleanSupplier);
        ConditionSupplier settingsReader = new ConditionSupplier(supplier, booleanSupplier, 1);
        // A null current saves plain defaults; otherwise scheme, hours, mode and the twelve-hour
        // flag are copied onto defaults through the with-methods.
        ClockSettingsStore.ClockSettings settings = current == null
            ? ClockSettingsStore.ClockSettings.defaults()
            : ClockSettingsStore.ClockSettings.defaults()
                .withScheme(current.scheme)
                .withHours(current.startHour, current.endHour)
                .withMode(current.manualMode, current.shortcutAction)
                .withTwelveHour(current.twelveHour);
        boolean committed;
        try {
            AccountStore.ensureActive(settingsReader);
            // Only the signed-in user may write this store's preferences; a different current user
            // id makes the save fail without touching them.
            if (!store.ownerId.equals(AccountStore.currentUserId(activity))) {
                committed = false;
            } else {
                SharedPreferences prefs = ClockSettingsStore.getPrefs(activity, store.ownerId);
                MultiCallback multiCallback = new MultiCallback(settingsReader, settings, 13);
                // Pending account work is committed before the preferences are written, so if it
                // throws, the write is skipped and committed ends up false.
                store.commitPending(multiCallback);
                // commit() writes synchronously and returns whether it succeeded, and that boolean
                // becomes the outcome of the save.
                committed = prefs.edit()
                    .putInt("automatic_scheme", settings.scheme)
                    .putInt("start_hour", settings.startHour)
                    .putInt("end_hour", settings.endHour)
                    .putString("manual_mode", settings.manualMode)
                    .putString("shortcut_action", settings.shortcutAction)
                    .putBoolean("twelve_hour", settings.twelveHour)
                    .commit();
            }
        } catch (Exception exception) {
            committed = false;
        }

        if (!committed) {
            throw new IllegalStateException("时钟设置保存失败");
        }
    }

    /**
     * Expects owner=auth token, callback=target, data=option and extra=params. It first obtains a
     * permit with a POST naming a fixed node, then runs an ApiRequestTask carrying that permit
     * under a deadline opened with 30000 and returns the task's JSON result.
     */
    public JSONObject requestLiveAccess() throws IOException, JSONException {
        String token = (String) owner;
        String target = (String) callback;
        String option = (String) data;
        JSONObject params = (JSONObject) extra;
        JSONObject response;
        try {
            response = MainActivity.ApiClient.request(
                "POST",
                "/api/live/hongkong-permit",
                new JSONObject().put("node", "mainland2"),
                token,
                15
            );
        } catch (IOException e) {
            // Connection failures are rewrapped with a user-facing message that keeps the original
            // cause.
            throw new IOException("直播授权连接失败", e);
        }
        NetworkUtils.checkCurrent();
        // optString does not throw for a missing key, so a reply without permit or endpoint fails
        // the checks below as an invalid permit.
        String permit = response.optString("permit");
        // The permit must come with the expected endpoint and be a 64-digit hex token.
        if (!"https://203.0.113.10/app_live".equals(response.optString("endpoint"))
            || !permit.matches("[a-f0-9]{64}")) {
            throw new IOException("直播授权无效");
        }
        // The lease is closed when the block exits, whether the task returns or throws.
        try (NetworkUtils.DeadlineScope lease = NetworkUtils.open(30000L)) {
            return (JSONObject) NetworkUtils.runBounded(new ApiRequestTask(target, option, params, permit, 1));
        } catch (Exception e) {
            // runBounded passes the task's IOException on without declaring it.
            if (e instanceof IOException) throw new IOException("直播目录连接或读取失败", e);
            // Any other exception, including a failed cast of the task's result, propagates
            // unchanged.
            throw e;
        }
    }

    /**
     * A null result leaves the panel and views untouched, whatever ex holds.
     */
    @Override
    public void onComplete(JSONObject result, Exception ex) {
        switch (mode) {
            // Reconciles an earlier uncertain recharge, with slots panel, pending record, status
            // view and root layout. Only a final server state that checks out drops the pending
            // record; "pending" just shows a wait message and leaves the layout alone.
            case 3: {
                MainActivity.LotteryPanel holder = (MainActivity.LotteryPanel) owner;
                JSONObject pending = (JSONObject) callback;
                TextView status = (TextView) data;
                LinearLayout rootView = (LinearLayout) extra;
                MainActivity activity = holder.activity;
                if (result != null) {
                    try {
                        // A reply for a different operation counts as a failure, so it cannot
                        // clear this pending record.
                        if (!pending.getString("operationId").equals(result.getString("operationId"))) {
                            throw new IllegalStateException();
                        }
                        String state = result.getString("state");
                        if ("pending".equals(state)) {
                            MainActivity.showStatus(
                                activity,
                                status,
                                "本次充值仍待核对，请稍后再核对，勿重复充值。"
                            );
                        } else {
                            // "completed" must carry a receipt that verifies against the pending
                            // record, and "not_committed" needs none; any other state, for example
                            // "failed", throws and lands in the catch below.
                            if ("completed".equals(state)) {
                                MainActivity.ApiClient.verifyReceipt(result.getJSONObject("receipt"), pending);
                            } else if (!"not_committed".equals(state)) {
                                throw new IllegalStateException();
                            }
                            // A false result from removePending is treated like any other failure.
                            if (!holder.removePending(pending)) {
                                throw new IllegalStateException();
                            }
                            holder.pendingOperation = null;
                            MainActivity.resetLayout(rootView);
                            holder.refresh();
                            TextSetter.setTextIfChanged(
                                status,
                                (("completed".equals(state)
                                    ? "已核实充值成功。"
                                    : "已核实原订单未入账，可以重新查询后充值。")
                                    + "\n订单编号："
                                    + pending.getString("operationId"))
                            );
                            // Mirrors the final message into the panel's own status view.
                            TextSetter.setTextIfChanged(holder.statusView, status.getText());
                        }
                    } catch (Exception suppressed) {
                        // Every failure above, including a mismatched id or a bad receipt, ends
                        // here with the keep-record message.
                        MainActivity.showStatus(
                            activity,
                            status,
                            "尚不能确认原订单结果，待核对记录已保留。请原客服稍后核对。"
                        );
                    }
                }
                return;
            }
            // Confirms a fresh recharge, with slots panel, pending record, confirm button and
            // status view. The receipt must verify and removePending must succeed before the
            // button is disabled and the credited units are shown.
            default: {
                MainActivity.LotteryPanel holder = (MainActivity.LotteryPanel) owner;
                JSONObject pending = (JSONObject) callback;
                Button confirmButton = (Button) data;
                TextView status = (TextView) extra;
                if (result != null) {
                    try {
                        MainActivity.ApiClient.verifyReceipt(result.getJSONObject("receipt"), pending);
                        if (!holder.removePending(pending)) {
                            throw new IllegalStateException();
                        }
                        holder.pendingOperation = null;
                        holder.refresh();
                        confirmButton.setEnabled(false);
                        status.setText(
                            "充值成功。增加"
                                + result.getJSONObject("receipt").getString("unitsText")
                                + "\n订单编号："
                                + pending.optString("operationId")
                        );
                        MainActivity.showStatus(
                            holder.activity,
                            holder.statusView,
                            "充值已成功。再次充值前请重新查询用户。"
                        );
                    } catch (Exception suppressed) {
                        // On failure the button is left as it was, and the status asks for a check
                        // before any repeat recharge.
                        status.setText("充值结果尚未核对完整，请核对本次结果，勿重复充值。");
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onUserResult(JSONObject result) {
        switch (mode) {
            // The callback slot is a one-element array used as an out-parameter for the latest
            // user. A result without a user keeps the previous value and display, and a missing
            // message falls back to the generic success text.
            case 1: {
                JSONObject[] userHolder = (JSONObject[]) callback;
                TextView userView = (TextView) data;
                TextView messageView = (TextView) extra;
                JSONObject user = result.optJSONObject("user");
                if (user != null) {
                    userHolder[0] = user;
                    userView.setText(MainActivity.formatUser(user));
                }
                TextSetter.setTextIfChanged(messageView, result.optString("message", "操作成功。"));
                return;
            }
            // Reads the four-argument constructor's layout. The result is forwarded to next first;
            // the dialog then shows phone and nickname from the account, plus VIP status and
            // remaining time when the result carries a user.
            default: {
                MainActivity activity = (MainActivity) owner;
                MainActivity.DialogStuff next = (MainActivity.DialogStuff) callback;
                JSONObject account = (JSONObject) extra;
                AppDialog alertDialogHelper = (AppDialog) data;
                next.onUserResult(result);
                JSONObject user = result.optJSONObject("user");
                String message = "VIP开通成功。\n手机号："
                    + account.optString("phone") + "\n昵称：" + account.optString("nickname");
                AlertDialog dialog = ai.onnxruntime.b_2.c(activity, activity, "开通VIP成功",
                        user != null
                        ? ai.onnxruntime.a_2.k(message, "\n会员状态：")
                            .append(user.optString("vipText")).append("\n剩余时间：")
                            .append(user.optString("vipRemainingText")).toString()
                        : message)
                    .setPositiveButton("确定", null).create();
                // Tapping outside does not close the dialog, and its dismissal is passed to a
                // DismissHandler holding the AppDialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DismissHandler(alertDialogHelper, 1));
                activity.showDialog(dialog);
                return;
            }
        }
    }

    /**
     * Slots are owner=PreviewSettings, callback=preferred type, data=per-pass support array and
     * extra=viewport, where null means the settings' width and height are used. It returns one
     * SizeCandidate per entry of sizes, in order, accepting those no larger than the smallest size
     * that nearly covers the viewport.
     */
    @Override
    public ImmutableList<PreviewSelector.SizeCandidate> selectPreviewSizes(int pass, SizeGroup sizes, int[] previewIndexByRawModeSlot) {
        PreviewSelector.PreviewSettings previewSettings = (PreviewSelector.PreviewSettings) this.owner;
        String preferredType = (String) this.callback;
        int[] passSupports = (int[]) this.data;
        Point viewport = (Point) this.extra;
        // pass must be a valid index into passSupports, and previewIndexByRawModeSlot needs at
        // least sizes.count entries.
        int passSupport = passSupports[pass];
        int viewportWidth = viewport != null ? viewport.x : previewSettings.width;
        int viewportHeight = viewport != null ? viewport.y : previewSettings.height;
        boolean orientationMayChange = previewSettings.lockSquare;
        int minMatchingSize = Integer.MAX_VALUE;
        // A dimension of Integer.MAX_VALUE means no bound, so the search is skipped and every size
        // ends up accepted.
        if (viewportWidth != Integer.MAX_VALUE && viewportHeight != Integer.MAX_VALUE) {
            for (int index = 0; index < sizes.count; index++) {
                Size size = sizes.items[index];
                int width = size.width;
                if (width > 0) {
                    int height = size.height;
                    if (height > 0) {
                        int targetWidth;
                        int targetHeight;
                        // When lockSquare is set and the size's orientation differs from the
                        // viewport's, the target is swapped; a 1080x1920 viewport is matched
                        // against a landscape size as 1920x1080.
                        if (orientationMayChange && (width > height) != (viewportWidth > viewportHeight)) {
                            targetHeight = viewportWidth;
                            targetWidth = viewportHeight;
                        } else {
                            targetWidth = viewportWidth;
                            targetHeight = viewportHeight;
                        }
                        // Cross products compare width/height with targetWidth/targetHeight
                        // without division.
                        int widthByHeight = width * targetHeight;
                        int heightByWidth = height * targetWidth;
                        // Largest size of this aspect ratio that fits the target, rounded up.
                        Point fitted;
                        // With target 1920x1080, a 4000x3000 size gives 4320000 < 5760000, so it
                        // is height-limited and fits as 1440x1080; a 1280x720 size gives equal
                        // products and fits as 1920x1080.
                        if (widthByHeight >= heightByWidth) {
                            fitted = new Point(targetWidth, (heightByWidth + width - 1) / width);
                        } else {
                            fitted = new Point((widthByHeight + height - 1) / height, targetHeight);
                        }
                        int pixels = size.width * height;
                        // Both sides must reach 98% of the fitted box, truncated, and the smallest
                        // qualifying pixel count is kept: 4000x3000 qualifies with 12000000
                        // pixels, while 1280x720 fails because 1280 < 1881.
                        if (size.width >= (int) (fitted.x * 0.98F)
                            && height >= (int) (fitted.y * 0.98F)
                            && pixels < minMatchingSize) {
                            minMatchingSize = pixels;
                        }
                    }
                }
            }
        }

        ImmutableList.Builder<PreviewSelector.SizeCandidate> builder = ImmutableList.builder();
        for (int index = 0; index < sizes.count; index++) {
            Size size = sizes.items[index];
            int width = size.width;
            // Unknown dimensions (-1) give -1 pixels, which is rejected whenever some size
            // matched.
            int pixels = width == -1 || size.height == -1 ? -1 : width * size.height;
            // Sizes above the smallest match are rejected, while that size and every smaller one
            // are accepted; with no match at all, every size is accepted.
            boolean accepted = minMatchingSize == Integer.MAX_VALUE || pixels != -1 && pixels <= minMatchingSize;
            int support = previewIndexByRawModeSlot[index];
            builder.add(new PreviewSelector.SizeCandidate(pass, sizes, index, previewSettings, support, preferredType, passSupport, accepted));
        }
        return builder.build();
    }

    /**
     * Slots are owner=activity, callback=consumer for the final error, data=guard and extra=clock
     * settings. A reported failure, or a guard that now reads false, goes to the consumer and ends
     * the chain.
     */
    @Override
    public void onFailure(AccountStore store, Exception failure) {
        MainActivity activity = (MainActivity) owner;
        Consumer<Exception> consumer = (Consumer<Exception>) callback;
        BooleanSupplier currentGuard = (BooleanSupplier) data;
        ClockSettingsStore.ClockSettings alarmSettings = (ClockSettingsStore.ClockSettings) extra;

        if (failure != null) {
            consumer.accept(failure);
            return;
        }
        if (!currentGuard.getAsBoolean()) {
            consumer.accept(new CancellationException());
            return;
        }
        // The request continues with a mode-2 handler whose slots (activity, guard, settings,
        // store) are laid out as edit2 casts them, using the same consumer for errors.
        AccountStore.requestState(
            activity,
            new ActionHandler(activity, currentGuard, alarmSettings, store, 2),
            consumer
        );
    }
}
