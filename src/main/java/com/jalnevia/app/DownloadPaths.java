/*
 * Static helpers that read download settings from the "jalnevia_settings" preferences, fill
 * defaults into a download request, verify that a chosen folder can be written to, and turn source
 * identifiers into short display labels.
 */
package com.jalnevia.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DownloadPaths
{
    /**
     * Passes the value to AppUtils.limitText with 80 and a fallback label.
     */
    public static String shortLabel(String value)
    { return AppUtils.limitText(80, value, "其他来源"); }
    public static boolean isRootConfirmed(Context context) { return context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getBoolean("download_root_confirmed", false); }

    /**
     * Removes the space inside two source names before shortening.
     */
    public static String sourceName(String value)
    { return shortLabel(CryptoUtil.sourceDisplayName(value).replace("QQ 音乐", "QQ音乐").replace("蜻蜓 FM", "蜻蜓FM")); }

    /**
     * Any stored value other than "artist", including unknown ones, falls back to "source".
     */
    public static String musicOrganization(Context context)
    {
        String value = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getString("music_download_organization", "source");
        return "artist".equals(value) ? value : "source";
    }

    /**
     * A blank or whitespace-only setting selects a folder under external storage; any other value
     * is used as-is without validation here.
     */
    public static File downloadRoot(Context context)
    {
        String root = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).getString("download_root", "");
        return root == null || root.trim().isEmpty() ? new File(Environment.getExternalStorageDirectory(), "好追") : new File(root);
    }

    /**
     * Only empty fields are filled and existing choices are kept; both fields must be non-null
     * because isEmpty is called on them.
     */
    public static void applyDefaults(Context context, MainActivity.DownloadCallback request)
    {
        if (request.saveRoot.isEmpty()) request.saveRoot = downloadRoot(context).getAbsolutePath();
        if (request.folderMode.isEmpty()) request.folderMode = musicOrganization(context);
    }

    // Resolves the folder, creates it if needed and proves it is writable with a temporary file.
    public static File prepareRoot(String rawPath) throws IOException
    {
        // A null path becomes "", which is relative and therefore rejected.
        File target = new File(rawPath == null ? "" : rawPath.trim());
        if (!target.isAbsolute()) throw new IOException("请选择完整的下载文件夹路径。");
        // Canonicalizing resolves ".." and links, so the returned folder is canonical.
        target = target.getCanonicalFile();
        // mkdirs is tried only for a missing folder; the second isDirectory check also accepts a
        // folder created concurrently and rejects a path that is a plain file.
        if (!target.isDirectory() && !target.mkdirs() || !target.isDirectory()) throw new IOException("无法创建下载文件夹，请重新选择。");
        // Writes one byte into a temp file; if that file cannot be deleted, the folder counts as
        // unwritable, and a failed write propagates.
        File marker = File.createTempFile(".jalnevia-write-", ".tmp", target);
        try (FileOutputStream out = new FileOutputStream(marker)) { out.write(1); }
        finally { if (!marker.delete()) throw new IOException("下载文件夹不可写，请重新选择。"); }
        return target;
    }

    public static String thirdPartyLabel(String rawTarget, String rawLabel)
    {
        String[] values = {rawTarget, rawLabel};
        for (String item : values)
        {
            if (item == null || item.isEmpty()) continue;
            String target;
            try { target = Uri.parse(item).getQueryParameter("url"); if (target == null) target = item; }
            catch (Exception ignore) { target = item; }
            String[] keys = {"xigua", "wsy", "dytt", "lzi", "ffzy", "bfzy", "yzzy", "ryzy"};
            String[] labels = {"西瓜", "无水印", "电影天堂", "量子", "非凡", "暴风", "优质", "如意"};
            for (int index = 0; index < keys.length; index++) if (target.startsWith("hzres://vod/" + keys[index] + "/")) return "第三方" + labels[index];
            String label = Rules.sourceLabel(item);
            if (!"当前来源".equals(label) && !"三方资源站".equals(label)) return shortLabel(label);
        }
        return "第三方其他来源";
    }
}
