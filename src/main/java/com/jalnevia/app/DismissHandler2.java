/*
 * Dismiss listener whose mode picks the cleanup. Mode 0 gives focus back to the earlier view if it
 * is still shown and enabled. Mode 1 clears the panel's dialog only if it is still this one. Any
 * other mode, which the two-argument constructor sets, resets the permission panel's pending state
 * and detaches it from the activity if it is still the active one.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

public final class DismissHandler2 implements DialogInterface.OnDismissListener {
	public final int mode;
	public final Object owner;
	public final Object target;
	public DismissHandler2(Object owner, Object target, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.target = target;
	}
	@Override public final void onDismiss(DialogInterface dialog) {
		switch (mode) {
		case 0: {
		MainActivity act = (MainActivity) owner;
		View previous = (View) target;
		if (previous != null && previous.isShown() && previous.isEnabled()) act.requestFocusFor(previous);
		return;
	}
		case 1: {
		NovelSearchPanel panel = (NovelSearchPanel) owner;
		if (panel.dialog == (AppDialog) target) panel.dialog = null;
		return;
	}
		default: {
		PermissionPanel permission = (PermissionPanel) target;
		MainActivity activity = (MainActivity) owner;
		permission.statusNormal = false;
		permission.pendingPermission = null;
		permission.statusSource = null; 
		if (activity.activePermissionPanel == permission) activity.activePermissionPanel = null;
		return;
	}
	}
	}
	public DismissHandler2(PermissionPanel permission, MainActivity activity) {
		mode = 2;
		this.target = permission;
		owner = activity;
	}
}
