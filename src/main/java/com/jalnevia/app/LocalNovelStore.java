package com.jalnevia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The imported TXT novels of one user, kept in the app's files. Each book has three files named
 * prefix + book id (64 hex digits, the SHA-256 of its text) + suffix: ".txt" holds the text as
 * UTF-8, ".json" the index (title, size and the byte range of every chapter), and
 * ".progress.json" the reading position. NovelSearchPanel answers the "local" source's books,
 * catalog and chapter requests from these files.
 */
public final class LocalNovelStore {
    /** Held while book files or progress are written, so a reader never sees half a book. */
    public static final Object lock = new Object();
    /** Larger files are refused: the 16MB the import page states (TaskRunnable kind 19). */
    public static final int MAX_IMPORT_BYTES = 16 * 1024 * 1024;
    /** A chapter read by NovelSearchPanel may span at most this many bytes. */
    public static final int MAX_CHAPTER_BYTES = 48000;
    public static final int MAX_CHAPTERS = 20000;

    /**
     * Lines such as "第十二章 归来", "第3回", "序章" or "Chapter 7" start a chapter. Longer lines are
     * body text even if they begin like a heading.
     */
    private static final Pattern HEADING = Pattern.compile(
            "^(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇].{0,30}"
                    + "|(序章|序言|楔子|引子|尾声|后记|番外).{0,30}"
                    + "|(?i:chapter)\\s*[0-9]+.{0,30})$");
    private static final Pattern BOOK_ID = Pattern.compile("[a-f0-9]{64}");

    public final File directory;
    public final String filePrefix;

    public LocalNovelStore(Context context, String owner) {
        directory = new File(context.getFilesDir(), "local-novels");
        // The owner is hashed into the prefix, so each account sees only its own shelf.
        filePrefix = "book-" + sha256Hex((owner == null ? "" : owner).getBytes(StandardCharsets.UTF_8)).substring(0, 16) + "-";
    }

    /** The file of a book with the given suffix; the id must be a book id, so no path can escape. */
    public final File fileFor(String bookId, String suffix) throws IOException {
        if (bookId == null || !BOOK_ID.matcher(bookId).matches()) {
            throw new IOException("本地小说不存在，请重新导入原TXT。");
        }
        return new File(directory, filePrefix + bookId + suffix);
    }

    /** The book's own files (text and index) as NovelSearchPanel names them. */
    public final File bookFile(String bookId, String suffix) throws IOException {
        return fileFor(bookId, suffix);
    }

    public final JSONObject readIndex(String bookId) throws IOException, JSONException {
        File file = fileFor(bookId, ".json");
        if (!file.isFile()) throw new IOException("本地小说不存在，请重新导入原TXT。");
        JSONObject index = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // An index copied or renamed by hand does not describe the book its name claims.
        if (!bookId.equals(index.optString("id"))) throw new IOException("本地小说索引无效，请重新导入原TXT。");
        return index;
    }

    /**
     * Checks a reading position before it is saved: it must name this shelf's book, a chapter
     * of that book and a sane offset, in the fields ReadProgressStore checks for online books.
     */
    public final void validateProgress(String bookId, JSONObject progress) throws IOException, JSONException {
        if (!"local".equals(progress.getString("source")) || !progress.getString("book").equals(bookId)) {
            throw new IOException("阅读来源无效");
        }
        JSONObject index = readIndex(bookId);
        String chapter = progress.getString("chapter");
        JSONArray items = index.getJSONArray("items");
        boolean found = false;
        for (int i = 0; i < items.length() && !found; i++) {
            found = chapter.equals(items.getJSONObject(i).getString("id"));
        }
        if (!found) throw new IOException("本地章节不存在，请重新导入原TXT。");
        for (String key : new String[] {"title", "author", "chapterTitle"}) {
            String value = progress.getString(key);
            // author alone may be blank; no field may hold control characters.
            if ((!key.equals("author") && value.trim().isEmpty())
                    || value.getBytes(StandardCharsets.UTF_8).length > 1000
                    || value.matches("(?s).*[\\x00-\\x1f].*")) {
                throw new IOException("阅读身份无效");
            }
        }
        Object offset = progress.get("offset");
        Object updatedAt = progress.get("updatedAt");
        if ((!(offset instanceof Integer) && !(offset instanceof Long))
                || progress.getLong("offset") < 0 || progress.getLong("offset") > 8_000_000
                || !(progress.get("completed") instanceof Boolean)
                || (!(updatedAt instanceof Integer) && !(updatedAt instanceof Long))
                || progress.getLong("updatedAt") < 0) {
            throw new IOException("阅读位置无效");
        }
    }

    /**
     * Reads a TXT file, splits it into chapters and stores it on the shelf. Importing the same
     * text again replaces the same book instead of adding a copy. Returns the book's index.
     */
    public final JSONObject importStream(InputStream input, String displayName, MainActivity.ReaderHost host)
            throws IOException, JSONException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            host.checkCancelled();
            if (raw.size() + read > MAX_IMPORT_BYTES) throw new IOException("TXT文件超过16MB，无法导入。");
            raw.write(buffer, 0, read);
        }
        String text = decode(raw.toByteArray()).replace("\r\n", "\n").replace('\r', '\n');
        if (text.trim().isEmpty()) throw new IOException("所选文件没有文字内容。");

        ArrayList<String[]> chapters = splitChapters(text);
        if (chapters.size() > MAX_CHAPTERS) throw new IOException("章节过多，无法导入。");
        host.checkCancelled();

        // The stored text is the chapters one after another, each ended by a newline; the index
        // records where each chapter's bytes lie.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        JSONArray items = new JSONArray();
        for (int i = 0; i < chapters.size(); i++) {
            byte[] bytes = chapters.get(i)[1].getBytes(StandardCharsets.UTF_8);
            items.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", chapters.get(i)[0])
                    .put("offset", body.size()).put("length", bytes.length));
            body.write(bytes);
            body.write('\n');
        }
        byte[] book = body.toByteArray();
        String id = sha256Hex(book);
        JSONObject index = new JSONObject().put("format", 1).put("id", id).put("title", titleOf(displayName))
                .put("bytes", book.length).put("importedAt", System.currentTimeMillis()).put("items", items);
        host.checkCancelled();
        synchronized (lock) {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建本地书架目录。");
            // The text goes first: an index is only ever listed once its text is complete.
            writeFileAtomically(fileFor(id, ".txt"), book);
            writeFileAtomically(fileFor(id, ".json"), index.toString().getBytes(StandardCharsets.UTF_8));
        }
        return index;
    }

    /**
     * Writes to a temporary file, syncs it and moves it over the target, so a crash leaves either
     * the old file or the new one whole.
     */
    public static void writeFileAtomically(File file, byte[] bytes) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temporary.exists()) //noinspection ResultOfMethodCallIgnored
                temporary.delete();
        }
    }

    /**
     * A byte-order mark decides the charset when there is one; otherwise text that is valid UTF-8
     * is UTF-8, and anything else is read as GB18030, which covers GBK files.
     */
    public static String decode(byte[] data) {
        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException notUtf8) {
            return new String(data, Charset.forName("GB18030"));
        }
    }

    /**
     * Splits the text at heading lines into {title, text} pairs. Text before the first heading is
     * its own chapter "开篇"; a text with no headings is cut into numbered parts. Any chapter
     * over MAX_CHAPTER_BYTES is cut at line ends into parts titled "title（n）".
     */
    public static ArrayList<String[]> splitChapters(String text) {
        ArrayList<String[]> raw = new ArrayList<>();
        String title = null;
        StringBuilder current = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && trimmed.length() <= 40 && HEADING.matcher(trimmed).matches()) {
                addChapter(raw, title, current);
                title = trimmed;
                current = new StringBuilder();
            }
            current.append(line).append('\n');
        }
        addChapter(raw, title, current);
        boolean untitled = raw.size() == 1 && raw.get(0)[0] == null;
        ArrayList<String[]> result = new ArrayList<>();
        for (String[] chapter : raw) {
            ArrayList<String> parts = splitBytes(chapter[1]);
            for (int i = 0; i < parts.size(); i++) {
                String name;
                if (untitled) name = "第" + (result.size() + 1) + "部分";
                else if (chapter[0] == null) name = parts.size() > 1 ? "开篇（" + (i + 1) + "）" : "开篇";
                else name = parts.size() > 1 ? chapter[0] + "（" + (i + 1) + "）" : chapter[0];
                result.add(new String[] {name, parts.get(i)});
            }
        }
        return result;
    }

    private static void addChapter(ArrayList<String[]> chapters, String title, StringBuilder text) {
        String body = text.toString().trim();
        // A heading with nothing under it still counts, so the catalog keeps every heading.
        if (body.isEmpty() && title == null) return;
        chapters.add(new String[] {title, body.isEmpty() ? title : body});
    }

    /** Cuts text into pieces of at most MAX_CHAPTER_BYTES UTF-8 bytes, at line ends where it can. */
    private static ArrayList<String> splitBytes(String text) {
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int partBytes = 0;
        for (String line : text.split("\n", -1)) {
            int lineBytes = line.getBytes(StandardCharsets.UTF_8).length + 1;
            if (partBytes + lineBytes > MAX_CHAPTER_BYTES && part.length() > 0) {
                parts.add(part.toString().trim());
                part = new StringBuilder();
                partBytes = 0;
            }
            if (lineBytes > MAX_CHAPTER_BYTES) {
                // One line longer than a whole chapter is cut between code points.
                int start = 0;
                while (start < line.length()) {
                    int end = start, bytes = 0;
                    while (end < line.length()) {
                        int codePoint = line.codePointAt(end);
                        int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
                        if (bytes + size > MAX_CHAPTER_BYTES - 1) break;
                        bytes += size;
                        end += Character.charCount(codePoint);
                    }
                    parts.add(line.substring(start, end));
                    start = end;
                }
                continue;
            }
            part.append(line).append('\n');
            partBytes += lineBytes;
        }
        if (part.toString().trim().length() > 0) parts.add(part.toString().trim());
        parts.removeIf(String::isEmpty);
        if (parts.isEmpty()) parts.add(text.trim());
        return parts;
    }

    /** The file name without its extension, or "本地小说" when that leaves nothing. */
    public static String titleOf(String displayName) {
        String name = displayName == null ? "" : displayName.trim();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot).trim();
        name = name.replaceAll("[\\x00-\\x1f]", "");
        if (name.length() > 100) name = name.substring(0, 100);
        return name.isEmpty() ? "本地小说" : name;
    }

    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
