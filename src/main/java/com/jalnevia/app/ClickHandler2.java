/*
 * One click listener with two behaviours, chosen by which constructor set kind. Kind 0 saves the
 * music download organization picked in a dialog to the app's settings preferences and closes the
 * dialog; if the save fails, the error text is shown in the given TextView. Kind 1 launches the
 * system document picker for a novel search panel. Before launching, it stores a UriSelectHandler
 * in the panel's cacheStore, built from the same values this listener holds.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class ClickHandler2 implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object source;
    public final Object extra;
    public final Object target;
    public final TextView view;

    public ClickHandler2(MainActivity mainActivity, String[] strArr, int[] iArr, AppDialog appDialog, TextView textView) {
        this.kind = 0;
        this.owner = mainActivity;
        this.source = strArr;
        this.extra = iArr;
        this.target = appDialog;
        this.view = textView;
    }

    public ClickHandler2(NovelSearchPanel novelSearchPanel, StateValidator stateValidator, TextView textView, DeferredUiRunnable deferredUiRunnable, LocalNovelStore localNovelStore) {
        this.kind = 1;
        this.owner = novelSearchPanel;
        this.source = stateValidator;
        this.view = textView;
        this.extra = deferredUiRunnable;
        this.target = localNovelStore;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String organization;
        switch (this.kind) {
            case 0:
                Context context = (MainActivity) this.owner;
                String[] strArr = (String[]) this.source;
                int[] iArr = (int[]) this.extra;
                AppDialog appDialog = (AppDialog) this.target;
                try {
                    SharedPreferences.Editor edit = context.getSharedPreferences("jalnevia_settings", 0).edit();
                    // iArr[0] is used as the index of the selected option in strArr. Any label
                    // other than "artist" is stored as "source", so the preference only ever gets
                    // one of those two values.
                    if ("artist".equals(strArr[iArr[0]])) {
                        organization = "artist";
                    } else {
                        organization = "source";
                    }
                    edit.putString("music_download_organization", organization);
                    // commit() writes synchronously and returns false on failure. That failure is
                    // turned into an IOException so the catch block below reports it, and the
                    // dialog stays open.
                    if (edit.commit()) {
                        appDialog.dismiss();
                        return;
                    }
                    throw new IOException("下载归档方式保存失败，请重试。");
                } catch (Exception ex) {
                    this.view.setText(ex.getMessage());
                    return;
                }
            default:
                NovelSearchPanel novelSearchPanel = (NovelSearchPanel) this.owner;
                BooleanSupplier supplier = (BooleanSupplier) this.source;
                TextView textView = this.view;
                Runnable runnable = (Runnable) this.extra;
                LocalNovelStore localNovelStore = (LocalNovelStore) this.target;
                // A non-null cacheStore means a pick is already pending, so repeated clicks do
                // nothing. The supplier must also return true, or the click is ignored.
                if (novelSearchPanel.cacheStore == null && supplier.getAsBoolean()) {
                    novelSearchPanel.cacheStore = new UriSelectHandler(novelSearchPanel, supplier, textView, runnable, localNovelStore);
                    try {
                        // 7422 is the request code passed with the picker intent, so the matching
                        // activity result carries the same number.
                        novelSearchPanel.activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE"), 7422);
                        return;
                    } catch (Exception e2) {
                        // If launching throws, cacheStore is reset so a later click can try again,
                        // and an error message is shown.
                        novelSearchPanel.cacheStore = null;
                        TextSetter.setTextIfChanged(textView, "无法打开文件选择器，请稍后重试。");
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
