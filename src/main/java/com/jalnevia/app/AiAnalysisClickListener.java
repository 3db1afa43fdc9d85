package com.jalnevia.app;

import android.view.View;

/** 复制到剪贴板 of the AI analysis dialog: the analysis text goes to the clipboard. */
public final class AiAnalysisClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String text;

    public AiAnalysisClickListener(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        activity.copyToClipboard("AI分析", text, view);
    }
}
