/*
 * Caches byte arrays by string key with least-recently-used eviction. put keeps the summed lengths
 * in totalSize and trims the map, and both get and put lock the instance.
 */
package com.jalnevia.app;

import java.util.LinkedHashMap;
import java.util.Map;

/** 线程安全的小体积字节缓存，按访问顺序淘汰最久未用的条目。 */
public final class ByteArrayLruCache {
	static final int MAX_BYTES = 2 * 1024 * 1024;

	private static final int MAX_ENTRIES = 96;

	/**
	 * The true third argument orders the map by access, so get moves a key to the end and the
	 * first entry is always the next one to evict.
	 */
	public final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>(16, 0.75f, true);

	public int totalSize;

	public final synchronized byte[] get(String key) {
		return key == null ? null : entries.get(key);
	}

	public final synchronized void put(String key, byte[] value) {
		if (key == null || value == null || value.length == 0 || value.length > MAX_BYTES) return;
		byte[] previous = entries.put(key, value);
		if (previous != null) totalSize -= previous.length;
		totalSize += value.length;
		// Example: with 2 MiB already held, a 1 KiB put goes over MAX_BYTES, so the eldest entries
		// are removed one at a time until the total fits again.
		while (totalSize > MAX_BYTES || entries.size() > MAX_ENTRIES) {
			Map.Entry<String, byte[]> eldest = entries.entrySet().iterator().next();
			totalSize -= eldest.getValue().length;
			entries.remove(eldest.getKey());
		}
	}
}
