/*
 * Builds the user-facing text for a failed download. The title falls back to the trimmed name and
 * then to a fixed placeholder, and a blank detail becomes a retry hint.
 */
package com.jalnevia.app;

public final class DownloadMessages {
    public static String workTitle(MainActivity.DownloadCallback callback) {
        String title = callback == null || callback.title == null ? "" : callback.title.trim();
        if (title.isEmpty()) title = callback == null || callback.name == null ? "" : callback.name.trim();
        return title.isEmpty() ? "未命名作品" : title;
    }

    public static String buildFailureMessage(MainActivity.DownloadCallback callback, String detail) {
        String normalized = detail == null || detail.trim().isEmpty() ? "未提供详细原因，请重试。" : detail.trim();
        return workTitle(callback) + "下载失败：" + normalized;
    }
}
