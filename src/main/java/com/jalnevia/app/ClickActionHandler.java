/*
 * Handles a click in one of two ways. Any nonzero type runs a lottery draw. Type 0 opens a form
 * dialog to grant or extend VIP for the first user in the array, and the dialog's confirm button
 * is wired to ClickHandler with every part of the form.
 */
package com.jalnevia.app;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public final class ClickActionHandler implements View.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ClickActionHandler(Object first, Object second, Object third, Object fourth, int type) {
        this.type = type; this.first = first; this.second = second; this.third = third; this.fourth = fourth;
    }

    @Override public void onClick(View view) {
        if(type!=0){ ((MainActivity.LotteryPanel)first).draw((AppDialog)second,(LinearLayout)third,(TextView)fourth); return; }
        MainActivity activity=(MainActivity)first; JSONObject[] users=(JSONObject[])second; MainActivity.DialogStuff ds=(MainActivity.DialogStuff)third; Runnable onGranted=(Runnable)fourth;
        // Only users[0] is shown and passed on; later array elements are ignored.
        LinearLayout l=activity.createFormLayout(); activity.addLabel(l,"手机号："+users[0].optString("phone")+"\n昵称："+users[0].optString("nickname"));
        // The first 20 VIP durations become the spinner labels, so vipDurations must return at
        // least 20 options. The spinner gets a generated id because setLabelFor links the label to
        // it by id.
        View vl=activity.addLabel(l,"VIP时长"); Spinner vs=new Spinner(activity); vs.setId(View.generateViewId()); vl.setLabelFor(vs.getId()); MainActivity.VipDuration[] opts=MainActivity.vipDurations(); String[] vn=new String[20]; for(int i=0;i<20;i++) vn[i]=opts[i].label; vs.setAdapter(new ThemedSpinnerAdapter(activity,activity,vn)); l.addView(vs,new LinearLayout.LayoutParams(-1,activity.dp(52))); EditText custom=activity.addInput(l,"自定义天数，1至3650，可不填",InputType.TYPE_CLASS_NUMBER); TextView msg=activity.addStatusText(l); View do_=activity.addButton(l,"确认开通或续期"); AppDialog dd=activity.showFormDialog("开通或续期VIP",l,view,true);
        // An expiry at or after 2100-01-01 UTC marks a permanent VIP.
        if(users[0].optLong("vipExpireAt")>=4102444800L){ TextSetter.setTextIfChanged(msg,"该用户已经是永久VIP，无需续期。"); do_.setEnabled(false); }
        // The listener is attached even when the button was just disabled.
        do_.setOnClickListener(new ClickHandler(activity,vs,custom,msg,users[0],dd,l,ds,onGranted));
    }
}
