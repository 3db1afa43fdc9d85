package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reading positions of one user's local (imported TXT) books, as SaveProgressTask stores
 * them: one ".progress.json" beside each book on the user's shelf.
 */
public final class LocalReadingRecords {
    public final LocalNovelStore store;

    public LocalReadingRecords(Context context, String owner) {
        this.store = new LocalNovelStore(context, owner);
    }

    /**
     * The saved position of a book, or null when it was never read. A stored position that no
     * longer fits the book (re-imported with other chapters) fails the check, as it would when
     * saved, instead of opening a chapter that is not there.
     */
    public final JSONObject find(String bookId) throws IOException, JSONException {
        // Same lock as SaveProgressTask's validate-and-write, so a half-replaced file is never read.
        synchronized (LocalNovelStore.lock) {
            File file = store.fileFor(bookId, ".progress.json");
            if (!file.isFile()) return null;
            JSONObject progress = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            store.validateProgress(bookId, progress);
            return progress;
        }
    }
}
