/*
 * Reads the saved video playback mode as an index into ORIENTATION_NAMES, whose three entries line
 * up with ORIENTATION_HINTS.
 */
package com.jalnevia.app;

import android.content.Context;

public final class VideoPlaybackMode {
    public static int getVideoPlaybackMode(Context context) {
        try {
            int value = context.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE)
                    .getInt("video_playback_mode", 0);
            // Out-of-range values, and a key stored with a non-int type that throws
            // ClassCastException, fall back to mode 0.
            return value >= 0 && value < ORIENTATION_NAMES.length ? value : 0;
        } catch (ClassCastException ignored) {
            return 0;
        }
    }

    public static final String[] ORIENTATION_NAMES = {"普通竖屏", "竖屏全屏", "横屏全屏"};
    public static final String[] ORIENTATION_HINTS = {
            "进入视频时保留标题和操作按钮，点全屏可横屏观看。",
            "进入视频时竖屏全屏观看，按返回恢复普通竖屏。",
            "进入视频时横屏全屏观看，按返回恢复普通竖屏。"
    };
}
