/*
 * Prepares the directory for a speech voice. prepareVoiceFile checks the voice name and purges
 * stale voice files from subtitle-iflytek-1 through clearSubtitleCache. It then asks VoiceStore to
 * ensure a shared component and a voice-specific component in that directory. The purge reads
 * attributes without following links and rechecks the directory before every delete, so it refuses
 * to delete through a symbolic link or a non-canonical path. readAttributesOrNull turns a missing
 * path into null, which callers treat as nothing to do.
 */
package com.jalnevia.app;

import android.content.Context;

import ai.onnxruntime.a_2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BooleanSupplier;

public final class VoiceFileUtils {

    /**
     * Each name is purged in two forms, as-is and with a .part suffix.
     */
    public static final String[] VOICE_FILE_NAMES = {
            "xiaoai_Novel.jet",
            "xiaofang.jet",
            "xiaokun.jet",
            "xiaopei.jet",
            "xiaoqian.jet",
            "xiaorong.jet",
            "xiaoshi.jet",
            "xiaoxi.jet",
            "xiaoxue.jet",
            "xiaoying.jet",
            "xiaoyuan.jet",
            "xiaozhang.jet",
            "yiping.jet",
            "yuanye.jet"
    };

    public static BasicFileAttributes readAttributesOrNull(Path path) throws IOException {
        try {
            // NOFOLLOW_LINKS reports a link's own attributes, so isSymbolicLink can be detected;
            // only NoSuchFileException becomes null, and other I/O errors propagate.
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            return null;
        }
    }

    /**
     * The canonical-path equality fails if any path component resolves elsewhere through a link,
     * or if the path is relative.
     */
    public static boolean isRealDirectory(Path path, BasicFileAttributes attributes) throws IOException {
        return attributes != null
                && attributes.isDirectory()
                && !attributes.isSymbolicLink()
                && path.toFile().getCanonicalFile().toPath().equals(path);
    }

    public static File prepareVoiceFile(Context context, String voice, BooleanSupplier cancelCheck) throws IOException {
        // Only xiaoyan and xiaofeng are accepted; any other value, including null, throws before
        // any disk work.
        if (!"xiaoyan".equals(voice) && !"xiaofeng".equals(voice)) {
            throw new IOException("发音人无效。");
        }
        VoiceStore.checkCancelled(cancelCheck);
        VoiceStore assets = VoiceStore.getInstance(context);
        File subtitleDir = assets.resolveFile("subtitle-iflytek-1");
        clearSubtitleCache(subtitleDir.getParentFile());
        // Both components go into the same directory; the shared one is ensured first, and the
        // completion callbacks do nothing.
        assets.ensureComponent("voice-common", subtitleDir, cancelCheck, done -> { });
        assets.ensureComponent(a_2.g("voice-", voice), subtitleDir, cancelCheck, done -> { });
        VoiceStore.checkCancelled(cancelCheck);
        return subtitleDir;
    }

    /**
     * Synchronized on the class so concurrent purges do not interleave. It returns true when
     * nothing exists to delete or every deletion succeeded, and false on any refusal or failure.
     */
    public static synchronized boolean clearSubtitleCache(File parent) {
        try {
            BasicFileAttributes attributes = readAttributesOrNull(parent.toPath());
            if (attributes == null) {
                return true;
            }
            if (!attributes.isDirectory() || attributes.isSymbolicLink()) {
                return false;
            }
            // Resolving from the canonical parent lets isRealDirectory's equality check pass when
            // the parent itself is reached through a link.
            Path subtitleDir = parent.getCanonicalFile().toPath().resolve("subtitle-iflytek-1");
            BasicFileAttributes subtitleAttributes = readAttributesOrNull(subtitleDir);
            if (subtitleAttributes == null) {
                return true;
            }
            if (!isRealDirectory(subtitleDir, subtitleAttributes)) {
                return false;
            }
            boolean deleted = true;
            for (String fileName : VOICE_FILE_NAMES) {
                for (String suffix : new String[]{"", ".part"}) {
                    Path file = subtitleDir.resolve(fileName + suffix);
                    try {
                        BasicFileAttributes attributes2 = readAttributesOrNull(file);
                        if (attributes2 == null) {
                            continue;
                        }
                        // Entries that are not plain files are left in place, and the result is
                        // reported as false.
                        if (!attributes2.isRegularFile() || attributes2.isSymbolicLink()) {
                            deleted = false;
                            continue;
                        }
                        // Re-check the directory right before deleting so a swapped-in link is never followed.
                        if (!isRealDirectory(subtitleDir, readAttributesOrNull(subtitleDir))) {
                            return false;
                        }
                        Files.delete(file);
                    } catch (IOException | SecurityException failed) {
                        deleted = false;
                    }
                }
            }
            return deleted;
        } catch (IOException | SecurityException failed) {
            return false;
        }
    }

}
