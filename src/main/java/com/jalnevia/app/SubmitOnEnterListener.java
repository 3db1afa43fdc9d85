package com.jalnevia.app;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * 搜索框搜索键监听器
 */
public final class SubmitOnEnterListener implements TextView.OnEditorActionListener {
    public final NovelSearchPanel host; // 搜索面板引用

    /**
     * 构造函数
     * @param host 搜索面板实例
     */
    public SubmitOnEnterListener(NovelSearchPanel host) {
        this.host = host;
    }

    /**
     * 处理编辑框动作事件
     * @param textView 触发事件的视图
     * @param actionId 动作标识
     * @param event 键事件
     * @return 是否消费了该事件
     */
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // 当用户按下输入法的搜索键时触发搜索
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Only the search action is handled, and it passes false. Other actions return false
            // and get default handling.
            this.host.search(false);
            return true;
        }
        return false;
    }
}
