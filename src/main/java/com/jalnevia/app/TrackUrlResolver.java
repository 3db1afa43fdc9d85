package com.jalnevia.app;

import java.io.File;
import java.io.IOException;

/**
 * The file a finished download is recorded under (EpisodeDownloadService before
 * DownloadStore.markSuccess): after the download and any MP3 conversion the record must name a
 * file that is really there, so 下载记录 never lists an item as saved when it is not.
 */
public final class TrackUrlResolver {
    /**
     * target in its canonical form (the path the download list shows and plays); fails when the
     * file is missing or empty, which the download loop then reports as a failed item.
     */
    public static File resolveOutputFile(MainActivity.DownloadCallback request, File target) throws IOException {
        if (target == null || !target.isFile() || target.length() <= 0L) {
            String title = request == null || request.title == null || request.title.isEmpty() ? "当前内容" : request.title;
            throw new IOException(title + "的下载文件未能保存，请重新下载。");
        }
        return target.getCanonicalFile();
    }
}
