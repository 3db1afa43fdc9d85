/*
 * One click listener class serves several dialogs. The constructor chosen sets kind and stores its
 * views and state in shared Object fields, which onClick casts back by kind. Kind 0 saves a path
 * on IoExecutor, kind 1 validates and submits a registration, kind 2 applies an account binding,
 * and kind 4 builds a VIP request. Kind 5 collects the checked playlists and opens a delete
 * confirmation. Kind 3 has no case of its own and runs the default branch, which starts a
 * component download on BackgroundExecutor. One-element arrays such as starting act as mutable
 * flags shared with the callbacks that later reset them.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.ActionCallback;
import com.jalnevia.app.DelayedAction;
import app.util.MediaUtils;

// kind 4 = 会员操作确认 (admin VIP grant), kind 5 = 删除所选歌单 (merged from ClickHandler.2).
public final class ClickHandler implements View.OnClickListener {
	public final int kind;
	public final Object host;
	public final Object primary;
	public final KeyEvent.Callback input;
	public final Object flags;
	public final Object extra;
	public final TextView statusText;
	public final Object fallback;
	public final Object group;
	public final Object callback;
	public final Object button;

	public ClickHandler(boolean[] primary, AppDialog group, MainActivity host, EditText input, Button button, Button extra, TextView statusText, AtomicBoolean fallback, boolean[] flags, DelayedAction callback) {
		kind = 0;
		this.primary = primary;
		this.group = group;
		this.host = host;
		this.input = input;
		this.button = button;
		this.extra = extra;
		this.statusText = statusText;
		this.fallback = fallback;
		this.flags = flags;
		this.callback = callback;
	}

	public ClickHandler(MainActivity host, Spinner primary, EditText input, EditText flags, EditText extra, TextView statusText, EditText fallback, AppDialog group, LinearLayout callback, Button button) {
		kind = 1;
		this.host = host;
		this.primary = primary;
		this.input = input;
		this.flags = flags;
		this.extra = extra;
		this.statusText = statusText;
		this.fallback = fallback;
		this.group = group;
		this.callback = callback;
		this.button = button;
	}

	public ClickHandler(MainActivity host, JSONObject[] primary, JSONObject[] flags, AppDialog group, LinearLayout input, TextView statusText, JSONObject button, MainActivity.Account extra, DeviceStatusRefresher callback, Runnable fallback) {
		kind = 2;
		this.host = host;
		this.primary = primary;
		this.flags = flags;
		this.group = group;
		this.input = input;
		this.statusText = statusText;
		this.button = button;
		this.extra = extra;
		this.callback = callback;
		this.fallback = fallback;
	}

	/**
	 * Kind 3 is handled by the default branch, which reads these fields in this layout: host as
	 * the cancel-token holder, input as the activity and fallback as the UI handler.
	 */
	public ClickHandler(DialogState flags, boolean[] primary, Button button, Button extra, ProgressBar group, OcrModelManager.CancelToken[] host, MainActivity input, Handler fallback, TextView statusText, MainActivityTask callback) {
		kind = 3;
		this.flags = flags;
		this.primary = primary;
		this.button = button;
		this.extra = extra;
		this.group = group;
		this.host = host;
		this.input = input;
		this.fallback = fallback;
		this.statusText = statusText;
		this.callback = callback;
	}

	public ClickHandler(MainActivity host, Spinner primary, EditText input, TextView statusText, JSONObject extra, AppDialog group, LinearLayout fallback, MainActivity.DialogStuff flags, Runnable callback) {
		kind = 4;
		this.host = host;
		this.primary = primary;
		this.input = input;
		this.statusText = statusText;
		this.extra = extra;
		this.group = group;
		this.fallback = fallback;
		this.flags = flags;
		this.callback = callback;
		this.button = null;
	}

	public ClickHandler(PlaylistApi host, ArrayList<JSONObject> primary, boolean[] flags, String[] extra, AppDialog group, AppDialog fallback, TextView statusText, Button button, Runnable callback) {
		kind = 5;
		this.host = host;
		this.primary = primary;
		this.flags = flags;
		this.extra = extra;
		this.group = group;
		this.fallback = fallback;
		this.statusText = statusText;
		this.button = button;
		this.callback = callback;
		this.input = null;
	}

	@Override
	public final void onClick(View ignored) {
		switch (kind) {
			case 0: {
				boolean[] starting = (boolean[]) primary;
				AppDialog dialog = (AppDialog) group;
				MainActivity activity = (MainActivity) host;
				EditText pathInput = (EditText) input;
				Button confirmButton = (Button) button;
				Button cancelButton = (Button) extra;
				AtomicBoolean cancelled = (AtomicBoolean) fallback;
				boolean[] started = (boolean[]) flags;
				Runnable downloadAction = (Runnable) callback;
				// starting blocks a second save while one is running. The click is also ignored
				// unless this dialog is active and on top of dialogStack, so a click on a covered
				// or closing dialog does nothing.
				if (starting[0])
					break;
				if (!dialog.isActive() || activity.dialogStack.top() != dialog)
					break;
				String path = pathInput.getText().toString();
				// The flag is set and the controls are disabled before the task is queued.
				// PathCheckCallback receives the same array and views so it can undo this when the
				// save ends.
				starting[0] = true;
				confirmButton.setEnabled(false);
				pathInput.setEnabled(false);
				cancelButton.setEnabled(false);
				TextView statusText = this.statusText;
				statusText.setText("正在保存路径，可以返回取消本次操作。");
				ActionCallback action = new ActionCallback(activity, path, 17);
				AppDialog owner;
				PathCheckCallback listener = new PathCheckCallback(starting, confirmButton, pathInput, cancelButton, started, owner = dialog, downloadAction, statusText);
				// The task runs on IoExecutor and carries the shared cancelled flag along with the
				// path action and the callback.
				DispatchTask2 task = new DispatchTask2(cancelled, action, owner, activity, listener, 2);
				IoExecutor.executor.execute(task);
				break;
			}
			case 1: {
				MainActivity app = (MainActivity) host;
				Spinner genderInput = (Spinner) primary;
				EditText nicknameInput = (EditText) input;
				EditText passwordInput = (EditText) flags;
				EditText confirmInput = (EditText) extra;
				TextView registerStatus = this.statusText;
				EditText phoneInput = (EditText) fallback;
				AppDialog registerDialog = (AppDialog) group;
				LinearLayout progress = (LinearLayout) callback;
				Button submitButton = (Button) button;
				String tag = MainActivity.TAG;
				if (genderInput.getSelectedItemPosition() <= 0) {
					app.showMessageDialog("注册用户", "请选择性别：男性、女性或保密。");
					break;
				}
				String nickname = ai.onnxruntime.a_2.f(nicknameInput);
				String password = passwordInput.getText().toString();
				String body;
				// For example, nickname "ab" with password "12345" fails on length, and matching
				// passwords that differ from the confirm field fail too.
				if (nickname.length() < 2 || password.length() < 6 || !password.equals(confirmInput.getText().toString()))
					body = "昵称至少2个字符，密码至少6位，两次密码必须一致。";
				else {
					try {
						// accountRequest can throw for the phone number. The exception message is
						// then shown, or the default phone hint if the message is null.
						JSONObject payload = MainActivity.ApiClient.accountRequest(0L, phoneInput.getText().toString(), false).put("nickname", nickname).put("password", password);
						int position = genderInput.getSelectedItemPosition();
						payload.put("gender", position > 0 && position < 4 ? MediaUtils.GENDER_KEYS[position] : "");
						app.submitUserAction(registerDialog, progress, registerStatus, "users/create", payload, new RegisterSuccessHandler(passwordInput, confirmInput, submitButton, phoneInput, nicknameInput), null, null);
						// Returns without touching the status text, because submitUserAction
						// reports the outcome through the dialog, progress view and status view it
						// is given.
						return;
					} catch (Exception e) {
						body = MainActivity.orDefault(e.getMessage(), "请输入正确的手机号。");
					}
				}
				TextSetter.setTextIfChanged(registerStatus, body);
				break;
			}
			case 2: {
				MainActivity docking = (MainActivity) host;
				JSONObject[] scope = (JSONObject[]) primary;
				JSONObject[] builtin = (JSONObject[]) flags;
				AppDialog previousDialog = (AppDialog) group;
				LinearLayout previousProgress = (LinearLayout) input;
				TextView previousStatus = this.statusText;
				JSONObject previousUser = (JSONObject) button;
				MainActivity.Account account = (MainActivity.Account) extra;
				Runnable reloadProgress = (Runnable) callback;
				Runnable showAccount = (Runnable) fallback;
				String tag = MainActivity.TAG;
				JSONObject selected = scope[0];
				// The binding is only applied once both a scope and a built-in entry have been
				// chosen; otherwise the click does nothing.
				if (selected != null && builtin[0] != null)
					docking.applyAccountBinding(previousDialog, previousProgress, previousStatus, previousUser, account, builtin[0], selected, reloadProgress, showAccount);
				break;
			}
			case 4: {
				MainActivity activity = (MainActivity) host;
				Spinner planSpinner = (Spinner) primary;
				EditText customDaysInput = (EditText) input;
				TextView messageView = this.statusText;
				JSONObject target = (JSONObject) extra;
				AppDialog dialog = (AppDialog) group;
				LinearLayout progressLayout = (LinearLayout) fallback;
				MainActivity.DialogStuff holder = (MainActivity.DialogStuff) flags;
				Runnable onDone = (Runnable) callback;
				int position = planSpinner.getSelectedItemPosition();
				// Positions outside 0 to 19, including -1 when nothing is selected, use the first
				// plan.
				MainActivity.VipDuration plan = MainActivity.vipDurations()[position >= 0 && position < 20 ? position : 0];
				String customText = customDaysInput.getText().toString();
				String customText2 = customText == null ? "" : customText.trim();
				// Any non-blank custom text overrides the spinner. The text is trimmed and parsed,
				// so " 30 " gives plan "自定义30天" with action extend and 30 days. Inputs such as
				// "0", "4000" or "abc" leave plan null and show the range message.
				if (customText2.length() != 0) {
					plan = null;
					try {
						int days = Integer.parseInt(customText2);
						if (days >= 1 && days <= 3650) {
							plan = new MainActivity.VipDuration("自定义" + days + "天", "extend", days);
						}
					} catch (Exception ignoredError) {
					}
				}
				if (plan == null) {
					TextSetter.setTextIfChanged(messageView, "自定义天数请输入1到3650之间的数字。");
					break;
				}
				try {
					// If building the request fails, the catch clears the dialog's busy state,
					// runs onDone and shows the error message, or a default text if the message is
					// null.
					String phone = target.optString("phone");
					JSONObject body = MainActivity.ApiClient.buildTargetRequest(target.optLong("id"), phone, true);
					body.put("action", plan.action);
					body.put("days", plan.days);
					activity.submitUserAction(dialog, progressLayout, messageView, "users/vip", body,
							new ActionHandler(activity, holder, target, dialog), onDone, target);
				} catch (Exception error) {
					MainActivity.setDialogBusy(dialog, progressLayout, false);
					onDone.run();
					TextSetter.setTextIfChanged(messageView, MainActivity.orDefault(error.getMessage(), "目标无效，请重新查询。"));
				}
				break;
			}
			case 5: {
				PlaylistApi api = (PlaylistApi) host;
				ArrayList<JSONObject> sources = (ArrayList<JSONObject>) primary;
				boolean[] selected = (boolean[]) flags;
				String[] labels = (String[]) extra;
				AppDialog dialog = (AppDialog) group;
				AppDialog parent = (AppDialog) fallback;
				TextView targetText = statusText;
				Button confirmButton = (Button) button;
				Runnable onDeleted = (Runnable) callback;
				JSONArray selectedIds = new JSONArray();
				StringBuilder selectedNames = new StringBuilder();
				// selected and labels are indexed in step with sources. Checked entries add their
				// id to the request and their label to a newline-separated list for the
				// confirmation text.
				for (int i = 0; i < sources.size(); i++) {
					if (selected[i]) {
						selectedIds.put(sources.get(i).optString("id"));
						selectedNames.append(labels[i]).append('\n');
					}
				}
				// With nothing checked, a toast is shown and the selection dialog stays open.
				if (selectedIds.length() == 0) {
					TextSetter.showMessage(api.context, "请先选择歌单");
					return;
				}
				// The selection dialog closes before the confirmation opens on top of the parent
				// dialog.
				dialog.dismiss();
				api.showDeleteDialog(parent, targetText, confirmButton, selectedIds,
						selectedNames.toString(), onDeleted);
				break;
			}
			default: {
				BooleanSupplier canPrepare = (BooleanSupplier) flags;
				boolean[] starting = (boolean[]) primary;
				Button prepareButton = (Button) button;
				Button actionButton = (Button) extra;
				ProgressBar pwProgress = (ProgressBar) group;
				OcrModelManager.CancelToken[] tokenHolder = (OcrModelManager.CancelToken[]) host;
				Activity targetActivity = (Activity) input;
				Handler uiHandler = (Handler) fallback;
				TextView v = statusText;
				Runnable progressCallback = (Runnable) callback;
				ExecutorService exec = BackgroundExecutor.executor;
				// Nothing starts if preparation is not allowed, a start is already running or the
				// prepare button is disabled.
				if (!canPrepare.getAsBoolean() || starting[0])
					break;
				if (!prepareButton.isEnabled())
					break;
				starting[0] = true;
				prepareButton.setEnabled(false);
				actionButton.setText("取消下载");
				pwProgress.setIndeterminate(false);
				// The new token is stored in the shared holder. The installer receives the same
				// holder, flag and views, so it can report progress, honour cancellation and
				// restore the buttons.
				OcrModelManager.CancelToken cancel = tokenHolder[0] = new OcrModelManager.CancelToken();
				SubtitleComponentInstaller installer = new SubtitleComponentInstaller(cancel, canPrepare, targetActivity, uiHandler, starting, tokenHolder, v, pwProgress, actionButton, prepareButton, progressCallback);
				BackgroundExecutor.executor.execute(installer);
				break;
			}
		}
	}
}
