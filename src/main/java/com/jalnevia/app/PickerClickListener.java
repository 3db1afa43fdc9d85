/*
 * Button listener whose mode is fixed at construction.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.view.View;

// Mode 0 opens the audio picker; modes 1 and 2 call fetchPending.
public final class PickerClickListener implements View.OnClickListener {
    public final int mode; public final AudioTaskController controller;
    public PickerClickListener(AudioTaskController controller, int mode) { this.mode=mode; this.controller=controller; }
    @Override public final void onClick(View view) {
        switch (mode) {
            // Mode 0 does nothing unless the activity still treats this controller as active. A
            // RuntimeException from launching the picker shows a message dialog instead of
            // crashing. Request code 7304 marks the picker result.
            case 0: { MainActivity owner=controller.activity; if(!owner.isAudioControllerActive(controller))return; Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE); try{owner.startActivityForResult(intent,7304);}catch(RuntimeException e){owner.showMessageDialog("选择参考音频","无法打开文件选择器。"); }break; }
            case 1: controller.fetchPending(false); break;
            // Any mode other than 0 or 1 falls through to here.
            default: controller.fetchPending(true); break;
        }
    }
}
