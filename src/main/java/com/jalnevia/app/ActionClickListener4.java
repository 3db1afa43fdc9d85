/*
 * Handles two kinds of list-dialog clicks, chosen by mode. Mode 0 (the constructor taking
 * boolean[]) gathers the checked songs into a JSONArray and asks for confirmation before
 * RemoveManyClickListener removes them. Mode 1 (the constructor taking int[]) moves the selected
 * row within both the item list and the parallel label list, then refreshes the adapter and
 * highlights the new row. Both modes do nothing while the dialog is in host.busyDialogs.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ActionClickListener4 implements View.OnClickListener
{
	public final int mode;
	public final PlaylistApi host;
	public final AppDialog item;
	public final ArrayList items;
	/**
	 * A boolean[] of per-row checks in mode 0, or a one-element int[] holding the selected row in
	 * mode 1; onClick casts it according to mode.
	 */
	public final Object flags;
	/**
	 * In mode 1 this is the move direction; in mode 0 it holds the backgroundColor argument and is
	 * only passed on to RemoveManyClickListener.
	 */
	public final int position;
	/**
	 * The TextView in mode 0, or the label ArrayList in mode 1; extraView and extraValue are
	 * reused across modes in the same way.
	 */
	public final Object extraList;
	public final Object extraView;
	public final Object extraValue;
	
	public ActionClickListener4(PlaylistApi host, AppDialog item, ArrayList items, int[] flags, int position, ArrayList extraList, ListRowAdapter extraView, ListView extraValue)
	{
		this.mode = 1;
		this.host = host;
		this.item = item;
		this.items = items;
		this.flags = flags;
		this.position = position;
		this.extraList = extraList;
		this.extraView = extraView;
		this.extraValue = extraValue;
	}
	
	public ActionClickListener4(PlaylistApi parsedData, AppDialog parsedData2, ArrayList danmakuRenderer, boolean[] flags, TextView statusView, Button likeButton, String value, int backgroundColor)
	{
		this.mode = 0;
		this.host = parsedData;
		this.item = parsedData2;
		this.items = danmakuRenderer;
		this.flags = flags;
		this.extraList = statusView;
		this.extraView = likeButton;
		this.extraValue = value;
		this.position = backgroundColor;
	}
	
	@Override
	public void onClick(View view)
	{
		Object parsedData1 = flags;
		int parsedData2 = mode;
		ArrayList parsedData3 = items;
		int parsedData4 = 0;
		PlaylistApi parsedData5 = host;
		Object parsedData6 = extraValue;
		Object parsedData7 = extraView;
		Object parsedData8 = extraList;
		switch  (parsedData2)
		{
			case 0:
				PlaylistApi parsedData9 = parsedData5;
				AppDialog parsedData10 = item;
				boolean[] parsedData11 = (boolean[])parsedData1;
				TextView parsedData12 = (TextView)parsedData8;
				Button parsedData13 = (Button)parsedData7;
				String parsedData14 = (String)parsedData6;
				if (!parsedData9.busyDialogs.contains(parsedData10))
				{
					JSONArray parsedData17 = new JSONArray();
					// The checks array is indexed by item position, so it must be at least as long
					// as items.
					for (; parsedData4 < parsedData3.size(); parsedData4 += 1)
					{
						if (parsedData11[parsedData4])
						{
							parsedData17.put(parsedData3.get(parsedData4));
						}
					}
					// With nothing checked, no dialog is built and only a message is shown.
					if (parsedData17.length() == 0)
					{
						TextSetter.showMessage(parsedData9.context, "请先选择歌曲。");
					}
					else
					{
						AppDialog.Builder builder = ((MainActivity.ActivityGate)parsedData9.host).newDialogBuilder();
						builder.title = "批量移出歌单";
						builder.message = "将选中的" + parsedData17.length() + "首歌曲移出本歌单？不会删除已下载文件。";
						RemoveManyClickListener parsedData18 = new  RemoveManyClickListener(parsedData9, parsedData10, parsedData12, parsedData13, parsedData14, parsedData17, position);
						builder.setButton(-1, "移出", parsedData18);
						// The returned dialog is registered with the host so that host can track
						// it.
						AppDialog parsedData19 = ai.onnxruntime.a_2.e(builder, -2, "取消", null, builder);
						parsedData9.registerDialog(parsedData19);
					}
				}
				break;
			default:
				parsedData9 = parsedData5;
				parsedData10 = item;
				// An empty list is skipped because there would be no row to move.
				if (!parsedData9.busyDialogs.contains(parsedData10) && !parsedData3.isEmpty())
				{
					int[] selectedIndex = (int[])parsedData1;
					ArrayList labels = (ArrayList)parsedData8;
					ArrayAdapter adapter = (ArrayAdapter)parsedData7;
					ListView listView = (ListView)parsedData6;
					int current = selectedIndex[0];
					int target;
					// 0 上移，1 下移，2 置顶，其余置底
					if (position == 0)
					{
						// Moves are clamped to the list ends: with 5 items, moving row 0 up gives
						// max(0, -1) = 0, and moving row 4 down gives min(4, 5) = 4.
						target = Math.max(0, current - 1);
					}
					else if (position == 1)
					{
						target = Math.min(parsedData3.size() - 1, current + 1);
					}
					else if (position == 2)
					{
						target = 0;
					}
					else
					{
						target = parsedData3.size() - 1;
					}
					// Removing before inserting keeps target in range: with 5 items, row 1 sent to
					// the bottom gets target 4, the list shrinks to 4, and add(4) appends it.
					// labels must stay the same length as items.
					String movedItem = (String)parsedData3.remove(current);
					String movedLabel = (String)labels.remove(current);
					parsedData3.add(target, movedItem);
					labels.add(target, movedLabel);
					// The shared index array is updated in place, so a later click on this
					// listener moves the same item again.
					selectedIndex[0] = target;
					adapter.notifyDataSetChanged();
					((MainActivity.ActivityGate)parsedData9.host).highlightPosition(listView, target);
				}
				break;
		}
	}
}
