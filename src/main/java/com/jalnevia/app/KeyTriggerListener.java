/*
 * Opens the conversation menu for a message from the keyboard: the Menu key or Shift+F10 acts as a
 * context-menu shortcut, passing the list's selected position, this item's id and its button to
 * the owning page.
 */
package com.jalnevia.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Both the down and up events of the shortcut are consumed so neither reaches other handlers, but
 * the menu opens only on an up event that was not canceled; every other key returns false.
 */
public final class KeyTriggerListener implements View.OnKeyListener{ public final AiChatPage owner;public final long itemId;public final Button button;public KeyTriggerListener(AiChatPage owner,long itemId,Button button){this.owner=owner;this.itemId=itemId;this.button=button;}@Override public final boolean onKey(View v,int keyCode,KeyEvent e){AiChatPage c=owner;if(keyCode==KeyEvent.KEYCODE_MENU||(keyCode==KeyEvent.KEYCODE_F10&&e.isShiftPressed())){if(e.getAction()==KeyEvent.ACTION_UP&&!e.isCanceled()){c.showConversationMenu(c.messageList.getSelectedItemPosition(),itemId,button);}return true;}return false;} }
