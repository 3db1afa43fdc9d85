/*
 * Builds intents and messages that send the user to system settings to grant a permission.
 * SettingsRequest bundles an intent, a request code and the guidance text shown to the user.
 * buildSettingsRequest points at this app's own page for the given settings action with code 1.
 * buildPermissionRequest opens a plain action with code 2, and its text names the permission list
 * the user should look in.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

public final class PermissionHelper {
    public final Context context;
    public final PermissionCallback callback;

    public PermissionHelper(Context context) {
        Objects.requireNonNull(context);
        androidx.core.view.w_2 permissionResult = new androidx.core.view.w_2(13, context);
        this.context = context;
        callback = permissionResult;
    }

    public static SettingsRequest buildPermissionRequest(String action, String permissionName) {
        return new SettingsRequest(new Intent(action), 2, ai.onnxruntime.b_2.g("请在“", permissionName, "”列表中选择“好追”，完成后返回核对权限。"));
    }

    public final Intent buildPackageIntent(String action) {
        // Builds a package-scheme URI such as package:<this app's package name>, the form that
        // per-app settings screens take.
        return new Intent(action, Uri.fromParts("package", context.getPackageName(), null));
    }

    public static final class PermissionStatus {
        public final int code;
        public final String permission;

        public PermissionStatus(int code, String permission) {
            this.code = code;
            this.permission = permission;
        }
    }

    /**
     * Has no methods and only types the callback field.
     */
    public interface PermissionCallback {}

    public final SettingsRequest buildSettingsRequest(String detailSettingsAction) {
        return new SettingsRequest(buildPackageIntent(detailSettingsAction), 1, "请在系统页面设置好追的这项权限，返回后自动核对实际状态。");
    }

    public static final class SettingsRequest {
        public final Intent intent;
        public final int requestCode;
        public final String message;

        public SettingsRequest(Intent intent, int requestCode, String message) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.message = message;
        }
    }
}
