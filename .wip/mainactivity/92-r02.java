    // ---- Section 92-r02: members the R02 cycle files call ----

    /**
     * Opens a QQ chat with a support number (5 to 12 digits, no leading zero; anything else does
     * nothing, like the group branch of the contact list). Where no app can open the chat, the
     * number is copied so the user can look it up in QQ.
     */
    public void openContact(String number) {
        String uin = number == null ? "" : number.trim();
        if (!uin.matches("[1-9][0-9]{4,11}")) return;
        if (openLink("mqqwpa://im/chat?chat_type=wpa&version=1&uin=" + uin)) return;
        copyContact("客服QQ号码", uin, "无法打开QQ，客服QQ号码：" + uin + "，已复制到剪贴板。");
    }

    /** The 直链工具 page whose file picker (request 7307) is open; null when none is. */
    public CloudFilesActivityController pendingFilePicker;

    /**
     * The result of the file picker the 直链工具 upload button opened (request 7307): the picked
     * file is uploaded by the page that opened the picker, with its cancel button shown since an
     * upload can take long (MultiCallback kind 10 checks the size against the space left). The
     * page refuses the task itself if it is busy or gone. Returns whether the result was this
     * request's; the activity's onActivityResult passes results here.
     */
    public boolean handleFilePickerResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode != 7307) return false;
        CloudFilesActivityController controller = pendingFilePicker;
        pendingFilePicker = null;
        if (controller == null || resultCode != RESULT_OK || data == null || data.getData() == null) return true;
        controller.runTask(new app.callbacks.MultiCallback(controller, data.getData(), 10), true);
        return true;
    }

    /** The support contacts and the agreement as the server configured them; made on first use. */
    public CustomerSupport customerSupport;

    public CustomerSupport getCustomerSupport() {
        if (customerSupport == null) customerSupport = new CustomerSupport(this);
        return customerSupport;
    }

    /**
     * One paragraph of a text page (the user agreement) on its own line, so the screen reader
     * can stop on it. A blank line keeps its space but is not a stop of its own.
     */
    public void addParagraph(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        String value = text == null ? "" : text;
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setFocusable(!value.trim().isEmpty());
        applyTextTheme(view);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds to a page the support contacts configured for one of their placements ("agreement",
     * "about", "update", ...): a button that opens each contact (TaskResultConsumer2 kind 3) and
     * one that copies it (ActionConsumer kind 1). The panel refreshes the contacts while it is
     * shown and this activity is alive.
     */
    public void addSection(LinearLayout layout, String placement) {
        CustomerSupport support = getCustomerSupport();
        layout.addView(support.new ContactPanel(this, placement, () -> !isFinishing() && !isDestroyed(),
                new TaskResultConsumer2(3, this), new ActionConsumer(1, this), view -> {
                    if (view instanceof Button) applyButtonTheme((Button) view);
                    else applyTextTheme(view);
                }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Whether this install agreed to the user agreement (jalnevia_settings agreement_accepted). */
    public boolean agreementAccepted;
    /** Set while the agreement is being read for the first-start check (ResultHandler mode 0 clears it). */
    public boolean agreementLoading;

    /**
     * Stores the user's consent to the agreement. commit, not apply, so the consent is on disk
     * before the start goes on; false when it could not be stored, and then nothing changed.
     */
    public boolean acceptAgreement() {
        if (!getSharedPreferences("jalnevia_settings", MODE_PRIVATE).edit().putBoolean("agreement_accepted", true).commit()) {
            return false;
        }
        agreementAccepted = true;
        return true;
    }
