/*
 * Connects a selection list to AiChatPage's models. The index and the count both come from
 * AiChatPage.modelList(), and picking an item saves that model and updates the button's text and
 * content description.
 */
package com.jalnevia.app;

import android.widget.Button;

import java.util.Arrays;

public final class ModelPickerCallback implements MainActivity.SelectionCallback {
  public final MainActivity activity;
  public final AiChatPage model;
  public final Button button;

  public ModelPickerCallback(MainActivity activity, AiChatPage model, Button button) {
    this.activity = activity;
    this.model = model;
    this.button = button;
  }

  @Override
  public final int getSelectedIndex() {
    // Returns -1 when the current model is not in the list, as List.indexOf does.
    return Arrays.asList(AiChatPage.modelList()).indexOf(model.model);
  }

  @Override
  public final int getItemCount() {
    return AiChatPage.modelList().length;
  }

  @Override
  public final void onItemSelected(int index) {
    // The pick is ignored if the chat page is no longer active for its owner or the index is
    // outside the model list.
    if (!activity.isChatPageActive(model, model.owner) || index < 0
        || index >= AiChatPage.modelList().length) return;
    model.saveModel(AiChatPage.modelList()[index]);
    button.setText("模型：" + model.modelLabel());
    button.setContentDescription("模型：" + model.modelLabel());
  }

}
