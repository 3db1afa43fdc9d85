/*
 * Parses a login reply into an account display label and two index-aligned arrays of device ids
 * and labels, kept in the reply's order. A wrong device count, a malformed or repeated id, or a
 * missing main device throws IOException with a log-in-again message, while missing required keys
 * throw JSONException from the get calls.
 */
package com.jalnevia.app;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginSession {
    public final String accountLabel;
    public final String[] deviceIds;
    public final String[] deviceLabels;

    public LoginSession(JSONObject object) throws IOException, JSONException {
        JSONObject account = object.getJSONObject("account");
        String phone = account.optString("phone").trim();
        // A blank or whitespace-only phone falls back to the username, and the nickname is used as
        // is.
        String name = phone.isEmpty() ? account.optString("username") : phone;
        accountLabel = account.optString("nickname") + "（" + name + "）";
        JSONArray devices = object.getJSONArray("devices");
        if (devices.length() < 1 || devices.length() > 6) {
            throw new IOException("登录设备列表无效，请重新登录。");
        }
        deviceIds = new String[devices.length()];
        deviceLabels = new String[devices.length()];
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            String id = device.getString("id");
            // Either the main device or a "secondary:" id, and each id only once.
            if (!id.equals("main") && !id.matches("secondary:[A-Za-z0-9_-]{1,128}") || !seen.add(id)) {
                throw new IOException("登录设备列表无效，请重新登录。");
            }
            deviceIds[i] = id;
            // The current flag wins over occupied, so a device flagged both shows as the current
            // one.
            deviceLabels[i] = new StringBuilder().append(device.getString("label")).append("，")
                    .append(device.optBoolean("current") ? "当前设备"
                    : device.optBoolean("occupied")
                    ? "已占用，登录会替换原设备" : "未占用")
                    .toString();
        }
        if (!seen.contains("main")) {
            throw new IOException("登录设备列表缺少主设备，请重新登录。");
        }
    }
}
