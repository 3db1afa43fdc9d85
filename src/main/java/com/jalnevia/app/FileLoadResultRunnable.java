/*
 * Reports a failed file load back to a song list loader. Mode 0 is a read failure and any other
 * mode is an operation failure. Both act only if the loader is still loading and the request id
 * matches, so results of superseded requests are ignored.
 */
package com.jalnevia.app;

import android.widget.ArrayAdapter;
import android.widget.ListView;

public final class FileLoadResultRunnable implements Runnable {
    public final int mode;
    public final SongListLoader host;
    public final int requestId;

    public FileLoadResultRunnable(SongListLoader host, int requestId, int mode) {
        this.mode = mode;
        this.host = host;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        SongListLoader host = this.host;
        switch (this.mode) {
            case 0:
                if (host.loading && this.requestId == host.requestId) {
                    // A read failure also clears the items and sets an empty adapter, so no rows
                    // from the previous list stay on screen.
                    host.items.clear();
                    ListView listView = host.listView;
                    listView.setAdapter(new ArrayAdapter<>(host.activity, android.R.layout.simple_list_item_1,
                            new String[0]));
                    host.listView.setEnabled(true);
                    TextSetter.setTextIfChanged(host.statusText, "读取失败，请检查文件是否仍存在及读取授权。");
                }
                return;
            default:
                if (host.loading && this.requestId == host.requestId) {
                    host.listView.setEnabled(true);
                    TextSetter.setTextIfChanged(host.statusText, "操作失败，请重新选择文件并授予读取权限。");
                }
                return;
        }
    }
}
