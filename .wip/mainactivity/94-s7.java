import android.widget.CheckBox;
import android.content.Intent;
import android.widget.ListView;

    // ---- S7: AI 音频 (J29): the AI audio generation page of AudioTaskController. The main menu's
    // AI 音频 entry (openSectionPage "aiaudio") opens it; the controller holds the page's state and
    // does its work (submit, status polling, records, play, delete, regenerate, 补款领取), this
    // builds its views and hands it the reference audio the picker returns (request 7304).

    /** Screen number of the AI audio page (currentScreen while it is shown). */
    public static final int AI_AUDIO_SCREEN = 29;

    /**
     * Builds the AI audio page for the signed-in account and makes its controller the current
     * panel (its answers act only while it is), then reads the records and the request still
     * awaiting confirmation. The controller's field names are the first commit's: the prompt is
     * speedInput/speedValue, the speaker (音色ID) volumeInput/volumeValue, and the speech rate,
     * volume and pitch pitchInput, tuneInput and gainInput (ClickActionListener3 reads them so).
     */
    public void showAiAudioPage() {
        AudioTaskController page = new AudioTaskController(this, currentAccount());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView heading = page.createLabel("AI音频生成");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setAccessibilityHeading(true);
        root.addView(heading);
        page.statusView = page.createLabel("");
        // The controller's messages are read out as they change (TextSetter only sets new text).
        page.statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(page.statusView);

        // The form scrolls on its own, so the record list below keeps its share of the screen.
        ScrollView formScroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        formScroll.addView(form);
        page.speedInput = page.addLabeledInput(form, "提示词（1到3000字）", page.speedValue, false);
        page.volumeInput = page.addLabeledInput(form, "音色ID（可不填）", page.volumeValue, false);
        page.pitchInput = page.addLabeledInput(form, "语速（-50到100）", page.pitchValue, true);
        page.tuneInput = page.addLabeledInput(form, "音量（-50到100）", page.toneValue, true);
        page.gainInput = page.addLabeledInput(form, "音调（-12到12）", page.gainValue, true);
        page.checkBox = new CheckBox(this);
        page.checkBox.setText("添加AI生成水印");
        page.checkBox.setChecked(page.checkboxState);
        styleView(page.checkBox);
        form.addView(page.checkBox);
        page.managedViews.add(page.checkBox);
        page.hintView = page.createLabel("");
        form.addView(page.hintView);
        page.updateReferenceHint();
        page.addButton(form, "添加参考音频", new PickerClickListener(page, 0));
        page.addButton(form, "移除最后一条参考音频", new AudioClickListener(page, 0));
        page.submitButton = page.addButton(form, "提交生成", new ClickActionListener3(page, 0));
        page.addButton(form, "查询结果", new PickerClickListener(page, 1));
        page.addButton(form, "更早记录", new PickerClickListener(page, 2));
        page.actionButton = page.addButton(form, "补款领取", new ClickActionListener3(page, 1));
        page.playButton = page.addButton(form, "继续播放", new AudioClickListener(page, 1));
        root.addView(formScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        ListView records = new ListView(this);
        records.setContentDescription("生成记录");
        page.historyList = records;
        page.historyAdapter = new ListRowAdapter(this, this, page.historyItems, false);
        records.setAdapter(page.historyAdapter);
        records.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A tap plays the record; a long press or the menu key offers 下载/删除/重新生成.
        records.setOnItemClickListener(new ItemClickListener3(1, page));
        records.setOnItemLongClickListener(new ItemLongClickHandler(1, page));
        records.setOnKeyListener(new KeyHandler(1, page));
        styleView(records);
        root.addView(records, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // 返回 is not one of the controller's views, so it stays usable while a request runs.
        Button back = new Button(this);
        back.setText("返回");
        applyButtonTheme(back);
        back.setOnClickListener(v -> leaveAiAudioPage(page));
        root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentList = null;
        enterSection(AI_AUDIO_SCREEN, page);
        showPage(root, true, false);
        page.active = true;
        page.setBusy(false);
        TextSetter.setTextIfChanged(page.statusView, "正在读取生成记录。");
        page.fetchPending(false);
    }

    /**
     * Leaves the AI audio page for the main menu: the controller's session ends first (its poll
     * and playback stop, late answers are dropped), the form values stay in the controller.
     */
    public void leaveAiAudioPage(AudioTaskController page) {
        // leaveCurrentScreen ends the current panel's session; a page no longer current ends here.
        if (currentPanel != page) page.resetSession();
        leaveCurrentScreen();
        returnToMainMenu();
    }

    /**
     * The reference audio picker of the AI audio page (request 7304, PickerClickListener mode 0):
     * the chosen file is read (at most 10MB, FlowCallback) and added to the page's references
     * (AudioAddListener kind 0), which the next submission sends; the server checks its format
     * and length. A cancelled pick, or a page left meanwhile, adds nothing.
     */
    public boolean handleAudioReferenceResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7304) return false;
        if (!(currentPanel instanceof AudioTaskController)) return true;
        AudioTaskController page = (AudioTaskController) currentPanel;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            TextSetter.setTextIfChanged(page.statusView, "未选择参考音频。");
            return true;
        }
        if (page.referenceNames.size() >= 3) {
            TextSetter.setTextIfChanged(page.statusView, "参考音频最多3条。");
            return true;
        }
        page.submitTask(new app.callbacks.FlowCallback(page, data.getData(), 7)::call, new AudioAddListener(page, 0), null);
        return true;
    }
