/*
 * Opens the fixed registration page in a browser after checking its parsed form: https scheme, the
 * expected host, default port or 443, the exact path, and no query, fragment or user info. If the
 * check fails, or no activity takes the view intent, a message is shown instead.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.net.URI;

public final class RegisterLinkClickListener implements View.OnClickListener {
    public final VoiceLoginDialogShowListener listener;

    public RegisterLinkClickListener(VoiceLoginDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = listener.activity;
        boolean validUrl;
        // Any parse exception leaves validUrl false.
        try {
            URI uri = new URI(java.util.Objects.toString("https://www.vbus.cc/register", ""));
            int port = uri.getPort();
            validUrl = "https".equalsIgnoreCase(uri.getScheme())
                    && "www.vbus.cc".equalsIgnoreCase(uri.getHost())
                    && (port == -1 || port == 443)
                    && "/register".equals(uri.getPath())
                    && java.util.Objects.toString(uri.getRawQuery(), "").length() == 0
                    && java.util.Objects.toString(uri.getRawFragment(), "").length() == 0
                    && java.util.Objects.toString(uri.getUserInfo(), "").length() == 0;
        } catch (Exception ignored) {
            validUrl = false;
        }
        String message;
        if (!validUrl) {
            message = "声音巴士注册地址不可用。";
        } else {
            // Set before the attempt so that a throwing startActivity falls through to showing it.
            message = "无法打开声音巴士官方注册页。";
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.vbus.cc/register")));
                // Success returns without any message.
                return;
            } catch (Exception ignored) {
            }
        }
        activity.showMessage(message);
    }
}
