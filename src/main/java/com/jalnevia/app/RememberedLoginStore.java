/*
 * Keeps the private remembered_login preferences and a RememberedLoginCipher built in the
 * constructor. LoginCredentials pairs an account with a token.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

public final class RememberedLoginStore {
    public interface RememberedLoginCipher {}

    public static final class LoginCredentials {
        public final String account;
        public final String token;

        public LoginCredentials(String account, String token) {
            this.account = account;
            this.token = token;
        }
    }

    public static final byte[] KEY =
            "jalnevia.remembered.login.v1".getBytes(StandardCharsets.UTF_8);

    public final SharedPreferences prefs;
    public final RememberedLoginCipher cipher;

    public RememberedLoginStore(Context context) {
        prefs = context.getSharedPreferences("remembered_login", Context.MODE_PRIVATE);
        cipher = new ai.onnxruntime.providers.c_2(18);
    }

    public boolean clearLogin() {
        try {
            // commit writes synchronously and returns whether it succeeded. Any exception from the
            // editor also becomes false, so callers only ever see a boolean.
            return prefs.edit().clear().commit();
        } catch (Exception ignored) {
            return false;
        }
    }

}
