/*
 * Handles two panel buttons. Action 0 looks up the typed phone number, clears the previous result
 * and starts a "lookup" request with a MultiCallback. Any other action clears the panel.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.MultiCallback;

import org.json.JSONObject;

public final class ClickActionListener implements View.OnClickListener
{
	public final int action;
	public final MainActivity.LotteryPanel holder;
	
	public ClickActionListener(MainActivity.LotteryPanel holder, int action)
	{
		this.action = action;
		this.holder = holder;
	}
	
	@Override
	public void onClick(View view)
	{
		switch (action)
		{
			case 0:
				MainActivity.LotteryPanel parsedData = holder;
				TextView parsedData2 = parsedData.statusView;
				try
				{
					JSONObject parsedData3 = MainActivity.ApiClient.lookupPhone(0L, parsedData.phoneInput.getText().toString(), false);
					// The old result is dropped and the panel reset only after lookupPhone accepts
					// the input.
					parsedData.lastResult = null;
					parsedData.resetPanel();
					parsedData.startRequest(parsedData.state, parsedData.container, parsedData2, "lookup", parsedData3, new MultiCallback(parsedData, parsedData3, 15));
				}
				catch (Exception parsedData4)
				{
					// Any exception in the try block, including from resetPanel or startRequest,
					// shows the message asking for a complete 11-digit number.
					MainActivity.showStatus(parsedData.mainActivity, parsedData2, "请输入完整的11位手机号。");
				}
				break;
			default:
				parsedData = holder;
				LinearLayout parsedData5 = parsedData.container;
				parsedData2 = parsedData.statusView;
				parsedData.clearPanel(parsedData.state, parsedData5, parsedData2);
				break;
		}
	}
}
