
    // ==== S14 (session 3 helper H14): small joins for J38 (activity report) and J16 (下载记录 menu).

    /**
     * The timer page reports itself as the page the user is viewing (TimerPage.showTab sets
     * ActivityReporter.pageContext, pageLabel and viewing). Once another screen takes over, that
     * page item must go: cleared here (leaveCurrentScreen) and reported, so the server stops
     * showing 好追时钟 as viewed and the 30 s keep-alive stops once nothing else is reported.
     */
    public static void leaveReportedPage() {
        synchronized (ActivityReporter.class) {
            if (ActivityReporter.pageContext == null) return;
            ActivityReporter.pageContext = null;
            ActivityReporter.viewing = false;
            ActivityReporter.scheduleReport();
        }
    }

    /**
     * The 分享… entries of a download record's menu (DownloadActionClickListener item 1): the text
     * goes to an app the user picks (chat, mail) through the system share sheet, titled as the
     * record's text is; when no app can take it the user is told to copy it instead.
     */
    public void shareText(String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        try {
            startActivity(Intent.createChooser(send, "分享" + title));
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
            showMessage("暂时无法打开分享，请复制" + title + "后发送。");
        }
    }
