import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

    // ---- Core members that name cycle classes (joined when the cycle comes in).

    /**
     * The UI side of a clock asset download (ClockAssets' ProgressCallback): the activity, and the
     * download id and token it was started under, so late progress and results of a replaced
     * download are dropped (DownloadProgressRunnable compares expectedId with clockDownloadId;
     * PrepareFinishedRunnable and DownloadFailureNotifier compare expected with downloadToken).
     */
    public static final class ItemCallbackImpl implements ClockAssets.ProgressCallback {
        public final MainActivity activity;
        public final int expectedId;
        public final int expected;

        public ItemCallbackImpl(MainActivity activity, int expectedId, int expected) {
            this.activity = activity;
            this.expectedId = expectedId;
            this.expected = expected;
        }
    }

    /**
     * One announcement: id, title, text, end time (epoch seconds, 0 for none) and the link
     * buttons LinkUtil.addLinkButtons puts under its text (none unless the announcement has some).
     */
    public static final class Notice {
        public long id;
        public String title = "";
        public String body = "";
        public long endTime;
        public final ArrayList<LinkUtil.LinkItem> items = new ArrayList<>();
    }

    /** One line of the live catalog: its id, the channel it plays and its track reference. */
    public static final class LiveLine {
        public final String id;
        public final PlaylistParser.Channel channel;
        public final TrackRef track;

        public LiveLine(String id, PlaylistParser.Channel channel, TrackRef track) {
            this.id = id;
            this.channel = channel;
            this.track = track;
        }
    }

    /**
     * The decoded live catalog (CatalogJsonCodec): its lines, the lines by channel name and by
     * province, and the category and local-area groups the live screen lists.
     */
    public static final class CatalogView {
        public final ArrayList<LiveLine> lines = new ArrayList<>();
        public final java.util.LinkedHashMap<String, ArrayList<LiveLine>> channels = new java.util.LinkedHashMap<>();
        public final java.util.LinkedHashMap<String, java.util.LinkedHashMap<String, ArrayList<LiveLine>>> areas =
                new java.util.LinkedHashMap<>();
        public ArrayList<ChannelGroup> categories = new ArrayList<>();
        public ArrayList<ChannelGroup> localAreas = new ArrayList<>();
    }

    /**
     * A single-choice dialog's model (声音巴士 program form): the labels offered and the one
     * picked (ChoiceClickListener2 sets selected, then applySelectedChoice acts on it); for the
     * album choice also the albums and the current album's index. locked keeps the choice shut
     * while a save runs; restoreOnDismiss ends option editing when the dialog closes
     * (DialogCleanupListener).
     */
    public static final class OptionChoice {
        public final ArrayList<String> items = new ArrayList<>();
        public int selected = -1;
        public final ArrayList<AudioService.AlbumChoice> albums = new ArrayList<>();
        public int selectedAlbum = -1;
        public boolean locked;
        public boolean restoreOnDismiss;
    }

    // The host the playlist and favourites dialogs call back into. PlaylistApi is built with a
    // PlaylistHost, and its callers cast that one host to ActivityGate, PlaylistDialogHost,
    // SessionApi, MenuHost and DialogHost. The first three are read for fields
    // (favoriteCategoryKey, activity), so they are classes in one line of descent, and the
    // object MainActivity makes (getPlaylistSync) is the last of them; the other three are
    // interfaces the first class implements. Every cast therefore holds for that one object.

    /** The host's session calls, as PlaylistAddRunnable uses them. */
    public interface SessionApi extends PlaylistApi.Host {
        boolean isActive();

        JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException;
    }

    /** The host as SortSaveCallback checks it. */
    public interface MenuHost extends PlaylistApi.Host {
        boolean isActive();
    }

    /** The host as the playlist refresh (DeferredSelectRunnable, ApplyCallbackTask) checks it. */
    public interface DialogHost extends PlaylistApi.Host {
        boolean isActive();

        boolean isAlive();

        /** Opens a personal playlist's songs on the music screen at index (86-lists showPlaylistSongs). */
        void showPlaylist(PlaylistApi api, String id, String name, ArrayList<SongInfo> songs, int index);
    }

    /**
     * The host itself: the activity, the signed-in account it was made for (and that login's
     * generation, so its requests never run under a later login), and where that account's
     * favourites category is kept.
     */
    public static class ActivityGate implements PlaylistApi.Host, SessionApi, MenuHost, DialogHost {
        public final MainActivity activity;
        public final String account;
        public final long generation;
        public final PreferenceKey favoriteCategoryKey;

        public ActivityGate(MainActivity activity, String account) {
            this.activity = activity;
            this.account = account == null ? "" : account.trim();
            this.generation = SessionManager.generation;
            android.content.SharedPreferences prefs = activity.getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
            // One key per account (FavoriteCategoryKey hashes it), so each user's last category is kept apart.
            this.favoriteCategoryKey = new PreferenceKey(prefs, new FavoriteCategoryKey(prefs, this.account).categoryKey);
        }

        public MainActivity getActivity() {
            return activity;
        }

        /**
         * True while the activity is in the foreground; the dialogs close and late results are
         * dropped once it is not (PlaylistApi's watcher dismisses them every second).
         */
        public boolean isResumed() {
            return activity.resumed && !activity.isFinishing() && !activity.isDestroyed();
        }

        public boolean isActive() {
            return isResumed();
        }

        public boolean isAlive() {
            return isResumed();
        }

        public boolean isReady() {
            return isResumed();
        }

        /**
         * True while there is still a screen to report to; a worker checks it before sending, so a
         * closed activity starts no more requests.
         */
        public boolean isAvailable() {
            return !activity.isFinishing() && !activity.isDestroyed();
        }

        /** Gives a view of a dialog the screen's theme. */
        public void applyStyle(View view) {
            activity.styleView(view);
        }

        public void attachView(View view) {
            activity.styleView(view);
        }

        public void styleView(View view) {
            activity.styleView(view);
        }

        public void styleMessage(TextView view) {
            activity.styleView(view);
        }

        public AppDialog.Builder newDialogBuilder() {
            return new AppDialog.Builder(activity);
        }

        public AppDialog.Builder createBuilder() {
            return newDialogBuilder();
        }

        public AppDialog.Builder dialogBuilder() {
            return newDialogBuilder();
        }

        /** The refreshed personal playlist opens on the music screen (ApplyCallbackTask, DeferredSelectRunnable). */
        public void showPlaylist(PlaylistApi api, String id, String name, ArrayList<SongInfo> songs, int index) {
            activity.showPlaylistSongs(api, id, name, songs, index);
        }

        /** Selects a row of a dialog's list and moves the screen-reader focus onto it. */
        public void focusItem(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        public void highlightPosition(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        public void scrollToPosition(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        public void selectPlaylist(ListView list, int position) {
            activity.focusListItem(list, position);
        }

        /**
         * An API call with the session of the login this host was made for (refreshed when close
         * to expiry); fails once the user has logged out or in again.
         */
        public JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
            String token = SessionManager.getValidToken(generation, activity, false);
            return ApiClient.request(method, path, body, token, 20);
        }
    }

    /** The same host under the name PlaylistApi is built with. */
    public static class PlaylistHost extends ActivityGate {
        public PlaylistHost(MainActivity activity, String account) {
            super(activity, account);
        }
    }

    /** The same host under the name PlaylistSyncCallback casts to; the one MainActivity makes. */
    public static final class PlaylistDialogHost extends PlaylistHost {
        public PlaylistDialogHost(MainActivity activity, String account) {
            super(activity, account);
        }
    }

    /** The playlist client of the signed-in account; null (with a hint) while nobody is signed in. */
    public PlaylistApi playlistApi;

    /**
     * 我的歌单's client for the signed-in account, made on first use and made anew after a login
     * change, so dialogs of one account never send with another's session.
     */
    public PlaylistApi getPlaylistSync() {
        String user = savedToken().isEmpty() ? "" : savedPhone();
        if (user.isEmpty()) {
            showToast("请先登录后再使用我的歌单。");
            return null;
        }
        PlaylistApi api = playlistApi;
        PlaylistHost host = api == null ? null : (PlaylistHost) api.host;
        if (host == null || host.generation != SessionManager.generation || !user.equals(host.account)) {
            api = new PlaylistApi(this, new PlaylistDialogHost(this, user));
            playlistApi = api;
        }
        return api;
    }

    // ---- PARKED (not joined in this form): logEvent lives in 10-core.java, which built files
    // use, so it cannot name DiagnosticLog before the cycle comes in. When it does, logEvent
    // should also append its line to the diagnostic log that 诊断日志 uploads, through the single
    // pending writer (its file provider: NamedThreadFactory2 / DiagnosticFileProvider, which
    // TaskCallable kind 0 looks like):
    //     String line = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new java.util.Date())
    //             + " " + event + (detail == null || detail.isEmpty() ? "" : " " + detail) + "\n";
    //     synchronized (DiagnosticLog.stateLock) {
    //         DiagnosticLog.DiagnosticWriter writer = DiagnosticLog.pendingWriter;
    //         if (writer == null) {
    //             writer = new DiagnosticLog.DiagnosticWriter(context.getApplicationContext(), <file provider>);
    //             DiagnosticLog.pendingWriter = writer;
    //             DiagnosticLog.writerExecutor.execute(writer);
    //         }
    //         writer.append(line);
    //     }
