import android.text.InputType;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

    // ==== H13 (s3, J2): the download folder (下载文件夹). Downloads are saved under a folder the
    // user confirms (DownloadPaths.isRootConfirmed): a download asked for before that waits for
    // it (startDownloads -> waitForDownloadFolder), and 设置 → 下载文件夹 changes it at any time.
    // Both open showDownloadFolderDialog; its 确定 is ClickHandler kind 0, which checks and saves
    // the folder (ActionCallback kind 17 on IoExecutor, DispatchTask2 kind 2/3) and then, through
    // PathCheckCallback, closes the dialog and runs what waited (DelayedAction kind 4).

    /**
     * The 下载文件夹 dialog: intro, the folder's full path (the current download root to start
     * with), 确定, 取消 and a status line. 确定 saves the folder off the main thread and then runs
     * waiting; a folder that cannot be used (not a full path, not creatable, not writable) is
     * refused in the status line and the dialog stays for another try. 取消 or back closes it
     * without saving: a save under way is cancelled, and a download that waited is dropped (and
     * the user told so).
     */
    public AppDialog showDownloadFolderDialog(View anchor, String intro, DelayedAction waiting) {
        LinearLayout form = createFormLayout();
        addLabel(form, intro);
        EditText input = addInput(form, "下载文件夹完整路径", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(DownloadPaths.downloadRoot(this).getAbsolutePath());
        Button confirm = addButton(form, "确定");
        Button cancel = addButton(form, "取消");
        TextView status = addStatusText(form);
        AppDialog dialog = showFormDialog("下载文件夹", form, anchor, true);
        // starting blocks a second 确定 while one save runs; saved tells the dismiss below that
        // the dialog closed because the folder was saved (PathCheckCallback sets it first).
        boolean[] starting = {false};
        boolean[] saved = {false};
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.dismissListener = closed -> {
            if (saved[0]) return;
            cancelled.set(true);
            if (!activeItemName.isEmpty()) {
                activeItemName = "";
                showMessage("没有确认下载文件夹，下载没有开始。");
            }
        };
        cancel.setOnClickListener(v -> dialog.cancel());
        confirm.setOnClickListener(new ClickHandler(starting, dialog, this, input, confirm, cancel, status, cancelled, saved, waiting));
        return dialog;
    }

    /**
     * A download asked for before the download folder was confirmed: the folder dialog opens, and
     * once the folder is saved the same tracks start (FileReadyConsumer checks that this download
     * is still the one waiting and that the saved folder is the download root). The wait belongs
     * to the current sign-in (DelayedAction kind 4's stamp).
     */
    public void waitForDownloadFolder(ArrayList<DownloadCallback> tracks) {
        String item = orDefault(DownloadStore.buildDisplayTitle(tracks.get(0)), "下载任务");
        activeItemName = item;
        ArrayList<DownloadCallback> waitingTracks = new ArrayList<>(tracks);
        FileReadyConsumer ready = new FileReadyConsumer(this, item, item, () -> startDownloads(waitingTracks));
        showDownloadFolderDialog(null, "下载前请确认下载文件夹，下载的歌曲和视频都保存在这里。确定后开始下载。",
                new DelayedAction(this, SessionManager.generation, ready, 4));
    }

    /** 设置's 下载文件夹 button: its label names the confirmed folder, or says none is set yet. */
    public void showDownloadFolderLabel(Button button) {
        String text = DownloadPaths.isRootConfirmed(this)
                ? "下载文件夹：" + DownloadPaths.downloadRoot(this).getAbsolutePath()
                : "下载文件夹：未设置";
        button.setText(text);
        button.setContentDescription(text);
    }

    /** 设置 → 下载文件夹: the folder dialog; a saved folder is shown on the button and said. */
    public void changeDownloadFolder(Button button) {
        java.util.function.Consumer<String> savedFolder = root -> {
            showDownloadFolderLabel(button);
            showMessage("下载文件夹已保存：" + root);
        };
        showDownloadFolderDialog(button, "新下载的文件保存到这个文件夹，已下载的文件不移动。请填写完整路径。",
                new DelayedAction(this, SessionManager.generation, savedFolder, 4));
    }
