/*
 * Registers a picked document or folder as a root entry. run checks that the URI is a content URI
 * and that the read grant flag is present, then takes a persistable read permission. It then
 * queries the display name and MIME type and appends a RootEntry to the list AudioFileHelper loads
 * and saves. isTree selects folder handling, and the owner's binaryMime flag is stored with the
 * entry and used in the duplicate check. Every rejection surfaces as an IOException carrying a
 * user-facing message.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public final class FolderPermissionTask implements SongListLoader.Loader {
    public final SongListLoader owner;
    public final Intent intent;
    public final boolean isTree;

    public FolderPermissionTask(SongListLoader owner, Intent intent, boolean isTree) {
        this.owner = owner;
        this.intent = intent;
        this.isTree = isTree;
    }

    @Override
    public final void run() throws IOException, JSONException {
        SongListLoader owner = this.owner;
        Intent intent = this.intent;
        boolean isTree = this.isTree;
        AudioFileHelper owner2 = owner.audio;
        Uri u = intent.getData();
        boolean sourceKind = owner.binaryMime;
        int flags = intent.getFlags();
        owner2.getClass();
        // Non-content URIs are rejected before any permission is taken.
        if (u == null || !AudioFileHelper.isContentUri(u.toString())) throw new IOException("请选择系统文件或文件夹");
        // The result intent must carry the read grant flag before that grant is made persistable
        // on the next line.
        if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) throw new IOException("未获得文件读取权限");
        owner2.context.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A tree URI is not itself a document, so the URI of its root document is built for the
        // query; a single file is queried directly.
        Uri t = isTree ? DocumentsContract.buildDocumentUriUsingTree(u, DocumentsContract.getTreeDocumentId(u)) : u;
        String name = null;
        try (Cursor c = owner2.context.getContentResolver().query(t,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new IOException("所选文件已不可读取");
            name = c.getString(0);
            // The MIME type must agree with isTree: a directory for folders and anything else for
            // files.
            if (isTree != DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1))) {
                throw new IOException("所选文件类型已变化");
            }
        }
        AudioFileHelper.RootEntry entry = new AudioFileHelper.RootEntry(u.toString(),
                name == null || name.isEmpty() ? "未命名" : name, isTree, sourceKind);
        // Load, check and save run under cacheLock, so this read-modify-write does not interleave
        // with other holders of that lock.
        synchronized (AudioFileHelper.cacheLock) {
            ArrayList<AudioFileHelper.RootEntry> roots = owner2.loadRoots();
            for (AudioFileHelper.RootEntry current : roots) {
                // An entry with the same URI and the same kind flag counts as a duplicate and
                // nothing is saved. The same URI with the other flag is added as a separate root.
                if (current.uri.equals(entry.uri) && current.isAudio == sourceKind) return;
            }
            roots.add(entry);
            owner2.saveRoots(roots);
        }
    }
}
