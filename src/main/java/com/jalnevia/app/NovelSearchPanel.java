/*
 * Builds the novel panel: a search screen with a paged result list, a non-cancelable chapter
 * catalog dialog, and a ChapterReader dialog that shows a chapter's paragraphs and speaks them
 * through NovelPlaybackService. Search and chapter loads go through submitLoad, which cancels the
 * previous tracked load, takes a new requestGeneration claim and runs the request on READ_POOL.
 * requestApi serves paths with source=local from the imported files and sends every other path to
 * the API client. Each task is handed the current user ID and SessionManager.generation along with
 * the panel counters. ChapterReader re-centres a prefetch window on each chapter it loads,
 * registers itself as the playback service's controller when it starts speaking, and queues
 * progress saves on SERIAL_POOL when it stops.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import app.callbacks.FlowCallback;
import functions.KeyFunction;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NovelSearchPanel {
	/**
	 * Keys sent as the source query parameter; SOURCE_NAMES holds the label at the same index, so
	 * the two arrays must keep the same length and order.
	 */
	public static final String[] SOURCES = { "fanqie" };
	public static final String[] SOURCE_NAMES = { "番茄小说" };
	/**
	 * At most three loads from submitLoad run at the same time.
	 */
	public static final ExecutorService READ_POOL = Executors.newFixedThreadPool(3);
	/**
	 * Runs fetchAsync loads and progress saves one at a time, in the order they were submitted.
	 */
	public static final ExecutorService SERIAL_POOL = Executors.newSingleThreadExecutor();

	public interface ReaderHost {
	}

	public final MainActivity activity;
	public final ReaderHost host;
	public final ActivityHolder playbackController;
	public final FlowCallback loaderFactory;
	public final LinearLayout panel;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final ArrayList<NovelItem> results = new ArrayList<>();
	public final Button sourceButton;
	public final CheckBox autoReadCheck;
	public final EditText searchInput;
	public final TextView statusText;
	public final ListView resultList;
	public final Button loadMoreButton;

	public AppDialog dialog;
	public StyledListAdapter adapter;
	public UriSelectHandler cacheStore;
	public ChapterPrefetcher prefetcher;
	/**
	 * Key and chapter-list copy the current prefetcher was built for; prefetch compares them to
	 * decide whether it can reuse it.
	 */
	public String prefetchKey;
	public List<NovelItem> prefetchItems;
	public MainActivity.CancelToken loadSession;
	public Future<?> loadFuture;
	public ChapterReader readerSession;
	public int sourceIndex;
	public String keyword;
	/**
	 * Paging token for the next search page. While it is empty, loadMoreButton is hidden and
	 * search(true) returns at once.
	 */
	public String cursor;
	/**
	 * Set by search and cleared by stopAndReset; search(true) is ignored while it is true.
	 */
	public boolean loading;
	/**
	 * loadGeneration is bumped only by fetchAsync. requestGeneration is bumped by submitLoad, a
	 * new search, stopAndReset and ChapterReader.stopReading, so a claim captured before any of
	 * these no longer equals the current value.
	 */
	public int loadGeneration;
	public int requestGeneration;

	public NovelSearchPanel(MainActivity activity) {
		this.keyword = "";
		this.cursor = "";
		this.prefetchKey = "";
		this.prefetchItems = Collections.emptyList();
		this.activity = activity;
		this.host = new ReaderHost() {};
		this.playbackController = new ActivityHolder(activity);
		this.loaderFactory = new FlowCallback(this, activity, 10);
		SharedPreferences prefs = activity.getSharedPreferences("novel_reader", MainActivity.MODE_PRIVATE);
		// The stored index is clamped into the array's range; with one source, a stored 3 gives
		// min(0, 3) = 0.
		sourceIndex = Math.max(0, Math.min(SOURCES.length - 1, prefs.getInt("source", 0)));

		panel = createColumn();
		TextView title = createTextView("阅读");
		title.setAccessibilityHeading(true);
		panel.addView(title);
		sourceButton = addButton(panel, SOURCE_NAMES[sourceIndex], new TaskDispatchRunnable2(this, activity, 1));
		activity.bindSelection(sourceButton, new PlayerControlBridge(this));
		addButton(panel, "我读的", new ReadingListLoader(this, 0));
		addButton(panel, "导入本地小说", new app.audio.TaskRunnable(19, this));
		autoReadCheck = new CheckBox(activity);
		autoReadCheck.setText("自动朗读");
		// Auto-read defaults to on when the preference has never been written.
		autoReadCheck.setChecked(prefs.getBoolean("auto_read", true));
		panel.addView(autoReadCheck);
		autoReadCheck.setOnCheckedChangeListener(new CheckedChangeListener2(this, activity));
		searchInput = new EditText(activity);
		searchInput.setSingleLine(true);
		searchInput.setHint("书名或作者");
		searchInput.setContentDescription(null);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		panel.addView(searchInput, new LinearLayout.LayoutParams(-1, -2));
		addButton(panel, "搜索", new ReadingListLoader(this, 1));
		searchInput.setOnEditorActionListener(new SubmitOnEnterListener(this));
		statusText = createTextView("输入书名或作者搜索小说。");
		panel.addView(statusText);
		resultList = new ListView(activity);
		resultList.setContentDescription("小说搜索结果");
		panel.addView(resultList, new LinearLayout.LayoutParams(-1, 0, 1));
		loadMoreButton = addButton(panel, "加载更多", new app.audio.DelayedTask(24, this));
		// Stays hidden until refreshList finds a non-empty cursor.
		loadMoreButton.setVisibility(View.GONE);
		resultList.setOnItemClickListener(new ItemClickDispatcher(2, this));
		activity.showPage(panel, true, false);
	}

	/**
	 * Vertical column with 12dp side padding converted to pixels by activity.dp; used for the
	 * panel, the catalog dialog and the reader layout.
	 */
	public final LinearLayout createColumn() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(activity.dp(12), 0, activity.dp(12), 0);
		return layout;
	}

	/**
	 * Made focusable so the text can take focus like a control.
	 */
	public final TextView createTextView(String text) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(18);
		view.setFocusable(true);
		return view;
	}

	/**
	 * Adds a full-width, wrap-height button whose click runs through RunOnClickListener. The
	 * button is returned so callers can keep it or replace its layout params, as the reader's
	 * button rows do.
	 */
	public final Button addButton(LinearLayout parent, String text, Runnable click) {
		Button button = new Button(activity);
		button.setText(text);
		parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
		button.setOnClickListener(new RunOnClickListener(2, click));
		return button;
	}

	/**
	 * Ignores out-of-range indexes and the source already selected. Otherwise it stops the reader
	 * and any load first, then persists the choice and clears results, cursor and keyword, so
	 * search(true) cannot ask the new source for the old keyword's next page.
	 */
	public final void switchSource(int index) {
		if (index < 0 || index >= SOURCES.length || index == sourceIndex) {
			return;
		}
		stopAndReset();
		sourceIndex = index;
		sourceButton.setText(SOURCE_NAMES[sourceIndex]);
		activity.getSharedPreferences("novel_reader", MainActivity.MODE_PRIVATE).edit().putInt("source", sourceIndex).apply();
		results.clear();
		cursor = "";
		keyword = "";
		refreshList();
		TextSetter.setTextIfChanged(statusText, "输入书名或作者搜索小说。");
		activity.refreshTitle();
	}

	/**
	 * Stops and detaches the open reader, drops the prefetch window and cancels the pending load.
	 * requestGeneration is bumped before cancelPending, so the cancelled task's claim no longer
	 * matches by the time the cancel lands.
	 */
	public final void stopAndReset() {
		if (readerSession != null) {
			readerSession.stopReading();
			NovelPlaybackService.releaseController(readerSession);
		}
		resetPrefetch();
		requestGeneration++;
		cancelPending();
		loading = false;
		// submitLoad sets a status beginning with 正在 while a load is under way. Only that text is
		// replaced, so a result or error message already shown stays.
		if (statusText.getText().toString().startsWith("正在")) {
			TextSetter.setTextIfChanged(statusText, "加载已取消，可重新搜索。");
		}
		loadMoreButton.setEnabled(true);
	}

	/**
	 * append=true asks for the next page of the saved keyword using cursor. append=false starts a
	 * new search from the input box, cancelling the load in flight and clearing the list before
	 * anything is sent.
	 */
	public final void search(boolean append) {
		if (append && (loading || cursor.isEmpty())) {
			return;
		}
		String text = append ? keyword : ai.onnxruntime.a_2.f(searchInput);
		if (!append) {
			cancelPending();
			requestGeneration++;
			results.clear();
			cursor = "";
			keyword = text;
			refreshList();
		}
		// An empty query still clears the list above, then stops with a prompt instead of sending
		// a request.
		if (text.isEmpty()) {
			TextSetter.setTextIfChanged(statusText, "请输入书名或作者。");
			searchInput.requestFocus();
			return;
		}
		// The tracker value is read right after bumpGeneration and handed to SearchPageCallback,
		// together with the cursor used and the append flag.
		AccessibilityFocusTracker focusTracker = activity.focusTracker;
		focusTracker.bumpGeneration();
		long claim = focusTracker.isFirstFocus;
		loading = true;
		loadMoreButton.setEnabled(false);
		final String requestCursor = append ? cursor : "";
		// Example: keyword "a b" with an empty cursor gives
		// /api/novels/search?source=<key>&q=a+b&cursor= with nothing after cursor=.
		fetchWithRetry("/api/novels/search?source=" + SOURCES[sourceIndex] + "&q=" + encodeUrlParam(text) + "&cursor=" + encodeUrlParam(requestCursor), statusText, new ConditionSupplier2(2, this), new SearchPageCallback(this, requestCursor, append, claim), new TaskRunnable3(5), null, -1);
	}

	/**
	 * When the path is under /api/novels/ with source=local, it is parsed as a relative URI under
	 * a fixed https base so Uri can give its path and query, and it is answered from localStore.
	 * Every other path is sent as a GET through MainActivity.ApiClient.request.
	 * owner.throwIfCancelled is checked on entry, before each shelf file and after a chapter read,
	 * so a cancelled load stops between these steps.
	 */
	public final JSONObject requestApi(String endpoint, MainActivity.ReaderHost owner, LocalNovelStore localStore) throws IOException, JSONException {
		JSONObject response;
		// Local novels are answered from the imported files instead of the server.
		if (endpoint.startsWith("/api/novels/") && "local".equals(Uri.parse("https://local.invalid".concat(endpoint)).getQueryParameter("source"))) {
			owner.throwIfCancelled();
			Uri uri = Uri.parse("https://local.invalid".concat(endpoint));
			if (!"local".equals(uri.getQueryParameter("source"))) {
				throw new IOException("本地来源无效");
			}
			String path = uri.getPath();
			JSONObject result = new JSONObject().put("ok", true);
			JSONArray items;
			if ("/api/novels/books".equals(path)) {
				items = new JSONArray();
				// The shelf's folder is made by the first import; before it the shelf is empty.
				File[] files = localStore.directory.isDirectory() ? localStore.directory.listFiles(new JsonFileFilter(localStore)) : new File[0];
				// listFiles returns null on an I/O error even when the directory exists.
				if (files == null) {
					throw new IOException("无法读取本地书架");
				}
				Arrays.sort(files, Comparator.comparing(new KeyFunction(1)));
				for (File file : files) {
					owner.throwIfCancelled();
					String name = file.getName();
					String prefix = localStore.filePrefix;
					// Shelf file names are the store prefix followed by a 64-character book ID;
					// that ID is cut out and its index read. A name shorter than the prefix plus
					// 64 characters throws StringIndexOutOfBoundsException.
					JSONObject index = localStore.readIndex(name.substring(prefix.length(), prefix.length() + 64));
					// Local books always carry an empty author.
					items.put(new JSONObject().put("id", index.getString("id")).put("title", index.getString("title")).put("author", ""));
				}
			} else {
				String bookId = uri.getQueryParameter("book");
				// A missing book parameter is passed to readIndex as an empty ID.
				JSONObject index = localStore.readIndex(bookId != null ? bookId : "");
				// catalog returns the index's items array as it is, and chapter looks up one item
				// by ID. Any other path is rejected.
				if (!"/api/novels/catalog".equals(path)) {
					if (!"/api/novels/chapter".equals(path)) {
						throw new IOException("本地小说操作无效");
					}
					String chapterId = uri.getQueryParameter("chapter");
					JSONArray chapters = index.getJSONArray("items");
					for (int position = 0; position < chapters.length(); position++) {
						JSONObject chapter = chapters.getJSONObject(position);
						if (!chapter.getString("id").equals(chapterId)) {
							continue;
						}
						long offset = chapter.getLong("offset");
						int length = chapter.getInt("length");
						// The range must be 1 to 48000 bytes and lie inside the book's recorded
						// byte size. Example: offset 1000, length 500 and bytes 1400 give 1500 >
						// 1400, so it is rejected. The sum is computed as a long, so it cannot
						// overflow int.
						if (offset < 0L || length < 1 || length > 48000 || length + offset > index.getLong("bytes")) {
							throw new IOException("本地章节范围无效");
						}
						byte[] bytes = new byte[length];
						// try-with-resources closes the file even if seek or readFully fails.
						// readFully throws EOFException when the file is shorter than the range.
						try (RandomAccessFile file = new RandomAccessFile(localStore.bookFile(bookId, ".txt"), "r")) {
							file.seek(offset);
							file.readFully(bytes);
						}
						owner.throwIfCancelled();
						// Offsets count bytes in the .txt file, not characters; the slice is
						// decoded as UTF-8.
						return result.put("book", bookId).put("chapter", chapterId).put("text", new String(bytes, StandardCharsets.UTF_8));
					}
					// Reached when no item in the index has the requested chapter ID.
					throw new IOException("本地章节不存在，请重新导入原TXT。");
				}
				items = index.getJSONArray("items");
			}
			response = result.put("items", items);
		} else {
			response = MainActivity.ApiClient.request(55, owner, "GET", endpoint, "", null);
		}
		return response;
	}

	/**
	 * URLEncoder uses form encoding: a space becomes + and non-ASCII text becomes UTF-8 percent
	 * escapes, so "a b" gives "a+b". UTF-8 is always supported by Java, so the checked exception
	 * is only rethrown unchecked.
	 */
	public static String encodeUrlParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns the prefetcher for this catalog, re-centred on chapter center. The existing one is
	 * reused only when the key (user ID, SessionManager.generation, source, book ID) is unchanged
	 * and the list has the same size, with the same ID and availability at every position.
	 * Otherwise the old one is closed and a new one is built over a private copy of the list.
	 * Example: a refreshed catalog that marks chapter 5 available fails the check, and prefetching
	 * starts over.
	 */
	public final ChapterPrefetcher prefetch(String sourceKey, NovelItem book, ArrayList<NovelItem> chapters, int center) {
		String key = ReadProgressStore.currentUserId(activity) + ":" + SessionManager.generation + ":" + sourceKey + ":" + book.id;
		boolean reusable = false;
		if (prefetcher != null && prefetchKey.equals(key) && prefetchItems.size() == chapters.size()) {
			reusable = true;
			for (int index = 0; index < chapters.size(); index++) {
				NovelItem cached = prefetchItems.get(index);
				NovelItem chapter = chapters.get(index);
				if (!cached.id.equals(chapter.id) || cached.available != chapter.available) {
					reusable = false;
					break;
				}
			}
		}
		if (!reusable) {
			resetPrefetch();
			prefetchKey = key;
			LocalNovelStore local = new LocalNovelStore(activity, ReadProgressStore.currentUserId(activity));
			prefetchItems = new ArrayList<>(chapters);
			prefetcher = new ChapterPrefetcher(prefetchItems.size(), new ChapterLoader(this, prefetchItems, sourceKey, book, local));
		}
		ChapterPrefetcher current = prefetcher;
		// Re-center the prefetch window and cancel requests that fell out of it.
		synchronized (current) {
			if (!current.closed) {
				// Clamped into 0..count-1. Example: center 12 with 10 chapters gives 9. With 0
				// chapters, min gives -1 and max lifts it to 0.
				current.windowStart = Math.max(0, Math.min(center, current.count - 1));
				current.cache.keySet().removeIf(new MatchPredicate(4, current));
				current.requested.removeIf(new MatchPredicate(4, current));
				// Iterates a copy of the keys because entries are removed from pending inside the
				// loop.
				for (Integer index : new ArrayList<>(current.pending.keySet())) {
					if (!current.isInWindow(index)) {
						ChapterPrefetcher.PendingLoad request = current.pending.remove(index);
						// The dropped request's progress is cancelled and its future completed
						// with CancellationException, so anything waiting on it is released.
						request.progress.cancel();
						request.future.completeExceptionally(new CancellationException());
					}
				}
				// The prefetching flag keeps a second worker from being queued while one is
				// already scheduled for this prefetcher.
				if (!current.prefetching) {
					current.prefetching = true;
					ChapterPrefetcher.prefetchPool.execute(new app.audio.TaskRunnable(18, current));
				}
			}
		}
		return prefetcher;
	}

	/**
	 * Clears both key and list, so the next prefetch call always builds a new prefetcher.
	 */
	public final void resetPrefetch() {
		if (prefetcher != null) {
			prefetcher.close();
		}
		prefetcher = null;
		prefetchKey = "";
		prefetchItems = Collections.emptyList();
	}

	/**
	 * The adapter is created once over the results list itself, so later calls only notify it of
	 * changes made to that list.
	 */
	public final void refreshList() {
		if (adapter == null) {
			adapter = createAdapter(results);
			resultList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		loadMoreButton.setVisibility(cursor.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Also used by the reader for paragraph texts, and with an empty list while a chapter loads.
	 */
	public final StyledListAdapter createAdapter(List items) {
		return new StyledListAdapter(this, activity, items);
	}

	/**
	 * Opens a non-cancelable catalog dialog for one book from the remote source or the local
	 * shelf. One CatalogLoadTask serves both the first load and the retry button. It shares the
	 * loaded list with the item click handler and receives seedCatalog plus the user ID and
	 * session generation from when the dialog opened.
	 */
	public final void openChapterList(String sourceKey, NovelItem book, JSONObject seedCatalog) {
		if (!"fanqie".equals(sourceKey) && !"local".equals(sourceKey)) {
			TextSetter.setTextIfChanged(statusText, "阅读来源无效。");
			return;
		}
		LinearLayout content = createColumn();
		TextView heading = createTextView("");
		content.addView(heading);
		ListView chapterList = new ListView(activity);
		chapterList.setContentDescription(book.title + "章节目录");
		content.addView(chapterList, new LinearLayout.LayoutParams(-1, 0, 1));
		AppDialog.Builder builder = new AppDialog.Builder(activity);
		builder.title = buildTitle(sourceKey, book);
		builder.view = content;
		builder.cancelable = false;
		AppDialog chapters = new AppDialog(builder);
		ArrayList<NovelItem> loaded = new ArrayList<>();
		Button retry = new Button(activity);
		retry.setText("重试");
		content.addView(retry);
		retry.setVisibility(View.GONE);
		CatalogLoadTask load = new CatalogLoadTask(this, retry, loaded, chapterList, sourceKey, book, heading, chapters, ReadProgressStore.currentUserId(activity), SessionManager.generation, seedCatalog);
		retry.setOnClickListener(new RunOnClickListener2(2, load));
		chapterList.setOnItemClickListener(new ItemClickHandler(this, loaded, sourceKey, book));
		chapters.dismissListener = new DismissActionListener(this, 0);
		chapters.show();
		load.run();
	}

	/**
	 * Queues a load on SERIAL_POOL only while the panel is the visible screen and ownerDialog is
	 * the top dialog. It claims a new loadGeneration but reads requestGeneration without bumping
	 * it, so unlike submitLoad it neither cancels nor outdates the panel's tracked load.
	 */
	public final void fetchAsync(String path, NovelItem book, AppDialog ownerDialog, TextView progress, Runnable ready, ResultCallback success) {
		if (!isActive() || activity.dialogStack.top() != ownerDialog) {
			return;
		}
		String userId = ReadProgressStore.currentUserId(activity);
		long generation = SessionManager.generation;
		final int loadClaim = ++loadGeneration;
		final int panelClaim = requestGeneration;
		SERIAL_POOL.execute(new LoadBookRunnable(this, path, userId, book, loadClaim, panelClaim, ownerDialog, generation, success, progress, ready));
	}

	/**
	 * Hands submitLoad a RequestAdapter built from the path, a LocalNovelStore for the current
	 * user, and the prefetcher with the chapter position. Search passes a null prefetcher and
	 * position -1.
	 */
	public final void fetchWithRetry(String path, TextView progress, BooleanSupplier active, JsonConsumer ready, Runnable failed, ChapterPrefetcher prefetcher, int position) {
		LocalNovelStore local = new LocalNovelStore(activity, ReadProgressStore.currentUserId(activity));
		submitLoad(progress, active, ready, failed, new RequestAdapter(this, prefetcher, path, local, position));
	}

	/**
	 * Cancels the previous token and future, then stores a fresh CancelToken and requestGeneration
	 * claim for the new task. The user ID and session generation are read before submission and
	 * passed with the claim to ChapterLoadTask on READ_POOL.
	 */
	public final void submitLoad(TextView progress, BooleanSupplier active, JsonConsumer ready, Runnable failed, RequestFunction request) {
		String userId = ReadProgressStore.currentUserId(activity);
		long generation = SessionManager.generation;
		cancelPending();
		MainActivity.CancelToken owner = loadSession = new MainActivity.CancelToken();
		final int claim = ++requestGeneration;
		TextSetter.setTextIfChanged(progress, "正在加载，请稍候。");
		loadFuture = READ_POOL.submit(new ChapterLoadTask(this, request, owner, claim, userId, generation, active, progress, failed, ready));
	}

	/**
	 * Signals the token first, then cancels the future with interruption. Either may be null
	 * before the first load.
	 */
	public final void cancelPending() {
		MainActivity.CancelToken owner = loadSession;
		if (owner != null) {
			owner.cancel();
		}
		Future<?> future = loadFuture;
		if (future != null) {
			future.cancel(true);
		}
	}

	/**
	 * True only while this panel is the activity's current panel on screen 5 and the activity is
	 * neither finishing nor destroyed.
	 */
	public final boolean isActive() {
		return activity.currentPanel == this && activity.currentScreen == 5 && !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * Example: with an available reader whose player is not reading, playing false and paused
	 * false, the result is the header text plus " · 阅读中". It ends in 正在朗读 while reading or
	 * playing, and in 朗读已暂停 when paused. Without an available reader, the result is 阅读 · followed
	 * by the source name.
	 */
	public final String currentTitle() {
		ChapterReader reader = readerSession;
		StringBuilder builder;
		String state;
		if (reader != null && reader.isAvailable()) {
			builder = new StringBuilder();
			builder.append(reader.host.messageView.getText());
			builder.append(" · ");
			state = !reader.player.reading && !reader.playing ? reader.paused ? "朗读已暂停" : "阅读中" : "正在朗读";
		} else {
			builder = new StringBuilder("阅读 · ");
			state = SOURCE_NAMES[sourceIndex];
		}
		return builder.append(state).toString();
	}

	/**
	 * Any previous reader is released before it is replaced, so a single ChapterReader holds the
	 * ticker and the playback controller. The new reader is attached and shown before loadChapter,
	 * whose isAvailable check needs the host dialog at the top of the dialog stack. The progress
	 * ticker first runs 500 ms later.
	 */
	public final void startReading(String sourceKey, NovelItem book, ArrayList<NovelItem> catalog, int chapter, int offset) {
		if (readerSession != null) {
			readerSession.release();
		}
		readerSession = new ChapterReader(sourceKey, book, catalog, chapter, offset);
		// A reader opened by the user keeps its reading record (我读的) as it stops and moves on.
		readerSession.autoSave = true;
		activity.attachReader(readerSession);
		readerSession.host.show();
		readerSession.loadChapter(false, autoReadCheck.isChecked());
		mainHandler.postDelayed(readerSession.progressTicker, 500L);
	}

	/**
	 * Receives a successful parsed response and may throw JSONException while reading it.
	 */
	public interface JsonConsumer {
		void accept(JSONObject response) throws JSONException;
	}

	/**
	 * One load step, run with the load's CancelToken so it can stop early when cancelled.
	 */
	public interface RequestFunction {
		JSONObject request(MainActivity.CancelToken owner) throws Exception;
	}

	public interface ResultCallback {
		void accept(JSONObject response) throws JSONException;
	}

	/**
	 * One row of search results, shelf or catalog. getString throws when id or title is missing,
	 * and an empty value is rejected as well. author defaults to empty and available to true.
	 */
	public static final class NovelItem {
		public final String id;
		public final String title;
		public final String author;
		public final boolean available;

		public NovelItem(JSONObject object) throws JSONException {
			id = object.getString("id");
			title = object.getString("title");
			author = object.optString("author");
			available = object.optBoolean("available", true);
			if (id.isEmpty() || title.isEmpty()) {
				throw new JSONException("小说条目信息不完整");
			}
		}

		@Override
		public final String toString() {
			return title + (author.isEmpty() ? "" : "，" + author) + (available ? "" : "，需要站点授权");
		}
	}

	/**
	 * Any key other than local must be in SOURCES; otherwise indexOf gives -1 and reading
	 * SOURCE_NAMES at -1 throws ArrayIndexOutOfBoundsException.
	 */
	public static String buildTitle(String sourceKey, NovelItem book) {
		return "阅读 · " + ("local".equals(sourceKey) ? "本地小说" : SOURCE_NAMES[Arrays.asList(SOURCES).indexOf(sourceKey)]) + " · " + book.title;
	}

	/**
	 * Example: items with IDs a, b, a give rows a and b, keeping the first occurrence. A _rows
	 * value is returned as the same list, unchecked and without the duplicate filter.
	 */
	public static ArrayList<NovelItem> parseItems(JSONObject response) throws JSONException {
		// Accept either already parsed rows or one page of API items without duplicate IDs.
		if (response.opt("_rows") instanceof ArrayList) {
			return (ArrayList<NovelItem>) response.opt("_rows");
		}
		JSONArray rows = response.getJSONArray("items");
		ArrayList<NovelItem> parsed = new ArrayList<>();
		HashSet<String> ids = new HashSet<>();
		for (int index = 0; index < rows.length(); index++) {
			NovelItem item = new NovelItem(rows.getJSONObject(index));
			if (ids.add(item.id)) {
				parsed.add(item);
			}
		}
		return parsed;
	}

	/**
	 * requestedChapter holds the chapter requested and chapterIndex the chapter whose text is shown,
	 * -1 until one loads.
	 */
	public final class ChapterReader implements NovelPlaybackService.PlaybackController {
		// The panel this reader belongs to, for the reader's tasks (owner.autoReadCheck, mainHandler, ...).
		public final NovelSearchPanel owner = NovelSearchPanel.this;
		/**
		 * The user ID and SessionManager.generation captured at creation; isAvailable and
		 * progressTicker compare them with the current values.
		 */
		public final String ownerKey;
		public final String sourceKey;
		public final NovelItem book;
		public final ArrayList<NovelItem> chapters;
		public final AppDialog host;
		public final SpeechChunkReader player;
		public final LinearLayout layout;
		public final ListView chapterList;
		public final TextView statusLabel;
		public final Button prevButton;
		public final Button playButton;
		public final Button nextButton;
		public final Button retryButton;
		public final long sessionGeneration;
		public final Runnable progressTicker;
		/**
		 * Paragraph texts and matching positions of the chapter on screen. Both start empty, and
		 * stopReading shows itemTexts again after a cancelled load.
		 */
		public String[] itemTexts;
		public int[] itemPositions;
		public int chapterIndex;
		/**
		 * generation numbers progress saves. playGeneration is bumped by every start and stop, so
		 * claims taken by an earlier start or save no longer match.
		 */
		public int generation;
		public int playGeneration;
		public int requestedChapter;
		public int startOffset;
		public boolean playing;
		public boolean paused;
		public boolean chapterLoading;
		public boolean autoSave;
		public long createdAt;
		public boolean released;
		// A start is waiting for NovelPlaybackService to run its SpeechStartTask.
		public boolean preparing;
		// Cleared by ChapterParagraphCallback each time a chapter's text is installed.
		public boolean shortTextLoaded;
		public boolean shortTextFailed;
		public boolean waitingForShortText;
		public boolean restoredPlaybackStarting;

		/**
		 * Copies the catalog, so later changes to the caller's list cannot shift chapter
		 * positions. Builds the dialog and the speech player but loads nothing; startReading calls
		 * loadChapter afterwards.
		 */
		public ChapterReader(String sourceKey, NovelItem book, ArrayList<NovelItem> chapters, int chapterIndex, int readOffset) {
			layout = createColumn();
			statusLabel = createTextView("");
			chapterList = new ListView(activity);
			itemTexts = new String[0];
			itemPositions = new int[0];
			this.chapterIndex = -1;
			progressTicker = new Runnable() {
				@Override
				public void run() {
					// Runs every 500 ms until released. When the signed-in user or the session
					// generation changes, it stops reading, drops prefetching, gives up the
					// playback service and does not reschedule.
					if (released) {
						return;
					}
					if (!ownerKey.equals(ReadProgressStore.currentUserId(activity)) || sessionGeneration != SessionManager.generation) {
						stopReading();
						resetPrefetch();
						NovelPlaybackService.releaseController(ChapterReader.this);
						TextSetter.setTextIfChanged(statusLabel, "账号已改变，朗读已停止，请返回后重新打开。");
						return;
					}
					mainHandler.postDelayed(this, 500L);
				}
			};
			this.sourceKey = sourceKey;
			this.book = book;
			this.chapters = new ArrayList<>(chapters);
			requestedChapter = chapterIndex;
			startOffset = readOffset;
			ownerKey = ReadProgressStore.currentUserId(activity);
			sessionGeneration = SessionManager.generation;
			CheckBox saveToggle = new CheckBox(activity);
			saveToggle.setText("自动朗读");
			// Starts with the panel's auto-read setting; CheckedSyncListener handles later
			// changes.
			saveToggle.setChecked(autoReadCheck.isChecked());
			layout.addView(saveToggle);
			saveToggle.setOnCheckedChangeListener(new CheckedSyncListener(this));
			layout.addView(statusLabel);
			chapterList.setContentDescription("章节正文，点击段落开始朗读");
			layout.addView(chapterList, new LinearLayout.LayoutParams(-1, 0, 1));
			AppDialog.Builder builder = new AppDialog.Builder(activity);
			builder.title = buildTitle(sourceKey, book);
			builder.view = layout;
			builder.cancelable = false;
			host = new AppDialog(builder);
			MainActivity owner = (MainActivity) loaderFactory.argument;
			player = new SpeechChunkReader(new SpeechEngine(owner, new TextResultHandler(this, 0)::accept, false), new ChapterReadRunnable(this, chapters, 0));
			player.onComplete = new ReaderTask(this, 0);
			player.onError = new TextResultHandler(this, 1);
			LinearLayout nav = new LinearLayout(activity);
			layout.addView(nav);
			prevButton = addButton(nav, "上一章", new StepRunnable(this, 0));
			playButton = addButton(nav, "朗读", new ReaderTask(this, 1));
			nextButton = addButton(nav, "下一章", new app.audio.TransferDoneCallback(this, chapters, 27));
			// Equal weights give the three navigation buttons the same width.
			for (int index = 0; index < nav.getChildCount(); index++) {
				nav.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
			}
			LinearLayout recovery = new LinearLayout(activity);
			layout.addView(recovery);
			retryButton = addButton(recovery, "重试", new StepRunnable(this, 1));
			retryButton.setVisibility(View.GONE);
			// 语音设置 (MenuActionListener 1) opens at any time: it pauses a reading under way and resumes it after.
			addButton(recovery, "语音设置", new TaskRunnable3(3)).setOnClickListener(new MenuActionListener(activity, 1));
			for (int index = 0; index < recovery.getChildCount(); index++) {
				recovery.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
			}
			chapterList.setOnItemClickListener(new ItemClickDispatcher(3, this));
			host.dismissListener = new DismissAction3(2, this);
		}

		/**
		 * Loads requestedChapter, re-centring the prefetch window on it first. chapterIndex keeps
		 * naming the chapter already shown until the new text arrives. playing is set to autoplay,
		 * so the play button reads 停止 during an auto-read load. Example: requesting chapter 0 of 3
		 * disables previous and enables next.
		 */
		public final void loadChapter(boolean restoreFocus, boolean autoplay) {
			if (!isAvailable()) {
				return;
			}
			AccessibilityFocusTracker focusTracker = activity.focusTracker;
			focusTracker.bumpGeneration();
			long focusClaim = focusTracker.isFirstFocus;
			int requestedIndex = requestedChapter;
			NovelItem chapter = chapters.get(requestedIndex);
			ChapterPrefetcher chapterWindow = prefetch(sourceKey, book, chapters, requestedIndex);
			chapterLoading = true;
			playing = autoplay;
			retryButton.setVisibility(View.GONE);
			updateButtons();
			prevButton.setEnabled(requestedChapter > 0);
			nextButton.setEnabled(requestedChapter + 1 < chapters.size());
			// The paragraph list is emptied while the chapter loads.
			chapterList.setAdapter(createAdapter(Collections.emptyList()));
			host.messageView.setText(buildTitle(sourceKey, book) + " · " + chapter.title);
			activity.refreshTitle();
			// ChapterParagraphCallback receives the index captured above, and ReaderTask 2 is run
			// when the load fails.
			fetchWithRetry(ai.onnxruntime.b_2.h("/api/novels/chapter?source=", sourceKey, "&book=").append(encodeUrlParam(book.id)).append("&chapter=").append(encodeUrlParam(chapter.id)).toString(), statusLabel, new ConditionSupplier2(3, this), new ChapterParagraphCallback(this, chapter, requestedIndex, restoreFocus, focusClaim, autoplay), new ReaderTask(this, 2), chapterWindow, requestedIndex);
		}

		/**
		 * Ignored unless the reader is available and the requested chapter's text is loaded and
		 * not reloading. It takes a new playGeneration claim and pauses a different reader holding
		 * the service. It then registers this reader through a WeakReference, queues the
		 * SpeechStartTask as the pending action and starts the foreground service with a bumped
		 * service generation. The StartTimeoutTask posted for 10 s later carries that same
		 * generation.
		 */
		public final void startPlayback(int offset) {
			if (!isAvailable() || chapterIndex < 0 || chapterIndex != requestedChapter || chapterLoading) {
				return;
			}
			int claim = ++playGeneration;
			player.stopSpeaking();
			playing = true;
			preparing = true;
			updateButtons();
			SpeechStartTask start = new SpeechStartTask(this, claim, offset);
			Context context = playbackController.activity;
			NovelPlaybackService.PlaybackController previous = NovelPlaybackService.controller.get();
			if (previous != null && previous != this) {
				previous.pause();
			}
			NovelPlaybackService.controller = new WeakReference<>(this);
			NovelPlaybackService.pendingAction = start;
			long serviceGeneration = NovelPlaybackService.generation + 1L;
			NovelPlaybackService.generation = serviceGeneration;
			try {
				context.startForegroundService(new Intent(context, NovelPlaybackService.class).putExtra("generation", serviceGeneration));
				new Handler(Looper.getMainLooper()).postDelayed(new StartTimeoutTask(serviceGeneration, this), 10000L);
			} catch (Exception error) {
				NovelPlaybackService.pendingAction = null;
				NovelPlaybackService.releaseController(this);
				showError("无法启动后台朗读，请检查权限设置后重试。");
			}
		}

		/**
		 * Does nothing before a chapter is shown or when autoSave is off. completed is true once
		 * readPosition reaches the text length, e.g. 3000 of 3000. The chapter index,
		 * playGeneration and a new save number are captured for SaveProgressTask on SERIAL_POOL,
		 * so saves run in order. A JSON failure shows a message and is rethrown unchecked.
		 */
		public final void saveProgress(Runnable saved) {
			NovelItem book = this.book;
			if (chapterIndex < 0 || !autoSave) {
				return;
			}
			try {
				NovelItem chapter = chapters.get(chapterIndex);
				JSONObject progress = new JSONObject().put("source", sourceKey).put("book", book.id).put("title", book.title).put("author", book.author).put("chapter", chapter.id).put("chapterTitle", chapter.title).put("offset", player.readPosition).put("completed", player.readPosition >= player.text.length()).put("updatedAt", System.currentTimeMillis());
				final int localGeneration = ++generation;
				final int claim = playGeneration;
				final int chapter0 = chapterIndex;
				SERIAL_POOL.execute(new SaveProgressTask(this, progress, localGeneration, claim, chapter0, saved));
			} catch (Exception error) {
				TextSetter.setTextIfChanged(statusLabel, "阅读记录保存失败，请点击停止朗读重试。");
				throw new IllegalStateException(error);
			}
		}

		/**
		 * playGeneration is bumped first, so a SpeechStartTask already queued holds an older
		 * claim. A chapter load in progress is cancelled, and the reader falls back to the chapter
		 * still on screen, restoring its paragraphs, title and buttons; if none was shown yet,
		 * only the message changes. The progress save runs last, and any failure it throws is
		 * swallowed here.
		 */
		public final void stopReading() {
			playGeneration++;
			resetPlayback();
			activity.refreshTitle();
			if (chapterLoading) {
				cancelPending();
				requestGeneration++;
				chapterLoading = false;
				playing = false;
				if (chapterIndex >= 0) {
					requestedChapter = chapterIndex;
					chapterList.setAdapter(createAdapter(Arrays.asList(itemTexts)));
					host.messageView.setText(buildTitle(sourceKey, book) + " · " + chapters.get(chapterIndex).title);
					prevButton.setEnabled(requestedChapter > 0);
					nextButton.setEnabled(requestedChapter + 1 < chapters.size());
				}
				statusLabel.setText("加载已取消，可重试。");
			} else {
				statusLabel.setText("朗读已暂停。");
			}
			updateButtons();
			if (autoSave) {
				try {
					saveProgress(new TaskRunnable3(6));
				} catch (Exception ignored) {
				}
			}
		}

		/**
		 * Clears playing, paused and preparing. pause sets paused again after calling this.
		 */
		public final void resetPlayback() {
			player.stopSpeaking();
			preparing = false;
			paused = false;
			playing = false;
			updateButtons();
		}

		@Override
		public final void pause() {
			// paused must be set after stopReading, because its resetPlayback clears the flag.
			stopReading();
			paused = true;
		}

		@Override
		public final void play() {
			if (isPlaying() || chapterLoading || !isAvailable() || chapterIndex < 0) {
				return;
			}
			// Resumes from the player's current read position.
			startPlayback(player.readPosition);
		}

		@Override
		public final void skip(int direction) {
			if (!isAvailable()) {
				return;
			}
			int next = requestedChapter + direction;
			if (next < 0 || next >= chapters.size()) {
				return;
			}
			stopReading();
			requestedChapter = next;
			startOffset = 0;
			loadChapter(false, autoReadCheck.isChecked());
		}

		/**
		 * Play is enabled only when a chapter is shown and it is the requested one (or playing is
		 * set), and not during a load unless playing. Example: chapter 2 shown, chapter 3 loading,
		 * playing false: the button is disabled. Service state is touched only when this reader is
		 * the registered controller: a pending start is dropped once nothing plays, and a failed
		 * notification update releases the service.
		 */
		public final void updateButtons() {
			playButton.setText(player.reading || playing ? "停止" : "朗读");
			playButton.setEnabled(chapterIndex >= 0 && (chapterIndex == requestedChapter || playing) && (!chapterLoading || playing));
			if (NovelPlaybackService.controller.get() == this) {
				if (!isPlaying()) {
					NovelPlaybackService.pendingAction = null;
				}
				NovelPlaybackService service = NovelPlaybackService.instance;
				if (service != null) {
					try {
						service.updateNotification();
					} catch (Exception error) {
						NovelPlaybackService.releaseController(this);
						showError("朗读通知更新失败，请检查权限设置后重试。");
					}
				}
			}
		}

		@Override
		public final void showError(String message) {
			if (released) {
				return;
			}
			stopReading();
			TextSetter.setTextIfChanged(statusLabel, message);
		}

		/**
		 * A second call returns at once. stopReading runs first; released then makes later
		 * showError calls and ticker runs return immediately. The ticker and the speech engine are
		 * shut down after, and RuntimeExceptions from the engine are ignored.
		 */
		public final void release() {
			if (released) {
				return;
			}
			stopReading();
			released = true;
			NovelPlaybackService.releaseController(this);
			mainHandler.removeCallbacks(progressTicker);
			player.stopSpeaking();
			try {
				((SpeechEngine) player.engine).release();
			} catch (RuntimeException ignored) {
			}
		}

		@Override
		public final boolean isAvailable() {
			return !released && ownerKey.equals(ReadProgressStore.currentUserId(activity)) && sessionGeneration == SessionManager.generation && activity.dialogStack.top() == host;
		}

		@Override
		public final boolean isPlaying() {
			return player.reading || playing;
		}

		@Override
		public final String getTitle() {
			return book.title + (chapterIndex >= 0 ? " · " + chapters.get(chapterIndex).title : "");
		}
	}
}
