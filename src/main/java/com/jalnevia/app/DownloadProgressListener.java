/*
 * Turns one item's progress callbacks into the batch notification. It checks for cancellation
 * first, maps the item's percent to an overall batch percent, builds text with size, speed and
 * remaining time, and passes both to updateProgress.
 */
package com.jalnevia.app;

public final class DownloadProgressListener implements MainActivity.ApiClient.ProgressListener {
	public final EpisodeDownloadService service;
	public final boolean scaled;
	public final int doneCount;
	public final int totalCount;
	public final DownloadStore.DownloadBatch task;
	public final MainActivity.DownloadCallback holder;
	public final String tag;
	public DownloadProgressListener(EpisodeDownloadService service, boolean scaled, int doneCount, int totalCount,
			DownloadStore.DownloadBatch task, MainActivity.DownloadCallback holder, String tag) {
		this.service = service;
		this.scaled = scaled;
		this.doneCount = doneCount;
		this.totalCount = totalCount;
		this.task = task;
		this.holder = holder;
		this.tag = tag;
	}
	@Override public final void onProgress(int percent, long transferred, long total, long speed, long etaMs) {
	EpisodeDownloadService service = this.service; DownloadStore.DownloadBatch task = this.task;
	boolean scaled = this.scaled; MainActivity.DownloadCallback holder = this.holder;
	String tag = this.tag;
	service.checkCancelled();
	percent = EpisodeDownloadService.clampProgress(percent, 100);
	// When scaled, the transfer fills only 0–85 of the item's own share; for example, 60 becomes
	// 51.
	int displayed = scaled ? percent * 85 / 100 : percent;
	// Overall progress is the finished items plus this item's share, divided by the item count and
	// capped at 99. For example, 2 done of 4 with 51 gives (200+51)/4 = 62. A zero totalCount
	// would throw here.
	int overall = Math.min(99, (doneCount * 100 + displayed) / totalCount);
	StringBuilder text = new StringBuilder()
			.append("正在下载 ").append(EpisodeDownloadService.orDefault(holder.title, "当前内容")).append(" ")
			.append(EpisodeDownloadService.clampProgress(displayed, 100)).append("%").append("\n大小：");
	if (total > 0) text.append(EpisodeDownloadService.formatSize(transferred)).append(" / ").append(EpisodeDownloadService.formatSize(total));
	else if (transferred > 0) text.append(EpisodeDownloadService.formatSize(transferred)).append(" / 未知");
	else text.append("未知");
	if (speed > 0) text.append("\n速度：").append(EpisodeDownloadService.formatSize(speed)).append("/s");
	if (etaMs > 0) {
		text.append("\n还要：");
		// Milliseconds round up to whole seconds, with a floor of 1. For example, 125400 ms
		// becomes 126 s and shows as "2 分 6 秒", while 3700000 ms is 61 minutes and shows as "1 小时
		// 1 分" without seconds.
		long seconds = Math.max(1L, (etaMs + 999L) / 1000L);
		if (seconds < 60L) text.append(seconds).append(" 秒");
		else {
			long minutes = seconds / 60L; 
			long remainder = seconds % 60L;
			if (minutes >= 60L) text.append(minutes / 60L).append(" 小时 ").append(minutes % 60L).append(" 分");
			else text.append(minutes).append(" 分 ").append(remainder).append(" 秒");
		}
	}
	service.updateProgress(task, overall, text.toString(), tag, false);
}
}
