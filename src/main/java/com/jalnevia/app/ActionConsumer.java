/*
 * Handles one accepted value according to kind. Kind 0 adds a string to a TreeSet. Kind 1 copies a
 * contact entry through MainActivity. Any other kind posts a command task to the Xiangqi
 * activity's UI thread.
 */
package com.jalnevia.app;

import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * For kind 1, a "custom" entry passes a null message. A "group" entry gets one prefix and every
 * other kind gets another, each followed by the copied number.
 */
public final class ActionConsumer implements Consumer{public final int kind;public final Object target;public ActionConsumer(int kind,Object target){this.kind=kind;this.target=target;}public void accept(Object value){switch(kind){case 0->((TreeSet<String>)target).add((String)value);case 1->{MainActivity activity=(MainActivity)target;CustomerSupport.ContactEntry entry=(CustomerSupport.ContactEntry)value;activity.copyContact(entry.contactTitle,entry.number,entry.kind.equals("custom")?null:(entry.kind.equals("group")?"QQ群号：":"客服QQ号码：")+entry.number+"，已复制到剪贴板。");}default->{XiangqiUnityActivity activity=(XiangqiUnityActivity)target;String command=(String)value;activity.runOnUiThread(new XiangqiCommandTask(activity,command,1));}}}}
