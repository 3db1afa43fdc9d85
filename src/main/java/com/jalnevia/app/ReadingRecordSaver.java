package com.jalnevia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Coalesces profile-owner loads: callers asking for the same load share one task, and each
 * caller's action joins that load's callback list.
 */
public final class ReadingRecordSaver
{
	public interface JsonHandler
	{
		JSONObject handle(String resultCode, JSONObject root) throws java.io.IOException, org.json.JSONException;
	}

	public interface JsonCheck
	{
		JSONObject create();

		boolean matches(JSONObject expected, JSONObject actual);
	}

	public static final class PendingLoad
	{
		public final Context context;
		public final String key;
		public final long timestamp;
		public final boolean forceReload;
		public final boolean quietMode;
		public final ArrayList<Runnable> callbacks = new ArrayList<Runnable>();

		public PendingLoad(Context ctx, String cacheKey, long time, boolean force, boolean silent)
		{
			context = ctx;
			key = cacheKey;
			timestamp = time;
			forceReload = force;
			quietMode = silent;
		}
	}

	public static final ai.onnxruntime.providers.a_2 comparator = new ai.onnxruntime.providers.a_2(11);
	public static final ai.onnxruntime.providers.c_2 jsonFactory = new ai.onnxruntime.providers.c_2(15);
	public static final androidx.core.view.n_2 resultMerger = new androidx.core.view.n_2(15);
	public static final ExecutorService executor = Executors.newFixedThreadPool(3, new NamedThreadFactory(6));

	public static final ArrayList<PendingLoad> pending = new ArrayList<PendingLoad>();

	/**
	 * Runs each element in list order on the calling thread; an element that is not a Runnable
	 * throws ClassCastException at that point.
	 */
	public static void runAll(ArrayList requests)
	{
		for (Runnable item : (ArrayList<Runnable>) requests)
			item.run();
	}

	// Joins an identical pending load or starts a new one on the executor.
	public static void enqueue(Context context, final Runnable action, final boolean forceReload, final boolean quietMode)
	{
		Context appContext = context.getApplicationContext();
		long time = SessionManager.generation;
		final String key = ListenProgressStore.readOwner(appContext);

		// With no owner key nothing is queued, and the action runs at once on the caller's thread.
		if (key.isEmpty())
		{
			if (action != null)
				action.run();

			return;
		}

		// The lookup and the add share one lock, so two concurrent callers cannot queue the same
		// load twice.
		synchronized (pending)
		{
			// A match needs the same application context instance, key, timestamp and both flags;
			// a differing flag starts a separate load.
			for (PendingLoad item : pending)
				if (item.context == appContext && item.key.equals(key)
					&& item.timestamp == time && item.forceReload == forceReload
					&& item.quietMode == quietMode)
				{
					if (action != null)
						item.callbacks.add(action);

					return;
				}

			final PendingLoad created = new PendingLoad(appContext, key, time, forceReload, quietMode);

			if (action != null)
				created.callbacks.add(action);

			pending.add(created);
			// The pool has three threads, so at most three loads run at once; later ones wait in
			// the executor queue.
			executor.execute(new app.audio.DelayedTask(19, created));
		}
	}

	/**
	 * One coalesced load, on the executor: under the login it was queued for, the listening,
	 * watching and reading histories each send their pending operations to the server and merge
	 * its answer (the same protocol for all three). A history that fails is left for the next
	 * load and does not stop the others; a login that changed meanwhile stops them all. The load
	 * then leaves the pending list, so a later request starts a new one, and the callbacks that
	 * joined it run on the main thread.
	 */
	public static void runLoad(PendingLoad load)
	{
		try
		{
			String token = SessionManager.getValidToken(load.timestamp, load.context, false);
			// The owner the load was queued for must still be the signed-in one.
			if (load.key.equals(ListenProgressStore.readOwner(load.context)))
			{
				syncHistory(new ListenProgressStore(load.context, load.key), comparator, token);
				syncHistory(new WatchProgressStore(load.context, load.key), jsonFactory, token);
				syncHistory(new ReadProgressStore(load.context, load.key), resultMerger, token);
			}
		}
		catch (Exception ignored)
		{
			// Not signed in any more, or the session changed: nothing may be sent for it.
		}
		finally
		{
			synchronized (pending)
			{
				pending.remove(load);
			}
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new DispatchRunnable(0, load.callbacks));
		}
	}

	public static void syncHistory(JsonCheck store, JsonHandler uploader, String token)
	{
		try
		{
			JSONObject request = store.create();
			store.matches(request, uploader.handle(token, request));
		}
		catch (Exception ignored)
		{
			// The operations stay queued in the store and go with the next load.
		}
	}

}
