    // ---- Cycle list R01: MainActivity members its files call.

    /**
     * True while the activity is in the foreground (between onResume and onPause). Work that ends
     * while the user is elsewhere (a paid-chat answer, PaidChatPendingController
     * isCurrentConversationActive) waits for the page to be seen instead of moving focus unseen.
     */
    public boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // What the sections do when the screen is back in front (03-wiring).
        onScreenResumed();
    }

    @Override
    protected void onPause() {
        resumed = false;
        onScreenPaused();
        super.onPause();
    }

    /**
     * The 退出 button of the dialog shown when the user agreement could not be read
     * (ResultHandler, DialogActionListener): the app is not used without the agreement, so it
     * closes instead of showing a screen behind the dialog.
     */
    public void handleDialogConfirm() {
        finish();
    }

    /**
     * The listening history (好听 records) kept on this device, in the app's folder beside the
     * watch history (play_history.json). PlaybackProgressStore saves the records here;
     * ListenProgressStore keeps each account's synced copy next to it and imports this file once
     * for the first account that opens it.
     */
    public static java.io.File listenRecordFile(android.content.Context context) {
        return new java.io.File(new java.io.File(context.getFilesDir(), "好追"), "listen_history.json");
    }
