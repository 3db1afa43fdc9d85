/*
 * Decides whether an API failure is an authorization error and checks that a flow step still
 * belongs to the current account. isUnauthorized needs an ApiException with status 401 and one of
 * two error codes. ensureAuthorized reads the activity and an account snapshot from the callback
 * and throws when that snapshot is no longer current.
 */
package com.jalnevia.app;

import app.callbacks.FlowCallback;

public final class AuthErrorHelper {

    public static boolean isUnauthorized(Exception exception) {
        if (!(exception instanceof MainActivity.ApiClient.ApiException)) {
            return false;
        }
        MainActivity.ApiClient.ApiException apiErr = (MainActivity.ApiClient.ApiException) exception;
        return apiErr.status == 401 && ("unauthorized".equals(apiErr.errorCode) || "invalid_token".equals(apiErr.errorCode));
    }

    public static void ensureAuthorized(FlowCallback session) throws MainActivity.RequestException {
        MainActivity activity = (MainActivity) session.target;
        MainActivity.AccountInfo snapshot = (MainActivity.AccountInfo) session.argument;
        if (!activity.isAccountCurrent(snapshot)) {
            throw new MainActivity.RequestException();
        }
    }
}
