/*
 * A ListView that passes each touch event to touchInterceptor before handling it. If the
 * interceptor consumes the event, the list receives only a cancel, so any press or scroll it was
 * tracking ends. The event is then reported as handled.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

public final class TouchInterceptListView extends ListView
{
	public OnTouchListener touchInterceptor;
	
	public TouchInterceptListView(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent)
	{
		OnTouchListener parsedData = touchInterceptor;
		if (parsedData != null && parsedData.onTouch(this, motionEvent))
		{
			// A copy is changed to ACTION_CANCEL so the caller's event is left untouched, and the
			// copy is recycled in finally even if dispatch throws.
			MotionEvent parsedData2 = MotionEvent.obtain(motionEvent);
			parsedData2.setAction(MotionEvent.ACTION_CANCEL);
			try
			{
				super.dispatchTouchEvent(parsedData2);
			}
			finally
			{
				parsedData2.recycle();
			}
			return true;
		}
		return super.dispatchTouchEvent(motionEvent);
	}
}
