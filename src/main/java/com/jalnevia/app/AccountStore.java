/*
 * Keeps one clock-timer state per owner in a JSON file under the app's files directory, and caches
 * the latest store in the static current field. getOrCreate picks the owner's file from a hash of
 * the owner id, moves older shared or guest data into it on first use, seeds sync metadata and
 * installs the store. withInstance and requestState run that lookup on background executors and
 * pass a main-looper Handler along. The update methods only replace the immutable pending
 * TimerSettings under stateLock and queue a 200 ms debounced save. commitPending later applies
 * that draft to a copy of stored, writes the copy atomically and clears pending if no newer draft
 * arrived.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.DelayedTask;
import app.audio.TransferDoneCallback;
import app.callback.ActionRunnable2;

public final class AccountStore {
    /**
     * Runs requestState's ActionRunnable2 tasks on a single thread, one at a time, in submission
     * order.
     */
    public static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory2(2));
    /**
     * Single thread for withInstance's DispatchTask2 loads, so loads queued by different callers
     * never run in parallel.
     */
    public static final ExecutorService loadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * One thread from DaemonThreadFactory, running the saves that scheduleSave queues.
     */
    public static final ScheduledThreadPoolExecutor scheduler;
    /**
     * Latest installed store. It is volatile so getCachedFor can read it without the class lock,
     * and only getOrCreate assigns it, inside synchronized (AccountStore.class).
     */
    public static volatile AccountStore current;
    /**
     * Set by getOrCreate. A store built directly through the constructor keeps null here, and
     * commitPending then skips TimerSoundSync.
     */
    public Context appContext;
    /**
     * Guards the replacement of pending and errorMessage. The update methods hold it for their
     * whole read-modify-write of pending, while commitPending takes it only to compare and clear.
     */
    public final Object stateLock = new Object();
    public final String ownerId;
    public final File file;
    /**
     * State last read from the file or confirmed written. Writers build a copy and it is assigned
     * here only after writeAtomically reads the bytes back equal.
     */
    public volatile ClockTimerData stored;
    /**
     * Unsaved draft built by the update methods, or null when nothing waits to be saved. Each edit
     * replaces the object, so commitPending can tell by reference whether a newer draft arrived.
     */
    public volatile TimerSettings pending;
    /**
     * Save currently queued on scheduler, replaced on every scheduleSave call.
     */
    public ScheduledFuture<?> debounceTask;
    /**
     * Empty when a new edit has started. commitPending fills it when the draft it failed to write
     * is still the pending one.
     */
    public volatile String errorMessage = "";

    static {
        ScheduledThreadPoolExecutor s = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(0));
        scheduler = s;
        // Cancelled saves leave the queue at once, so a burst of edits does not leave one dead
        // task per edit behind.
        s.setRemoveOnCancelPolicy(true);
    }

    /**
     * Parses the whole file as UTF-8 JSON when it exists, and otherwise starts from an empty
     * ClockTimerData. A malformed or unreadable file throws, and no store is built.
     */
    public AccountStore(File file, String ownerId)
            throws IOException, JSONException {
        this.ownerId = ownerId;
        this.file = file;
        this.stored = file.exists()
                ? ClockTimerData.fromJson(new JSONObject(new String(
                Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))
                : new ClockTimerData();
    }

    public static String currentUserId(Context context) {
        String owner = ListenProgressStore.readOwner(context);
        // An empty owner maps to "guest", so the guest id is both the key compared in getCachedFor
        // and the input hashed into the file name.
        return owner.isEmpty() ? "guest" : owner;
    }

    /**
     * Copies a draft onto a state: enabled goes to down, scheme to uiSection, twelveHour to
     * quickEntry and vibrate to quickMinutes. A null draft leaves the state unchanged.
     */
    public static void applyPending(ClockTimerData state, TimerSettings p) {
        if (p == null) return;
        // The draft's project is selected only if a project with that id still exists, so a
        // deleted project leaves the earlier selection in place.
        if (state.projects.stream().anyMatch(i -> p.projectId.equals(i.id)))
            state.selected = p.projectId;
        state.down = p.enabled;
        state.uiSection = p.scheme;
        state.quickEntry = p.twelveHour;
        state.quickMinutes = p.vibrate;
        try {
            // Report hours are written only when the draft set them, and endHour always goes in
            // together with startHour.
            if (p.startHour != null)
                state.clock.put("start", p.startHour).put("end", p.endHour);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the Settings.Global "boot_count" value, returning 0 when the setting is absent.
     */
    public static int bootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "boot_count", 0);
    }

    public static AccountStore getCachedFor(Context context, String ownerId) {
        // Reads current once, so all three checks look at the same store. A match needs the same
        // owner and a file that sits directly in this context's files directory.
        AccountStore cachedStore = current;
        return cachedStore != null && cachedStore.ownerId.equals(ownerId)
                && cachedStore.file.getParentFile().equals(context.getFilesDir())
                ? cachedStore
                : null;
    }

    /**
     * Takes the user id and SessionManager.generation at call time and hands them to the task in a
     * SameSourceCheck, together with a Handler on the main looper. The work itself runs later on
     * callbackExecutor.
     */
    public static void requestState(MainActivity activity, StateGuard guard, Consumer consumer) {
        Context context = activity.getApplicationContext();
        String userId = currentUserId(context);
        long sessionGeneration = SessionManager.generation;
        SameSourceCheck wrapper = new SameSourceCheck(1, sessionGeneration, context, userId);
        Handler handler = new Handler(Looper.getMainLooper());
        callbackExecutor.execute(new ActionRunnable2(wrapper, guard, handler, consumer, 3));
    }

    public static AccountStore getOrCreate(Context context, String ownerId)
            throws IOException, JSONException {
        // Fast path without the lock. The check repeats inside the lock because another thread may
        // have installed the store in between.
        AccountStore existing = getCachedFor(context, ownerId);
        if (existing != null) return existing;
        synchronized (AccountStore.class) {
            existing = getCachedFor(context, ownerId);
            if (existing != null) return existing;
            String oldOwnerId = ListenProgressStore.sha256Hex(ownerId);
            SharedPreferences preferences = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE);
            // Hashed id of the account that claimed the unscoped legacy data; it stays empty until
            // some non-guest owner claims it.
            String legacyOwner = preferences.getString("clock_legacy_owner_v1", "");
            // The guest gets a "-new" file once the legacy data is claimed, so it never reopens
            // the guest file the claiming owner may have taken over. Example: before any claim the
            // guest uses clock-timer-<guest hash>.json, and after a claim it uses
            // clock-timer-<guest hash>-new.json.
            File scopedFile = new File(context.getFilesDir(),
                    "clock-timer-" + oldOwnerId + (ownerId.equals("guest")
                            && !legacyOwner.isEmpty() ? "-new" : "") + ".json");
            // A new store is built only when none exists or the current one points at another
            // file; otherwise the existing current is returned.
            if (current == null || !current.file.equals(scopedFile)) {
                if (current != null) {
                    // Flush the previous store's pending selection and stop its running timer
                    synchronized (current) {
                        AccountStore previous = current;
                        // Holding the previous store's monitor keeps the pending check and its
                        // commit together against that store's other synchronized methods.
                        synchronized (previous) {
                            if (previous.pending != null)
                                previous.commitPending(new ai.onnxruntime.providers.a_2(10));
                        }
                        // A running timer triggers a second commit with a different editor.
                        if (current.getRecord() != null)
                            current.commitPending(new ai.onnxruntime.providers.c_2(13));
                    }
                }
                // The signed-in user may have changed during the flush. In that case nothing is
                // installed and the caller gets a CancellationException.
                if (!ownerId.equals(currentUserId(context))) throw new CancellationException();
                if (!scopedFile.exists()) {
                    // Migrate legacy or guest timer data into the owner's own file
                    File migrationSource = new File(context.getFilesDir(), "clock-timer.json");
                    // The first non-guest owner to load while the data is unclaimed records itself
                    // as the legacy owner. commit() writes synchronously, and if it fails an
                    // IOException ends the call before any migration.
                    if (!ownerId.equals("guest") && legacyOwner.isEmpty()) {
                        if (!preferences.edit()
                                .putString("clock_legacy_owner_v1", oldOwnerId).commit())
                            throw new IOException("时钟数据归属保存失败");
                        legacyOwner = oldOwnerId;
                    }
                    // For the claiming owner, an existing hashed guest file is used in place of
                    // the unscoped clock-timer.json.
                    if (!ownerId.equals("guest") && legacyOwner.equals(oldOwnerId)) {
                        File guestFile = new File(context.getFilesDir(),
                                "clock-timer-" + ListenProgressStore.sha256Hex("guest") + ".json");
                        if (guestFile.exists()) migrationSource = guestFile;
                    }
                    // Migration happens only while the legacy data is unclaimed or is claimed by
                    // this owner; any other account starts empty. Example: a second account
                    // signing in after the first claim finds another hash in legacyOwner and skips
                    // this block.
                    if ((legacyOwner.isEmpty() || legacyOwner.equals(oldOwnerId))
                            && migrationSource.exists()) {
                        ClockTimerData migrated = ClockTimerData.fromJson(new JSONObject(new String(
                                Files.readAllBytes(migrationSource.toPath()), StandardCharsets.UTF_8)));
                        // A timer that was running is kept as paused at its last checkpoint, and a
                        // history entry records the stop.
                        if (migrated.run != null) {
                            migrated.run.accumulatedMillis = migrated.run.checkpointAt;
                            migrated.run.paused = true;
                            migrated.recordHistory(0L, System.currentTimeMillis(), "中断");
                        }
                        // Clearing sync sends this store through the later sync == null branch,
                        // which seeds the clock settings and creates fresh sync metadata for this
                        // owner.
                        migrated.sync = null;
                        // The data goes to a .migration file, is synced to disk and then moved
                        // atomically, so the scoped file is either absent or complete. The finally
                        // block removes the temporary file if the move did not happen.
                        File temporaryFile = new File(scopedFile.getPath() + ".migration");
                        try {
                            try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                                output.write(migrated.toJson().toString()
                                        .getBytes(StandardCharsets.UTF_8));
                                output.getFD().sync();
                            }
                            Files.move(temporaryFile.toPath(), scopedFile.toPath(),
                                    StandardCopyOption.ATOMIC_MOVE);
                        } finally {
                            if (temporaryFile.exists()) temporaryFile.delete();
                        }
                    }
                }
                AccountStore created = new AccountStore(scopedFile, ownerId);
                created.appContext = context.getApplicationContext();
                // Settings from ClockSettingsStore seed the clock JSON only for stores without
                // sync data, which covers both new and migrated files. initState then writes the
                // file.
                ClockSettingsStore.ClockSettings legacy =
                        ClockSettingsStore.readSettings(context, ownerId);
                if (created.stored.sync == null) {
                    created.stored.clock = new JSONObject()
                            .put("scheme", legacy.scheme)
                            .put("start", legacy.startHour)
                            .put("end", legacy.endHour)
                            .put("twelve", legacy.twelveHour);
                    created.initState();
                }
                // Checked again after the file work, so a store for a user who has since changed
                // is dropped rather than installed.
                if (!ownerId.equals(currentUserId(context))) throw new CancellationException();
                current = created;
            }
            // This is either the store built by this call or the existing one for the same file.
            return current;
        }
    }

    /**
     * Delivers the current user's store to the listener. A cached store goes through
     * TransferDoneCallback: it runs inline when already on the main thread and is posted to it
     * otherwise. Without a cached store, loadExecutor runs DispatchTask2 to load one. The user id
     * and session generation are captured now in a SameSourceCheck, which CancelableCallback wraps
     * together with the listener.
     */
    public static void withInstance(Context context, FailureListener listener, boolean streamUpload) {
        Context appContext = context.getApplicationContext();
        String userId = currentUserId(appContext);
        long sessionGeneration = SessionManager.generation;
        SameSourceCheck wrapper = new SameSourceCheck(0, sessionGeneration, appContext, userId);
        CancelableCallback cancellableListener = new CancelableCallback(wrapper, listener, streamUpload);
        Handler handler = new Handler(Looper.getMainLooper());
        AccountStore existing = getCachedFor(appContext, userId);
        if (existing != null) {
            TransferDoneCallback action = new TransferDoneCallback(cancellableListener, existing, 17);
            if (Looper.myLooper() == handler.getLooper()) action.run();
            else handler.post(action);
            return;
        }
        loadExecutor.execute(new DispatchTask2(wrapper, appContext, userId, handler, cancellableListener, 1));
    }

    public static void ensureActive(BooleanSupplier stillActive) {
        // Checkpoint for long work: a supplier that returns false becomes a CancellationException.
        if (!stillActive.getAsBoolean()) throw new CancellationException();
    }

    /**
     * Makes a deep copy by serializing stored to JSON and parsing it back, so edits to the copy
     * never reach stored.
     */
    public ClockTimerData copyState() {
        try {
            return ClockTimerData.fromJson(new JSONObject(stored.toJson().toString()));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public ClockTimerData snapshotWithPending() {
        // Reads stored once so every field comes from the same state. Only projects, selection, UI
        // fields and sounds are copied, and the pending draft is applied on top. All other fields
        // keep the defaults of a new ClockTimerData.
        ClockTimerData snapshot = stored;
        ClockTimerData copy = new ClockTimerData();
        for (ClockTimerData.TimerProject project : snapshot.projects)
            copy.projects.add(ClockTimerData.TimerProject.fromJson(project.toJson()));
        copy.selected = snapshot.selected;
        copy.down = snapshot.down;
        copy.uiSection = snapshot.uiSection;
        copy.quickEntry = snapshot.quickEntry;
        copy.quickMinutes = snapshot.quickMinutes;
        copy.sounds = snapshot.sounds.clone();
        applyPending(copy, pending);
        return copy;
    }

    /**
     * Writes the whole state to a .tmp file, syncs it and renames it over file atomically. It then
     * reads the file back, and stored changes only when the bytes match. Any failure leaves stored
     * as it was and is rethrown unchecked, and the finally block removes a leftover .tmp.
     */
    public void writeAtomically(ClockTimerData state) {
        try {
            byte[] bytes = state.toJson().toString().getBytes(StandardCharsets.UTF_8);
            File temporaryFile = new File(file.getPath() + ".tmp");
            try {
                try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
                Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                if (!Arrays.equals(bytes, Files.readAllBytes(file.toPath())))
                    throw new IOException("计时保存校验失败。");
                stored = state;
            } finally {
                if (temporaryFile.exists()) temporaryFile.delete();
            }
        } catch (IOException | JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Synchronized so commits and applyPatch never interleave their copy-and-write steps. The
     * draft is read once at the start, and the editor then sees a copy of stored with that draft
     * already applied.
     */
    public synchronized void commitPending(StateEditor editor) {
        TimerSettings drafts = pending;
        ClockTimerData next = copyState();
        applyPending(next, drafts);
        editor.edit3(next);
        // When sync data exists, ClockSync.mergePendingOps receives the sync block, the old stored
        // state and the edited one before anything is written.
        if (next.sync != null)
            ClockSync.mergePendingOps(next.sync, ClockSync.toJsonState(stored), ClockSync.toJsonState(next));
        try {
            writeAtomically(next);
        } catch (Exception e) {
            // The error is reported only if the failed draft is still the pending one, since a
            // newer draft has its own save queued.
            synchronized (stateLock) {
                if (drafts != null && pending == drafts) {
                    errorMessage = "计时选择保存失败，请重新选择后重试。";
                    if (drafts.onError != null) drafts.onError.accept(errorMessage);
                }
            }
            throw e;
        }
        synchronized (stateLock) {
            // Example: a save starts 200 ms after an edit, and another edit lands during the write
            // and replaces pending. The comparison then fails, so the newer draft stays pending
            // for its own save.
            if (pending == drafts) {
                pending = null;
                errorMessage = "";
            }
        }
        // This is reached only after a successful write.
        if (appContext != null) TimerSoundSync.scheduleSync(appContext);
    }

    public JSONObject clockSettings() throws JSONException {
        // Returns a copy of the stored clock settings with the unsaved draft hours laid over it,
        // so callers see hours not yet written.
        JSONObject clock = new JSONObject(stored.clock.toString());
        TimerSettings drafts = pending;
        if (drafts != null && drafts.startHour != null)
            clock.put("start", drafts.startHour).put("end", drafts.endHour);
        return clock;
    }

    // Debounces saving of the pending selection
    public void scheduleSave() {
        // A new edit clears the previous save error.
        errorMessage = "";
        // cancel(false) drops a save that has not started but never interrupts one in progress.
        // Each save runs 200 ms after the latest call, so edits 100 ms apart produce a single save
        // after the last of them.
        if (debounceTask != null) debounceTask.cancel(false);
        debounceTask = scheduler.schedule(new DelayedTask(15, this), 200L,
                TimeUnit.MILLISECONDS);
    }

    public ClockTimerData.RunningTimer getRecord() {
        // Returns a JSON round-trip copy of the running timer, or null when no timer runs, so
        // callers cannot change stored through it.
        ClockTimerData.RunningTimer run = stored.run;
        return run == null ? null
                : ClockTimerData.RunningTimer.fromJson(run.toJson());
    }

    public String getStatusForId(String operationId) throws JSONException {
        ClockTimerData snapshot = stored;
        // Scans history from the newest end, so the latest entry with the id wins. When nothing
        // matches, the result is an empty string.
        for (int index = snapshot.history.length() - 1; index >= 0; index--) {
            JSONObject item = snapshot.history.getJSONObject(index);
            if (operationId.equals(item.getString("id")))
                return item.getString("status");
        }
        return "";
    }

    /**
     * Applies a sync response to a copy and writes it. Being synchronized with commitPending means
     * neither one overwrites the other's result.
     */
    public synchronized void applyPatch(JSONObject response, JSONObject operations)
            throws JSONException {
        ClockTimerData next = copyState();
        ClockSync.applySyncResponse(next, response, operations);
        writeAtomically(next);
    }

    /**
     * Creates sync metadata: a random client id, an empty epoch, cursor and seq at 0, no entries
     * and no pending ops. Passing an empty object as the previous state makes mergePendingOps
     * compare the whole current state against nothing. getOrCreate calls it before the store is
     * published, and getScheduleJson calls it under the store's monitor.
     */
    public void initState() throws JSONException {
        ClockTimerData next = copyState();
        next.sync = new JSONObject()
                .put("client", UUID.randomUUID().toString())
                .put("epoch", "")
                .put("cursor", 0)
                .put("seq", 0)
                .put("entries", new JSONObject())
                .put("pending", new JSONArray());
        ClockSync.mergePendingOps(next.sync, new JSONObject(), ClockSync.toJsonState(next));
        writeAtomically(next);
    }

    public synchronized JSONObject getScheduleJson() throws JSONException {
        // Sync metadata is created on first use, so the push request always has a sync block to
        // read.
        if (stored.sync == null) initState();
        return ClockSync.buildPushRequest(stored.sync);
    }

    /**
     * Null arguments keep the draft's value, or the stored one when there is no draft. An explicit
     * projectId that matches no stored project throws IllegalStateException and leaves pending
     * untouched. Report hours and onError carry over only from an existing draft; without one they
     * stay null, which applyPending treats as no hour change.
     */
    public void updateProject(String projectId, Boolean enabled) {
        synchronized (stateLock) {
            TimerSettings drafts = pending;
            ClockTimerData snapshot = stored;
            String targetProject = projectId != null ? projectId
                    : drafts != null ? drafts.projectId : snapshot.selected;
            boolean targetEnabled = enabled != null ? enabled
                    : drafts != null ? drafts.enabled : snapshot.down;
            if (projectId != null && snapshot.projects.stream()
                    .noneMatch(i -> targetProject.equals(i.id)))
                throw new IllegalStateException("项目已删除，请重新选择。");
            TimerSettings newDrafts = new TimerSettings(
                    targetProject, targetEnabled,
                    drafts == null ? null : drafts.startHour,
                    drafts == null ? null : drafts.endHour,
                    drafts == null ? null : drafts.onError,
                    drafts == null ? snapshot.uiSection : drafts.scheme,
                    drafts == null ? snapshot.quickEntry : drafts.twelveHour,
                    drafts == null ? snapshot.quickMinutes : drafts.vibrate);
            pending = newDrafts;
            scheduleSave();
        }
    }

    /**
     * mode becomes the draft's onError, the callback commitPending calls with its error message if
     * this draft's save fails.
     */
    public void setReportTime(int startHour, int endHour, Consumer<String> mode) {
        // Both hours must lie in 0..23, so 24 or -1 throws before any draft is built.
        if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23)
            throw new IllegalArgumentException("报时时间无效。");
        synchronized (stateLock) {
            TimerSettings drafts = pending;
            ClockTimerData snapshot = stored;
            TimerSettings newDrafts = new TimerSettings(
                    drafts == null ? snapshot.selected : drafts.projectId,
                    drafts == null ? snapshot.down : drafts.enabled,
                    startHour, endHour, mode,
                    drafts == null ? snapshot.uiSection : drafts.scheme,
                    drafts == null ? snapshot.quickEntry : drafts.twelveHour,
                    drafts == null ? snapshot.quickMinutes : drafts.vibrate);
            pending = newDrafts;
            scheduleSave();
        }
    }

    public void updatePage(Integer page, Boolean twelveHour, Boolean vibrate) {
        // When given, page must be 0, 1 or 2. Null keeps the current value, as it does for
        // twelveHour and vibrate.
        if (page != null && (page < 0 || page > 2))
            throw new IllegalArgumentException("时钟页面无效");
        synchronized (stateLock) {
            TimerSettings drafts = pending;
            ClockTimerData snapshot = stored;
            TimerSettings newDrafts = new TimerSettings(
                    drafts == null ? snapshot.selected : drafts.projectId,
                    drafts == null ? snapshot.down : drafts.enabled,
                    drafts == null ? null : drafts.startHour,
                    drafts == null ? null : drafts.endHour,
                    drafts == null ? null : drafts.onError,
                    page != null ? page
                            : drafts == null ? snapshot.uiSection : drafts.scheme,
                    twelveHour != null ? twelveHour
                            : drafts == null ? snapshot.quickEntry : drafts.twelveHour,
                    vibrate != null ? vibrate
                            : drafts == null ? snapshot.quickMinutes : drafts.vibrate);
            pending = newDrafts;
            scheduleSave();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable draft. Every edit builds a new instance, and commitPending's reference checks
     * depend on that.
     */
    public static final class TimerSettings {
        public final String projectId;
        public final boolean enabled;
        /**
         * Null start and end hours mean the draft leaves the stored report hours alone.
         */
        public final Integer startHour;
        public final Integer endHour;
        public final Consumer<String> onError;
        public final int scheme;
        public final boolean twelveHour;
        public final boolean vibrate;

        public TimerSettings(String projectId, boolean enabled, Integer startHour, Integer endHour,
                      Consumer<String> onError, int scheme, boolean twelveHour, boolean vibrate) {
            this.projectId = projectId;
            this.enabled = enabled;
            this.startHour = startHour;
            this.endHour = endHour;
            this.onError = onError;
            this.scheme = scheme;
            this.twelveHour = twelveHour;
            this.vibrate = vibrate;
        }
    }

    public interface FailureListener {
        void onFailure(AccountStore AccountStore, Exception exception);
    }

    public interface StateEditor {
        /**
         * Called inside commitPending on the copy, after the draft is applied and before the copy
         * is written.
         */
        void edit3(ClockTimerData state);
    }

    public interface StateGuard {
        void edit2(BooleanSupplier consumer);
    }
}
