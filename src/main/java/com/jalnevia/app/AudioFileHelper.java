/*
 * The chosen roots are kept as a JSON array under roots in the local_media preferences, each with
 * uri, name, directory and audio flags. loadRoots parses that array and caches it in static fields
 * keyed by the raw string, and saveRoots writes it back. listChildren reads one level of a folder
 * tree through the document provider and records each child's root in childToRoot. That map is
 * what later lets isAllowed and openDescriptor accept a file found inside a folder. listChildren
 * and isAllowed hold cacheLock while they call loadRoots or touch childToRoot.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's chosen local audio/video documents and folder trees in
 * preferences, lists the media inside those folders, and opens only files
 * that were added that way.
 */
public final class AudioFileHelper {
    /**
     * Fallback test used only when the provider's MIME type does not start with audio/; names are
     * lowercased and compared without the dot.
     */
    public static final HashSet<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList((
            "mp3 flac wav wave m4a aac ogg oga opus wma ape alac aiff aif aifc "
                    + "amr awb ac3 eac3 dts mka mp2 mp1 mid midi tak tta wv "
                    + "dsf dff caf au snd spx ra m4b 3ga adts pcm voc mod xm "
                    + "it s3m").split(" ")));

    /**
     * Same fallback for the video list, used when the MIME type does not start with video/.
     */
    public static final HashSet<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList((
            "mp4 mkv avi mov wmv flv f4v webm m4v mpg mpeg mpe ts m2ts mts m2t "
                    + "vob ogv rm rmvb asf 3gp 3g2 divx mxf nut nsv amv bink bik "
                    + "mk3d hevc h264 h265 av1 m2v m1v qt dv y4m").split(" ")));

    /**
     * Guards childToRoot and the cachedRoots pair, which are static and shared by every instance.
     */
    public static final Object cacheLock = new Object();
    /** Maps a listed child document URI to the folder root it was found under. */
    public static final HashMap<String, String> childToRoot = new HashMap<>();
    /**
     * Holds the last parsed list, reused only while cachedRootsJson still equals the stored
     * string.
     */
    public static ArrayList<RootEntry> cachedRoots;
    public static String cachedRootsJson;

    public final Context context;

    public AudioFileHelper(Context context) {
        // Keeps the application context so the helper does not hold on to the activity or service
        // that created it.
        this.context = context.getApplicationContext();
    }

    public static boolean isContentUri(String uri) {
        // Null returns false, and only the content scheme passes, so file or http URIs are
        // rejected.
        return uri != null && "content".equals(Uri.parse(uri).getScheme());
    }

    /**
     * An empty uri returns the saved roots whose audio flag equals media, files and folders alike.
     * Otherwise uri must be a saved folder root, or a child already recorded for one, or
     * IOException is thrown. The result is one level: directories are always kept, files are
     * filtered by MIME prefix and then by extension, and the list is sorted.
     */
    public ArrayList<RootEntry> listChildren(String uri, boolean media,
                                             CancellationSignal signal)
            throws IOException, JSONException {
        String rootUri;
        if (uri.isEmpty()) {
            synchronized (cacheLock) {
                ArrayList<RootEntry> entries = new ArrayList<>();
                for (RootEntry root : loadRoots()) {
                    if (root.isAudio == media) {
                        entries.add(root);
                    }
                }
                return entries;
            }
        }

        synchronized (cacheLock) {
            rootUri = null;
            for (RootEntry root : loadRoots()) {
                // A child is accepted only through its recorded root, so folders must be opened
                // from the root downward; a child URI not listed since the process started is
                // rejected.
                if (root.isAudio == media && root.isDirectory
                        && (root.uri.equals(uri) || root.uri.equals(childToRoot.get(uri)))) {
                    rootUri = root.uri;
                    break;
                }
            }
        }
        if (rootUri == null) {
            throw new IOException("文件夹已从列表移除");
        }

        Uri tree = Uri.parse(rootUri);
        Uri document = Uri.parse(uri);
        // The root URI carries only a tree id, so its document id comes from getTreeDocumentId; a
        // child URI built with buildDocumentUriUsingTree carries its own document id.
        String documentId = uri.equals(rootUri)
                ? DocumentsContract.getTreeDocumentId(tree)
                : DocumentsContract.getDocumentId(document);
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        ArrayList<RootEntry> children = new ArrayList<>();

        try (Cursor cursor = context.getContentResolver().query(childrenUri,
                new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null, signal)) {
            if (cursor == null) {
                throw new IOException("无法读取文件夹");
            }
            while (cursor.moveToNext()) {
                // The signal is checked per row, so a cancelled listing stops partway through the
                // folder.
                signal.throwIfCanceled();
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                String mimeType = cursor.getString(2);
                boolean isDirectory =
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                if (!isDirectory) {
                    // Example: a file named Song.MP3 gives the extension mp3; a name with no dot
                    // gives an empty extension, which is in neither set.
                    String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
                    int dot = lowerName.lastIndexOf('.');
                    String extension = dot >= 0
                            ? lowerName.substring(dot + 1) : "";
                    // With media false, a file typed video/mp4 matches at once, while one typed
                    // application/octet-stream and named clip.mkv matches through the extension
                    // set.
                    boolean matched = mimeType != null
                            && mimeType.startsWith(media ? "audio/" : "video/");
                    if (!matched) {
                        matched = (media ? AUDIO_EXTENSIONS : VIDEO_EXTENSIONS)
                                .contains(extension);
                    }
                    if (!matched) {
                        continue;
                    }
                }
                String childUri =
                        DocumentsContract.buildDocumentUriUsingTree(tree, childId).toString();
                synchronized (cacheLock) {
                    // Directories are recorded too, so a subfolder can be listed next and the
                    // files inside it can be opened.
                    childToRoot.put(childUri, rootUri);
                }
                children.add(new RootEntry(childUri,
                        name == null ? "未命名" : name, isDirectory, media));
            }
        }

        children.sort(new Comparators.SortComparator(7));
        return children;
    }

    /**
     * Opens read-only, and only after isAllowed passes; a null signal skips the early cancellation
     * check and is passed on to the resolver.
     */
    public ParcelFileDescriptor openDescriptor(String uri, CancellationSignal signal)
            throws IOException {
        if (!isAllowed(uri)) {
            throw new IOException("此文件未添加到本地来源，或授权已失效");
        }
        if (signal != null) {
            signal.throwIfCanceled();
        }
        ParcelFileDescriptor fd = context.getContentResolver()
                .openFileDescriptor(Uri.parse(uri), "r", signal);
        if (fd == null) {
            throw new IOException("无法读取本地文件");
        }
        return fd;
    }

    public boolean isAllowed(String uri) {
        if (!isContentUri(uri)) {
            return false;
        }
        try {
            synchronized (cacheLock) {
                String parent = childToRoot.get(uri);
                for (RootEntry root : loadRoots()) {
                    // A file root matches only itself, while a file inside a folder matches
                    // through the root recorded when it was listed.
                    if ((!root.isDirectory && root.uri.equals(uri))
                            || (root.isDirectory && root.uri.equals(parent))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public ArrayList<RootEntry> loadRoots() throws IOException, JSONException {
        SharedPreferences prefs =
                context.getSharedPreferences("local_media", Context.MODE_PRIVATE);
        String json = prefs.getString("roots", "[]");
        // A cache hit returns a copy, so callers can change the list without altering the cache.
        if (json.equals(cachedRootsJson) && cachedRoots != null) {
            return new ArrayList<>(cachedRoots);
        }
        JSONArray array = new JSONArray(json);
        ArrayList<RootEntry> roots = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.getJSONObject(index);
            String uri = object.getString("uri");
            if (!isContentUri(uri)) {
                // A non-content entry aborts the whole load and leaves both the stored string and
                // the cache unchanged.
                throw new IOException("本地列表损坏，原数据已保留");
            }
            roots.add(new RootEntry(uri, object.getString("name"),
                    object.getBoolean("directory"), object.getBoolean("audio")));
        }
        cachedRootsJson = json;
        cachedRoots = roots;
        return new ArrayList<>(roots);
    }

    public void saveRoots(ArrayList<RootEntry> roots) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (RootEntry root : roots) {
            array.put(new JSONObject()
                    .put("uri", root.uri)
                    .put("name", root.name)
                    .put("directory", root.isDirectory)
                    .put("audio", root.isAudio));
        }
        // commit writes synchronously and reports failure, which becomes IOException; the cache
        // refreshes on the next loadRoots because the stored string has changed.
        if (!context.getSharedPreferences("local_media", Context.MODE_PRIVATE)
                .edit().putString("roots", array.toString()).commit()) {
            throw new IOException("本地列表保存失败");
        }
    }

    /**
     * isAudio separates the audio list from the video list, and toString gives the list label,
     * adding a folder suffix for directories.
     */
    public static final class RootEntry {
        public final String uri, name;
        public final boolean isDirectory, isAudio;

        public RootEntry(String uri, String name, boolean isDirectory, boolean isAudio) {
            this.uri = uri;
            this.name = name;
            this.isDirectory = isDirectory;
            this.isAudio = isAudio;
        }

        @Override
        public String toString() {
            return name + (isDirectory ? "，文件夹" : "");
        }
    }
}
