/*
 * Keeps clock display settings for each owner in a SharedPreferences file named by a hash of the
 * owner id, and merges them with values held by the account. readSettings reads only that local
 * file. loadSettings and loadSettingsFor take scheme, hours and the 12-hour flag from the
 * account's JSON and keep only manual mode and shortcut action from the local file. Every value
 * passes through the ClockSettings with-methods, which replace out-of-range input with defaults.
 * getPrefs seeds a new owner's file once, copying the older shared file only for the first owner
 * it records.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClockSettingsStore {
	public static final class ClockSettings {

	public final int scheme; public final int startHour; public final int endHour;
	public final String manualMode; public final String shortcutAction;
	public final boolean twelveHour;

	/**
	 * The constructor checks no ranges; only the with-methods do, so build from defaults() and
	 * chain them as the loaders do.
	 */
	public ClockSettings(int scheme, int startHour, int endHour, String manualMode,
						  String shortcutAction, boolean twelveHour) {
		this.scheme = scheme; this.startHour = startHour; this.endHour = endHour;
		this.manualMode = manualMode == null ? "" : manualMode;
		this.shortcutAction = shortcutAction == null ? "" : shortcutAction;
		this.twelveHour = twelveHour;
	}

	public static ClockSettings defaults() {
		return new ClockSettings(0, 7, 22, "off", "", true);
	}

	public final ClockSettings withScheme(int value) {
		int safe = value >= 0 && value <= 2 ? value : 0;
		return new ClockSettings(safe, startHour, endHour, manualMode, shortcutAction, twelveHour);
	}

	public final ClockSettings withHours(int start, int end) {
		// Each hour is checked on its own, so start may come after end (such as 22 and 7). An hour
		// outside 0–23 falls back to 7 for start or 22 for end.
		int safeStart = start >= 0 && start <= 23 ? start : 7;
		int safeEnd = end >= 0 && end <= 23 ? end : 22;
		return new ClockSettings(scheme, safeStart, safeEnd, manualMode, shortcutAction, twelveHour);
	}

	/**
	 * shake drops the action, and shortcut needs one of the four gesture names. Anything else,
	 * null included, turns the mode off with an empty action.
	 */
	public final ClockSettings withMode(String mode, String action) {
		if ("shake".equals(mode)) return new ClockSettings(scheme, startHour, endHour, "shake", "", twelveHour);
		if ("shortcut".equals(mode) && isGestureMode(action))
			return new ClockSettings(scheme, startHour, endHour, "shortcut", action, twelveHour);
		return new ClockSettings(scheme, startHour, endHour, "off", "", twelveHour);
	}

	public final ClockSettings withTwelveHour(boolean value) {
		return new ClockSettings(scheme, startHour, endHour, manualMode, shortcutAction, value);
	}
}

	/** 最近一次的 [用户, 用户键] 对。 */
	public static volatile String[] cachedKeys;

	public static boolean isGestureMode(String mode) {
	return "long_up".equals(mode) || "long_down".equals(mode) || "double_up".equals(mode) || "double_down".equals(mode);
}

	/**
	 * Any failure reading the account or its JSON, such as a missing key, falls back to the local
	 * settings read just above.
	 */
	public static ClockSettings loadSettings(Context context) {
	ClockSettings local = readSettings(context, AccountStore.currentUserId(context));
	try {
		AccountStore account = AccountStore.getOrCreate(context,
				AccountStore.currentUserId(context));
		JSONObject json = account.clockSettings();
		int scheme = json.getInt("scheme");
		int start = json.getInt("start");
		int end = json.getInt("end");
		boolean twelveHour = json.getBoolean("twelve");
		return ClockSettings.defaults()
				.withScheme(scheme).withHours(start, end)
				.withMode(local.manualMode, local.shortcutAction).withTwelveHour(twelveHour);
	} catch (Exception ignored) {
		return local;
	}
}

	public static ClockSettings readSettings(Context context, String owner) {
	SharedPreferences prefs = getPrefs(context, owner);
	int scheme = prefs.getInt("automatic_scheme", 0);
	int start = prefs.getInt("start_hour", 7);
	int end = prefs.getInt("end_hour", 22);
	String manualMode = prefs.getString("manual_mode", "off");
	String shortcutAction = prefs.getString("shortcut_action", "");
	boolean twelveHour = prefs.getBoolean("twelve_hour", true);
	return ClockSettings.defaults().withScheme(scheme).withHours(start, end)
			.withMode(manualMode, shortcutAction).withTwelveHour(twelveHour);
}

	/**
	 * Unlike loadSettings, a missing or wrong-typed key here throws JSONException to the caller
	 * instead of falling back.
	 */
	public static ClockSettings loadSettingsFor(Context context, AccountStore account)
		throws JSONException {
		ClockSettings local = readSettings(context, account.ownerId);
		JSONObject json = account.clockSettings();
		int scheme = json.getInt("scheme");
		int start = json.getInt("start");
		int end = json.getInt("end");
		boolean twelveHour = json.getBoolean("twelve");
		return ClockSettings.defaults().withScheme(scheme).withHours(start, end)
				.withMode(local.manualMode, local.shortcutAction).withTwelveHour(twelveHour);
	}

	public static SharedPreferences getPrefs(Context context, String owner) {
	// The volatile array is read once and replaced whole, so the owner and its hash always come
	// from the same pair; the hash is recomputed only when the owner changes.
	String[] snapshot = cachedKeys;
	if (snapshot == null || !owner.equals(snapshot[0])) {
		snapshot = new String[] { owner, ListenProgressStore.sha256Hex(owner) };
		cachedKeys = snapshot;
	}
	String ownerKey = snapshot[1];
	SharedPreferences prefs = context.getSharedPreferences("jalnevia_clock_settings_" + ownerKey,
			Context.MODE_PRIVATE);
	SharedPreferences legacy = context.getSharedPreferences("jalnevia_clock_settings",
			Context.MODE_PRIVATE);
	// The class lock stops two first calls from both seeding their files or both claiming the
	// shared file at once.
	synchronized (ClockSettingsStore.class) {
		String migratedOwner = legacy.getString("migrated_owner", "");
		if (!prefs.contains("initialized")) {
			SharedPreferences.Editor allowed =
					prefs.edit().putBoolean("initialized", true);
			// 旧的共用设置只迁移给首个（或已记录的）用户
			if (migratedOwner.isEmpty() || migratedOwner.equals(ownerKey)) {
				allowed.putInt("automatic_scheme", legacy.getInt("automatic_scheme", 0))
					.putInt("start_hour", legacy.getInt("start_hour", 7))
					.putInt("end_hour", legacy.getInt("end_hour", 22))
					.putString("manual_mode", legacy.getString("manual_mode", "off"))
					.putString("shortcut_action",
							legacy.getString("shortcut_action", ""))
					.putBoolean("twelve_hour", legacy.getBoolean("twelve_hour", true));
				// A guest receives a copy but is not recorded, so a later owner can still claim
				// the shared settings. The claim is committed before the owner's file, and a
				// failed commit throws.
				if (!"guest".equals(owner)
						&& !legacy.edit().putString("migrated_owner", ownerKey).commit())
					throw new IllegalStateException("时钟设置归属保存失败");
			}
			// The initialized flag is committed together with any copied values, so if the commit
			// fails the file is seeded again on the next call.
			if (!allowed.commit()) throw new IllegalStateException("时钟设置保存失败");
		}
	}
	return prefs;
}}
