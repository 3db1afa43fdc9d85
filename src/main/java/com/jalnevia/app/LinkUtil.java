/*
 * Builds notice link buttons, checks that link strings are plain web URLs, and copies text to the
 * clipboard. Each notice item gets an action button, and link and QQ items also get a second
 * button for copying, with the click work passed to listener classes.
 */
package com.jalnevia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import java.net.URI;

public final class LinkUtil {

    public final static class LinkItem {
        public final String type;
        public final String label;
        public final String url;

        public LinkItem(String type, String label, String url) {
            this.type = type;
            this.label = label;
            this.url = url;
        }
    }

    public interface LinkMarker {}

    public static void addLinkButtons(MainActivity activity, android.widget.LinearLayout parent, MainActivity.Notice linkConfig) {
        for (LinkItem item : linkConfig.items) {
            Button link = new Button(activity);
            link.setText(item.label);
            parent.addView(link);
            // The spoken description adds a suffix by type: copy items announce copying, qq items
            // announce opening a QQ profile card, and every other type announces opening a link.
            link.setContentDescription(item.label + ("copy".equals(item.type) ? "，复制内容" : "qq".equals(item.type) ? "，打开QQ资料卡" : "，打开链接"));
            link.setOnClickListener(new CheckBoxClickListener(item, activity, link, 0));
            // "link" and "qq" entries also get a button that copies the value
            if ("link".equals(item.type) || "qq".equals(item.type)) {
                Button copy = new Button(activity);
                copy.setText(("qq".equals(item.type) ? "复制QQ号：" : "复制链接：") + item.label);
                parent.addView(copy);
                copy.setOnClickListener(new ClickAction(activity, copy, item, 0));
            }
        }
    }

    /**
     * Rejects null input, anything over 2048 characters, and any string containing whitespace, a
     * backslash or an ASCII control character (0x00–0x1f or 0x7f). The (?s) flag lets the pattern
     * scan across line breaks. The rest must parse as a URI with an http or https scheme in any
     * case, a non-empty host and no user info. A parse failure returns false.
     */
    public static boolean isValidUrl(String raw) {
        if (raw == null || raw.length() > 2048 || raw.matches("(?s).*[\\s\\\\\\x00-\\x1f\\x7f].*")) return false;
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void copyToClipboard(MainActivity activity, Button meta, String text) {
        try {
            ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service is thrown so that it takes the same failure path and
            // shows the same message as a failed copy.
            if (clip == null) throw new IllegalStateException();
            clip.setPrimaryClip(ClipData.newPlainText("公告内容", text));
            TextSetter.showMessage(meta.getContext(), "已复制");
        } catch (Exception ignored) { TextSetter.showMessage(meta.getContext(), "复制失败，请重试。"); }
    }

}
