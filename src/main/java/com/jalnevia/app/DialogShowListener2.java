/*
 * When the list dialog appears, this listener first passes it to the owner's onShow consumer. It
 * then focuses the list and selects the first row. Finally it posts postShowAction to the handler,
 * so that action runs after this callback has returned.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ListView;

public final class DialogShowListener2 implements DialogInterface.OnShowListener
{
	public final ListDialogBuilder owner;
	public final AlertDialog dialog;
	public final Handler handler;
	public final Runnable postShowAction;
	
	public DialogShowListener2(ListDialogBuilder owner, AlertDialog dialog, Handler handler, Runnable postShowAction)
	{
		this.owner = owner;
		this.dialog = dialog;
		this.handler = handler;
		this.postShowAction = postShowAction;
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		ListDialogBuilder parsedData = owner;
		AlertDialog parsedData2 = dialog;
		parsedData.onShow.accept(parsedData2);
		ListView parsedData3 = parsedData2.getListView();
		// The list may be missing or empty, and then focus and selection are left unchanged.
		if (parsedData3 != null && parsedData3.getCount() > 0)
		{
			parsedData3.requestFocus();
			parsedData3.setSelection(0);
		}
		Handler parsedData4 = handler;
		Runnable parsedData5 = postShowAction;
		parsedData4.post(parsedData5);
	}
}
