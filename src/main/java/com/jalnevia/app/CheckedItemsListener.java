package com.jalnevia.app;

import android.content.DialogInterface;

/**
 * 多选对话框的勾选监听器。
 * 每次点击都会立刻修改布尔[]里的值，不需要等到点击“确定”。
 */
public final class CheckedItemsListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checkedItems; // 保存所有多选项的状态

    /**
     * 构造函数
     * @param checkedItems 保存多选项状态的数组
     */
    public CheckedItemsListener(boolean[] checkedItems) {
        // Stores the caller's array itself rather than a copy, so each tick is visible to whoever
        // reads it when the dialog closes.
        this.checkedItems = checkedItems;
    }

    /**
     * 多选项点击事件的处理方法
     * @param dialog 对话框
     * @param which  点击项的索引
     * @param isChecked 点击项的新勾选状态
     */
    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // 确保 'which' 索引在有效范围内
        if (which >= 0 && which < checkedItems.length) {
            // Out-of-range indexes are ignored instead of throwing.
            checkedItems[which] = isChecked; // 更新对应索引的勾选状态
        }
    }
}
