/*
 * Checks that a URL is exactly the expected update manifest address, and turns a nanoTime deadline
 * into a per-call timeout.
 */
package com.jalnevia.app;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

public final class UpdateUrlUtil {

	public interface ResultHolder<T> {}

	public static boolean isUpdateUrl(String url) {
		try {
			URI uri = new URI(url); String host = uri.getHost();
			// Only https on the default port or 443 passes, with no user info, query or fragment,
			// the exact path, and a host from the fixed list or one isHostBlocked accepts; port
			// 8443 fails.
			return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
					&& (uri.getPort() == -1 || uri.getPort() == 443)
					&& ("updates.example".equalsIgnoreCase(host) || "www.updates.example".equalsIgnoreCase(host)
							|| "203.0.113.10".equals(host) || Nat64MirrorUtils.isHostBlocked(host))
					&& "/jalnevia_update/latest.json".equals(uri.getRawPath())
					&& uri.getRawQuery() == null && uri.getRawFragment() == null;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static int remainingTimeoutMillis(long deadlineNanos) throws InterruptedException, SocketTimeoutException {
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
		long remaining = deadlineNanos - System.nanoTime();
		if (remaining <= 0) throw new SocketTimeoutException("更新检查连接超时。");
		// Whole milliseconds are truncated with a floor of 1: 2.7 ms left gives 2 and 0.4 ms gives
		// 1.
		return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
	}
}
