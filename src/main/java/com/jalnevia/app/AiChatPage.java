/*
 * Drives an AI chat screen with two pages built in code: a conversation list and a chat page for
 * one conversation. Each page build increments requestSeq. Every load or send goes through
 * runGuarded, which wraps the work in StalePageCheckedRequest and the callback in
 * ConversationCallback2, then runs it on RequestRunner's thread-pool AsyncTask; isCurrent later
 * uses the generation and conversationId captured at that point to drop results that belong to a
 * page that has since been replaced. The busy flag allows one guarded request at a time, and
 * setBusy enables or disables every button registered in controls together. Messages to the two
 * paid seed models skip runGuarded and are queued in the PaidChatPendingController helper instead.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.DelayedTask;
import app.callback.CallbackDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AiChatPage {
    private static final String CONTINUOUS_KEY = "continuous";
    /**
     * Used both by the input's length filter and by sendMessage, which also has to check retried
     * text because that text never passes through the filter.
     */
    private static final int MESSAGE_TEXT_LIMIT = 4000;
    /**
     * Compared with the length of the whole data URL string, not with a byte count; loadImage's 2
     * MiB JPEG cap base64-encodes to about 2,796,203 characters plus the prefix, which stays under
     * this value.
     */
    private static final int REMOTE_IMAGE_TEXT_LIMIT = 2800000;
    /**
     * modelList appends this model and SEED_TURBO after the free model names, and modelLabel marks
     * both as paid.
     */
    private static final String SEED_PRO = "doubao-seed-2-1-pro-260628";
    private static final String SEED_TURBO = "doubao-seed-2-1-turbo-260628";

    /**
     * Runs on a background thread inside RequestRunner, and any exception it throws is captured
     * rather than propagated.
     */
    public interface RequestWork { JSONObject run() throws MainActivity.ApiException, IOException, NoSuchAlgorithmException, JSONException; }
    /**
     * Invoked on the main thread from onPostExecute; error is null when the work returned
     * normally, and value is null whenever an exception was caught.
     */
    public interface CompletionCallback { void onComplete(JSONObject value, Exception error); }
    /**
     * Marker type only; the constructor stores a RequestRunner here, and callers cast it back to
     * RequestRunner to reach execute.
     */
    public interface Requester {}
    public interface ResultCallback { void onResult(JSONObject result); }

    public final MainActivity.Account owner;
    public final MainActivity activity;
    public final Requester requester;
    /**
     * Handles the paid seed models; showConversation recreates its check box, status view, log
     * view and button on every build and adds them to the new page.
     */
    public final PaidChatPendingController helper;
    public final ArrayList<Conversation> conversations = new ArrayList<>();
    public final ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Assigned only by showConversation, so rebuildList does nothing until a chat page has been
     * built at least once.
     */
    public ArrayList<String> adapterItems;
    public MainActivity.PlaylistAdapter adapter;
    /**
     * rebuildList fills this list and displayedLines with the same strings, two per message, and
     * then copies them into adapterItems.
     */
    public final ArrayList<String> replyTexts = new ArrayList<>();
    public final ArrayList<String> displayedLines = new ArrayList<>();
    public ListView messageList;
    public EditText inputView;
    public CheckBox continuousCheckBox;
    public TextView statusView;
    public Button imageButton;
    public Button sendButton;
    public Button retryButton;
    public Button refreshButton;
    /**
     * Cleared by showConversation unless a draft is being restored; sendMessage refuses to send
     * while it is false.
     */
    public boolean canSend;
    /**
     * Set by showPendingState and cleared by showConversation; sendMessage refuses to send while
     * it is true.
     */
    public boolean streaming;
    /**
     * Both page builders reset this flag so that their own initial runLoad is not rejected by a
     * request that was still running on the previous page.
     */
    public boolean busy;
    /**
     * Replaced per conversation by the value saved under helper.pendingKey + "_model_" + id.
     */
    public String model = ModelConfig.modelNames[0];
    public long conversationId;
    public long revision;
    /**
     * Generation counter: each page build increments it, and isCurrent compares it with the value
     * captured when a request or image pick started.
     */
    public long requestSeq;
    /**
     * Holds the data URL produced by loadImage; an empty string means no image is attached.
     */
    public String imageData = "";
    /**
     * Together with the next three fields, a snapshot of the last new send; a retry resends
     * exactly these values, and pendingRevision -1 means there is no snapshot.
     */
    public String pendingText = "";
    public String pendingImageData = "";
    public String pendingModel = "";
    public long pendingRevision = -1L;
    public long lastRevision;
    public long listCursor;
    public long imageConversationId;
    /**
     * loadImage accepts a picked image only when this equals the current requestSeq, and resets it
     * to -1 on every call, whether the image is accepted or not.
     */
    public long pendingImageConversationId = -1L;
    public long imageRevisionHint;
    /**
     * A UUID that is reused while the text, image and model stay the same, so a retry or an
     * identical resend carries the same request id.
     */
    public String pendingRequestId = "";
    /**
     * Kept in step with the input by a TextWatcher so that a rebuild of the same conversation can
     * restore it; cleared when the conversation id changes.
     */
    public String draftText = "";
    /**
     * Every button made by createButton is added here, so each page builder clears the list before
     * creating its own buttons.
     */
    public final ArrayList<View> controls = new ArrayList<>();

    public static final class Conversation {
        public final long id; public final String title; public final boolean continuous; public final long updatedAt;

        public Conversation(long id, long updatedAt, String title, boolean continuous) {
            this.id = id; this.title = title; this.continuous = continuous; this.updatedAt = updatedAt;
        }

        public static Conversation fromJson(JSONObject value) {
            // A null object yields id 0, which the list and chat code treat as "no conversation".
            if (value == null) return new Conversation(0, 0, "新会话", true);
            return new Conversation(value.optLong("id"), value.optLong("updatedAt"),
                    value.optString("title", "新会话"), value.optBoolean("continuous", true));
        }
    }

    public static final class ChatMessage {
        public final long id; public final String requestId; public final String question; public final String reply;
        /**
         * rebuildList interprets status: "pending" shows a placeholder text, "failed" shows
         * errorMessage, and any other value shows reply.
         */
        public final String status; public final String errorMessage; public final boolean hasImage;

        public ChatMessage(long id, String requestId, String question, String reply,
                String status, String errorMessage, boolean hasImage) {
            this.id = id; this.requestId = requestId; this.question = question; this.reply = reply;
            this.status = status; this.errorMessage = errorMessage; this.hasImage = hasImage;
        }

        public static ChatMessage fromJson(JSONObject value) {
            // A null object gives id 0, and parseMessages drops every message whose id is not
            // positive.
            if (value == null) return new ChatMessage(0, "", "", "", "", "", false);
            return new ChatMessage(value.optLong("id"), value.optString("requestId"),
                    value.optString("question"), value.optString("reply"), value.optString("status"),
                    value.optString("errorMessage"), value.optBoolean("hasImage"));
        }
    }

    /**
     * Starts a separate AsyncTask on the thread-pool executor for each call, so requests can
     * overlap; the busy flag is the only thing that serializes them.
     */
    public static final class RequestRunner implements Requester {
        public final void execute(final RequestWork work, final CompletionCallback callback) {
            new AsyncTask<Void, Void, JSONObject>() {
                // Written in doInBackground and read in onPostExecute; AsyncTask makes the
                // background write visible on the main thread.
                private Exception error;
                protected JSONObject doInBackground(Void[] ignored) {
                    try { return work.run(); }
                    catch (Exception exception) { error = exception; return null; }
                }
                protected void onPostExecute(JSONObject value) { callback.onComplete(value, error); }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public AiChatPage(MainActivity activity, MainActivity.Account owner) {
        this.activity = activity; this.owner = owner;
        requester = new RequestRunner();
        // The helper receives this page and the runner, so requester must be assigned before this
        // line.
        helper = new PaidChatPendingController(activity, owner, this, (RequestRunner) requester);
    }

    public static String[] modelList() {
        // copyOf truncates or pads to five entries and the last two slots are then overwritten, so
        // only the first three entries of modelNames survive; with names a, b, c the result is [a,
        // b, c, SEED_PRO, SEED_TURBO].
        String[] list = Arrays.copyOf(ModelConfig.modelNames, 5);
        list[list.length - 2] = SEED_PRO;
        list[list.length - 1] = SEED_TURBO;
        return list;
    }

    public final TextView createTextView(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        // Not focusable and not added to controls, so setBusy never disables text labels.
        view.setFocusable(false);
        activity.applyTextTheme(view);
        return view;
    }

    public final Button createButton(String text) {
        Button button = new Button(activity);
        button.setText(text);
        activity.applyButtonTheme(button);
        // Registering the button here is what lets setBusy and showPendingState enable or disable
        // it.
        controls.add(button);
        return button;
    }

    public final LinearLayout createSection(String title) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(8));
        TextView heading = createTextView(title);
        heading.setTextSize(24);
        heading.setGravity(Gravity.CENTER);
        activity.applyTextTheme(heading);
        section.addView(heading);
        return section;
    }

    public static void addRow(LinearLayout row, View... actions) {
        // A width of 0 with weight 1 gives every action an equal share of the row.
        for (View action : actions)
            row.addView(action, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public final void showConversationList(final long anchorId, long selectAfter,
            final boolean backgroundRefresh) {
        busy = false;
        // An id of 0 marks the list page; isCurrent(generation, 0) checks for it, and the
        // conversation menu requires it.
        conversationId = 0;
        // Incrementing the counter invalidates every chat-page request still in flight; their
        // callbacks fail isCurrent.
        final long generation = ++requestSeq;
        LinearLayout root = createSection("AI聊天会话");
        // Must run before createButton so that buttons from the previous page stop being toggled
        // by setBusy.
        controls.clear();
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        final Button create = createButton("新建会话");
        final Button loadOlder = createButton("更早会话");
        Button refresh = createButton("刷新会话");
        addRow(actions, create, loadOlder);
        root.addView(actions);
        root.addView(refresh, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageList = new ListView(activity);
        messageList.setContentDescription("AI聊天会话列表");
        activity.styleView(messageList);
        final ArrayList<String> items = new ArrayList<>();
        MainActivity.PlaylistAdapter listAdapter = activity.new PlaylistAdapter(activity, items, false);
        messageList.setAdapter(listAdapter);
        root.addView(messageList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        statusView = createTextView("");
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(statusView);
        root.addView(statusView);
        // The page is shown before runLoad, whose isCurrent check also consults
        // activity.isChatPageActive.
        activity.showPage(root, true, false);
        // Holds items and listAdapter and is passed to MultiCallback, which receives the loader's
        // result.
        final MultiModeTask paint = new MultiModeTask(this, items, listAdapter, generation,
                selectAfter, create);
        create.setOnClickListener(new CreateSessionClickListener(this, generation, create));
        loadOlder.setOnClickListener(new PlaybackClickListener(this, 0));
        refresh.setOnClickListener(new ClickActionListener2(this, 0));
        messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        messageList.setOnItemClickListener(new ItemClickDispatcher(0, this));
        messageList.setOnItemLongClickListener(
                new ItemLongClickListener4(this, generation, create));
        messageList.setOnKeyListener(
                new KeyTriggerListener(this, generation, create));
        // The conversation id passed here is 0, to match the list page; anchorId is given to the
        // loader and backgroundRefresh to the callback.
        runLoad("正在读取会话", new ConversationLoader(this, anchorId, 0), new MultiCallback(this, backgroundRefresh, loadOlder, paint), generation, 0L);
    }

    /**
     * Rebuilds the chat rows from messages: each message gives a question row, with an image
     * marker when hasImage is set, followed by an answer row chosen by status. Three messages give
     * six rows, and an empty list gives a single greeting row. The rows are then copied into the
     * adapter's list and the adapter is notified.
     */
    public final void rebuildList() {
        if (adapterItems == null || adapter == null) return;
        adapterItems.clear(); replyTexts.clear(); displayedLines.clear();
        for (ChatMessage message : messages) {
            String q = "我" + (message.hasImage ? "（有图片）" : "") + "：" + message.question;
            replyTexts.add(q); displayedLines.add(q);
            String a = "pending".equals(message.status) ? "正在处理，可稍后刷新会话。"
                    : ("failed".equals(message.status) ? message.errorMessage : message.reply);
            replyTexts.add(a); displayedLines.add(a);
        }
        if (replyTexts.isEmpty()) {
            replyTexts.add("你好，请问有什么需要帮助？");
            displayedLines.add("你好，请问有什么需要帮助？");
        }
        adapterItems.addAll(replyTexts);
        adapter.notifyDataSetChanged();
    }

    /**
     * Locks the page like setBusy, but sets streaming instead of busy. Because refreshButton is in
     * controls, the loop first disables it and the lines after it re-enable it and make it
     * visible, so this order matters.
     */
    public final void showPendingState(String text, boolean focusRefresh) {
        streaming = true; setStatus(text);
        for (View control : controls) control.setEnabled(false);
        if (inputView != null) inputView.setEnabled(false);
        if (continuousCheckBox != null) continuousCheckBox.setEnabled(false);
        if (refreshButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(true);
            if (focusRefresh) postUpdate(refreshButton);
        }
    }

    /**
     * Builds the chat page for conversation id. When the id changes, the draft, image, send
     * snapshot and revision are reset, and the saved model is restored; a saved value that is not
     * in modelList falls back to the first free name. Rebuilding the same id keeps the draft and
     * image. It ends with a guarded load whose callback receives the revision captured before the
     * load.
     */
    public final void showConversation(final long id, long selectAfter, boolean restoreDraft) {
    busy = false;
    if (conversationId != id) {
        draftText = "";
        imageData = "";
        resetReplyState();
        revision = 0;
        String saved = helper.prefs.getString(helper.pendingKey + "_model_" + id, "");
        model = Arrays.asList(modelList()).contains(saved) ? saved : ModelConfig.modelNames[0];
    }
    conversationId = id;
    // When no draft is restored, sending stays blocked until canSend is set to true elsewhere.
    if (!restoreDraft) canSend = false;
    streaming = false;
    final long currentRevision = revision;
    final long generation = ++requestSeq;
    LinearLayout root = createSection("AI聊天");
    controls.clear();
    continuousCheckBox = new CheckBox(activity);
    continuousCheckBox.setText("连续对话");
    continuousCheckBox.setContentDescription("连续对话");
    activity.styleView(continuousCheckBox);
    root.addView(continuousCheckBox);
    final Button modelButton = createButton("模型：" + modelLabel());
    modelButton.setContentDescription("模型：" + modelLabel());
    activity.bindSelection(modelButton, new ModelPickerCallback(activity, this, modelButton));
    modelButton.setOnClickListener(new DialogClickListener3(this, modelButton, 0));
    root.addView(modelButton);
    // The helper's views are created again for every chat page and attached to the new root.
    helper.checkBox = new CheckBox(helper.activity);
    helper.checkBox.setText("深度思考（付费模型，默认关闭）");
    helper.activity.styleView(helper.checkBox);
    root.addView(helper.checkBox);
    helper.checkBox.setOnCheckedChangeListener(new CheckChangeListener(helper));
    helper.statusView = new TextView(helper.activity);
    helper.statusView.setText("");
    helper.activity.applyTextTheme(helper.statusView);
    root.addView(helper.statusView);
    helper.walletButton = helper.addButton(root, "停止回复");
    helper.walletButton.setVisibility(View.GONE);
    helper.logView = new TextView(helper.activity);
    helper.logView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
    AccessibilityHelper.watchTextChanges(helper.logView);
    helper.activity.applyTextTheme(helper.logView);
    root.addView(helper.logView);
    TextSetter.setTextIfChanged(helper.logView, "");
    helper.walletButton.setOnClickListener(new ViewClickAction(5, helper));
    helper.addSourcesButton(root);
    // Called only after every view the helper needs has been created.
    helper.scheduleRecovery();
    LinearLayout attachments = new LinearLayout(activity);
    attachments.setOrientation(LinearLayout.HORIZONTAL);
    imageButton = createButton("添加图片");
    final Button clear = createButton("清空会话");
    final Button loadEarlier = createButton("更早消息");
    retryButton = createButton("重试");
    refreshButton = createButton("刷新会话");
    // Retry and refresh start hidden; showPendingState makes refresh visible.
    retryButton.setVisibility(View.GONE);
    refreshButton.setVisibility(View.GONE);
    addRow(attachments, imageButton, clear);
    root.addView(attachments);

    LinearLayout paginationButtons = new LinearLayout(activity);
    paginationButtons.setOrientation(LinearLayout.HORIZONTAL);
    addRow(paginationButtons, loadEarlier, retryButton, refreshButton);
    root.addView(paginationButtons);

    messageList = new ListView(activity);
    messageList.setContentDescription("AI聊天消息列表");
    activity.styleView(messageList);
    adapterItems = new ArrayList<>();
    adapter = activity.new PlaylistAdapter(activity, adapterItems, false);
    messageList.setAdapter(adapter);
    root.addView(messageList, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    messageList.setOnItemClickListener(new ItemClickListener3(0, this));

    View spacer = createTextView("消息内容");
    inputView = new EditText(activity);
    inputView.setId(View.generateViewId());
    // setLabelFor needs a real id, which is why the id is generated on the line before.
    spacer.setLabelFor(inputView.getId());
    inputView.setHint("请输入消息内容");
    inputView.setContentDescription("消息内容");
    inputView.setSingleLine(false);
    inputView.setMaxLines(3);
    inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    inputView.setImeOptions(EditorInfo.IME_ACTION_SEND);
    // Typed or pasted text is cut off at the limit, so only retried text can still fail
    // sendMessage's length check.
    inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MESSAGE_TEXT_LIMIT) });
    activity.styleView(inputView);
    inputView.setMinHeight(activity.dp(48));
    // The draft is restored before the watcher is attached, so this setText does not trigger
    // onTextChanged.
    inputView.setText(draftText);
    inputView.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            draftText = sequence.toString();
        }
        @Override
        public void afterTextChanged(Editable editable) {}
    });
    root.addView(spacer);

    // 输入框和发送按钮并排
    LinearLayout inputRow = new LinearLayout(activity);
    inputRow.setOrientation(LinearLayout.HORIZONTAL);
    inputRow.addView(inputView, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    sendButton = createButton("发送");
    inputRow.addView(sendButton);
    root.addView(inputRow);

    statusView = createTextView("");
    statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
    AccessibilityHelper.watchTextChanges(statusView);
    root.addView(statusView);
    activity.showPage(root, true, false);

    continuousCheckBox.setOnClickListener(new ClickActionListener2(this, 1));
    imageButton.setOnClickListener(new AttachClickListener(this, 0));
    clear.setOnClickListener(new DialogClickListener3(this, clear, 1));
    loadEarlier.setOnClickListener(new ClickActionListener2(this, 2));
    refreshButton.setOnClickListener(new AttachClickListener(this, 1));
    retryButton.setOnClickListener(new PlaybackClickListener(this, 1));
    sendButton.setOnClickListener(new ClickActionListener2(this, 3));
    inputView.setOnEditorActionListener(new SearchEditorActionListener2(this));
    // The conversation id is passed, so if the user leaves the conversation before the load
    // finishes, its result is dropped.
    runLoad("正在读取会话", new RequestJob(this, id, selectAfter),
            new ChatPageCallback(this, currentRevision, restoreDraft,
                    loadEarlier, generation, id), generation, id);
}

    public final void runLoad(String loadingText, RequestWork work,
            ResultCallback callback, long sessionGeneration, long conversationId) {
        // Same as runGuarded, but the draft is never cleared on completion.
        runGuarded(loadingText, work, callback, sessionGeneration, conversationId, false);
    }

    /**
     * Silently ignores the request if another one is running or the page is stale. Otherwise it
     * locks the page, wraps the work so that it can check generation and conversation before
     * running, and wraps the callback so that it can do the same on completion. clearDraftOnSend
     * is true only when called from sendMessage.
     */
    public final void runGuarded(String loadingText, RequestWork work, ResultCallback callback,
            long sessionGeneration, long conversationId, boolean clearDraftOnSend) {
        if (busy || !isCurrent(sessionGeneration, conversationId)) return;
        setBusy(loadingText, true);
        RequestWork verifiedWork = new StalePageCheckedRequest(this, sessionGeneration,
                conversationId, work);
        CompletionCallback completion;
        completion = new ConversationCallback2(this, sessionGeneration, conversationId,
                callback, clearDraftOnSend);
        ((RequestRunner) requester).execute(verifiedWork, completion);
    }

    /**
     * Sends either the input or, on retry, the saved snapshot. The first failing check becomes the
     * status message. Seed models are handed to the helper's queue; any other model goes through
     * runGuarded with a request id that stays stable across identical resends.
     */
    public final void sendMessage(boolean retry) {
    if (busy || !canSend || streaming || conversationId <= 0) return;
    String text = retry ? pendingText : a_2.f(inputView);
    String sendImage = retry ? pendingImageData : imageData;
    String sendModel = retry ? pendingModel : model;
    // An image with no text gets a default prompt, so the empty-text error appears only when both
    // the text and the image are empty.
    if (text.isEmpty() && !sendImage.isEmpty()) text = "请描述这张图片。";
    boolean canContinue = continuousCheckBox != null && continuousCheckBox.isChecked();
    String[] models = ModelConfig.modelNames;
    // The seed models are not in modelNames, so their index is -1; they pass the next check
    // through isSeedModel instead.
    int modelIndex = Arrays.asList(models).indexOf(sendModel);
    String error;
    if (modelIndex < 0 && !PaidChatPendingController.isSeedModel(sendModel)) error = "请选择模型。";
    else if (text.isEmpty()) error = "请输入消息内容。";
    else if (text.length() > MESSAGE_TEXT_LIMIT) error = "每条消息最多4000字。";
    // 只有前几个免费模型中的视觉模型接受图片
    else if (!PaidChatPendingController.isSeedModel(sendModel) && modelIndex >= 0 && modelIndex < 3
            && ("glm-4.6v-flash".equals(models[modelIndex]) || "glm-4v-flash".equals(models[modelIndex]))
            || sendImage.isEmpty()) {
        if (sendImage.length() > REMOTE_IMAGE_TEXT_LIMIT)
            error = "图片过大，请重新选择。";
        else if ("glm-4v-flash".equals(sendModel) && sendImage.isEmpty() && !canContinue)
            error = "连续对话已关闭，请先添加图片。";
        else
            error = null;
    } else error = "这个模型仅支持文字，请先移除图片。";
    // The error is shown as status text and focus is posted back to the input; nothing is sent.
    if (error != null) {
        setStatus(error);
        postUpdate(inputView);
        return;
    }
    // The conversation id is taken as a snapshot before queueing. The queued entry takes the
    // thinking flag from the helper's check box and always asks for search. Removing queueRunnable
    // before processQueue stops a scheduled run from competing with the immediate one. This path
    // neither changes the pending snapshot nor sets busy.
    if (PaidChatPendingController.isSeedModel(sendModel)) {
        long conversationIdSnap = conversationId;
        if (helper.isActive() && !helper.pendingKey.isEmpty()) {
            helper.pendingQueue.add(PaidChatPendingController.json(
                "model", sendModel, "text", text,
                "conversationId", conversationIdSnap,
                "thinking", helper.checkBox.isChecked(),
                "search", Boolean.TRUE));
            helper.conversation.clearSentDraft(conversationIdSnap, text);
            helper.handler.removeCallbacks(helper.queueRunnable);
            helper.processQueue();
        } else {
            TextSetter.setTextIfChanged(helper.logView, "无法识别当前账号，请重新登录后再发送。");
        }
        return;
    }
    // For a new send, the request id and snapshot are kept when the text, image and model all
    // equal the last snapshot. Any difference creates a fresh UUID and records the current
    // revision. A retry never reaches this block.
    if (!retry) {
        if (pendingRequestId == null || pendingRequestId.isEmpty()
                || !text.equals(pendingText) || !sendImage.equals(pendingImageData)
                || !sendModel.equals(pendingModel)) {
            pendingRequestId = UUID.randomUUID().toString();
            pendingText = text; pendingImageData = sendImage; pendingModel = sendModel;
            pendingRevision = revision;
        }
    }
    // These values are copied into locals so that the background call uses what was current when
    // Send was pressed.
    long conversation = conversationId;
    long sessionGeneration = requestSeq;
    long seedRevision = pendingRevision;
    String requestId = pendingRequestId;
    String payload = text; 
    String base64Image = sendImage;
    MainActivity.ReaderHost reader = new MainActivity.ReaderHost();
    // The draft is cleared before the request starts, which is safe because the busy check at the
    // top already passed.
    clearSentDraft(conversation, text);
    runGuarded("正在回复", new SendMessageCall(this, conversation, requestId, seedRevision, sendModel, payload, base64Image, reader),
            new CallbackDispatcher(10, this), sessionGeneration, conversation, true);
}

    public final boolean isActiveConversation(long id) {
        return conversationId == id && activity.isChatPageActive(this, owner);
    }

    /**
     * A result counts only if no page was built since it started and its conversation is still the
     * active one; the list page uses id 0.
     */
    public final boolean isCurrent(long sessionGeneration, long id) {
        return requestSeq == sessionGeneration && isActiveConversation(id);
    }

    /**
     * The status text is set in both directions, so clearing busy also replaces any loading text.
     * Hidden buttons are enabled too, and simply stay invisible.
     */
    public final void setBusy(String message, boolean value) {
        busy = value; setStatus(message);
        for (View control : controls) control.setEnabled(!value);
        if (inputView != null) inputView.setEnabled(!value);
        if (continuousCheckBox != null)
            continuousCheckBox.setEnabled(!value);
    }

    /**
     * Clears the input only if its trimmed text still equals what was sent, so anything typed
     * after pressing Send is kept. Does nothing if the user has left the conversation.
     */
    public final void clearSentDraft(long sentConversationId, String sentText) {
    if (!isActiveConversation(sentConversationId)) return;
    if (inputView != null && inputView.getText().toString().trim().equals(sentText))
        inputView.setText("");
    activity.playSound(2131230722);
}

    public final void setStatus(String message) {
        if (statusView != null) statusView.setText(message == null ? "" : message);
    }

    /**
     * Null views are ignored; otherwise a DelayedTask is queued on the view's message queue
     * instead of running at once.
     */
    public static void postUpdate(final View view) {
        if (view == null) return;
        view.post(new DelayedTask(12, view));
    }

    /**
     * Null array entries become id-0 messages and are dropped along with non-positive ids; for
     * example, [{"id":5}, null, {"id":0}] yields one message.
     */
    public static ArrayList<ChatMessage> parseMessages(JSONArray values) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        if (values == null) return result;
        for (int i = 0; i < values.length(); i++) {
            ChatMessage m = ChatMessage.fromJson(values.optJSONObject(i));
            if (m.id > 0) result.add(m);
        }
        return result;
    }

    /**
     * A missing "revision" keeps the current value, while a missing continuous flag checks the
     * box.
     */
    public final void applySettings(JSONObject body) {
        if (body == null) return;
        revision = body.optLong("revision", revision);
        if (continuousCheckBox != null) continuousCheckBox.setChecked(body.optBoolean(CONTINUOUS_KEY, true));
    }

    /**
     * Names outside modelList are ignored. commit writes synchronously; if it returns false, the
     * model is still changed in memory and only a warning is shown.
     */
    public final void saveModel(String selected) {
        if (!Arrays.asList(modelList()).contains(selected)) return;
        model = selected;
        if (conversationId > 0 && !helper.pendingKey.isEmpty()
                && !helper.prefs.edit().putString(helper.pendingKey + "_model_" + conversationId, selected).commit())
            setStatus("无法保存模型选择，下次打开可能恢复默认模型。");
    }

    public final String modelLabel() {
        if (model.equals(SEED_PRO)) return "豆包 Pro（收费）";
        if (model.equals(SEED_TURBO)) return "豆包 Turbo（收费）";
        return model;
    }

    /**
     * Reads the picked image off the main thread. The pick is accepted only if it started in this
     * generation and for this conversation; otherwise the pick state is cleared and focus returns
     * to the image button. The result is stored only if the page is still current.
     */
    public final void loadImage(final Uri uri) {
        if (pendingImageConversationId != requestSeq
                || imageConversationId != conversationId || uri == null
                || conversationId <= 0 || busy) {
            pendingImageConversationId = -1;
            postUpdate(imageButton);
            return;
        }
        final long sessionGeneration = requestSeq;
        pendingImageConversationId = -1;
        setBusy("正在读取图片", true);
        new AsyncTask<Void, Void, String>() {
            @Override protected String doInBackground(Void[] ignored) {
                Bitmap bitmap = null;
                try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                    if (stream == null) return null;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    int count;
                    while ((count = stream.read(data)) != -1) {
                        // Reading stops once 10 MiB would be exceeded, and the caller then shows
                        // the failure message.
                        if (buffer.size() + count > 10 * 1024 * 1024) return null;
                        buffer.write(data, 0, count);
                    }
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    byte[] input = buffer.toByteArray();
                    // This decode reads only the bounds; data that is not an image leaves the
                    // width or height non-positive and is rejected.
                    BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
                    bounds.inSampleSize = 1;
                    // The sample size doubles until the longer side divided by it is at most 1280;
                    // for 4000x3000 this goes 1, 2, 4, giving 1000x750.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1280)
                        bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                    if (bitmap == null) return null;
                    // The buffer is reused for the JPEG output at quality 85, and output larger
                    // than 2 MiB is rejected rather than sent.
                    buffer.reset();
                    return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, buffer)
                            && buffer.size() <= 2 * 1024 * 1024
                            ? "data:image/jpeg;base64," + Base64.encodeToString(
                                    buffer.toByteArray(), Base64.NO_WRAP) : null;
                } catch (Exception | OutOfMemoryError error) {
                    return null;
                } finally { if (bitmap != null) bitmap.recycle(); }
            }
            @Override protected void onPostExecute(String dataUrl) {
                // The decoded image is discarded if the page or conversation changed while
                // decoding.
                if (!isCurrent(sessionGeneration, conversationId)) return;
                imageData = dataUrl == null ? "" : dataUrl;
                if (imageButton != null)
                    imageButton.setText(imageData.isEmpty() ? "添加图片" : "移除图片");
                // Unlocks the page in both cases, with a status that tells success from failure.
                setBusy(dataUrl == null
                        ? "图片读取失败，请选择10MB以内的有效图片。" : "已添加图片", false);
                postUpdate(imageButton);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Clears the send snapshot so that the next send gets a new request id.
     */
    public final void resetReplyState() {
        pendingRequestId = "";
        pendingText = "";
        pendingImageData = "";
        pendingModel = "";
        pendingRevision = -1;
    }

    /**
     * Works only on the list page. fallbackId is the next conversation, or the previous one if the
     * selected row is last, or 0 if it is the only one; with three rows and position 2 selected,
     * it is the id at position 1.
     */
    public final void showConversationMenu(final int position, final long sessionGeneration,
            final Button openButton) {
        if (busy || !isCurrent(sessionGeneration, 0) || position < 0
                || position >= conversations.size()) return;
        final Conversation selected = conversations.get(position);
        final long fallbackId = position + 1 < conversations.size()
                ? conversations.get(position + 1).id
                : position > 0 ? conversations.get(position - 1).id : 0;
        // Marks the chosen row as checked in single-choice mode while the menu is open.
        messageList.setItemChecked(position, true);
        final ListFocusTask close = new ListFocusTask(this, sessionGeneration, messageList, selected.id, openButton);
        final DeleteSessionDialogListener choices = new DeleteSessionDialogListener(this, sessionGeneration, selected, fallbackId, close);
        activity.dialogBuilder(messageList).setTitle(selected.title)
                .setItems(new String[] { "打开会话", "重命名会话", "删除会话" }, (dialog, which) -> {
                    // 打开 and 删除 stay with the menu's own listener (any row but 0 is its delete).
                    if (which != 1) { choices.onClick(dialog, which); return; }
                    // The state is checked again because the page may have changed while the
                    // dialog was open. The dismiss listener is removed before dismissing so that
                    // DismissAction does not run close; close is passed to the rename flow
                    // instead.
                    if (busy || !isCurrent(sessionGeneration, 0L)) return;
                    ((android.app.AlertDialog) dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    activity.showConversationRename(this, selected, close);
                })
                .setNegativeButton("取消", null).setOnDismissListener(new DismissAction(0, close)).show();
    }

    /**
     * Fetches the auth token for this page's account on the calling thread; the declared checked
     * exceptions are passed to the caller.
     */
    public final String loadToken() throws MainActivity.ApiException, IOException, JSONException {
        return activity.getAuthToken(owner);
    }
}
