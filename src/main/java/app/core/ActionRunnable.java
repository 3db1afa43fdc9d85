/*
 * Runs one deferred action chosen by kind, casting target and payload to the types that kind
 * expects and using arg as a flag, request code or token. Kind 0 delivers one queued listener
 * event for ListenerSet. Kinds 5, 7, 8, 9 and the default case first compare arg with the target's
 * current token or request id, so a callback that arrives after a newer request does nothing. Kind
 * 6 reads profile data through a content provider and always posts the resulting text back to the
 * UI thread.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnevia.app.AccessibilityHelper;
import com.jalnevia.app.DoudizhuUnityActivity;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PlaybackKeepAliveService;
import com.jalnevia.app.ScanSession;
import com.jalnevia.app.SongListLoader;
import com.jalnevia.app.TimerController;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred actions, chosen by {@code kind}. Media3's kind 1
 * (an attribute cache update) is not in this app and had no job: it was mended out (LIBRARIES.md).
 */
public final class ActionRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final Object payload;
  public final int arg;
  public ActionRunnable(Object target, Object payload, int arg, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload=payload;
    this.arg=arg;
  }
  
/**
 * Same fields as the first constructor with arg and payload swapped in the parameter list;
 * ListenerSet.queueEvent uses this order.
 */
public ActionRunnable(Object target, int arg, Object payload, int kind) {
	this.kind = kind;
	this.target = target;
	this.arg = arg;
	this.payload = payload;
}

/**
 * Always builds kind 4: arg is the version to match, target the activity and payload the toast
 * text.
 */
public ActionRunnable(int custom, Activity version,
		String string) {
	kind = 4;
	target = version;
	arg = custom;
	payload = string;
}
  
@Override
@SuppressWarnings("unchecked")
  public final void run() {
    switch(kind){
case 0:{
CopyOnWriteArraySet<ListenerSet.ListenerHolder<Object>> listeners =
(CopyOnWriteArraySet<ListenerSet.ListenerHolder<Object>>)target;
ListenerSet.ListenerEvent<Object> event = (ListenerSet.ListenerEvent<Object>)payload;

for (ListenerSet.ListenerHolder<Object> holder : listeners) {
// Released holders are skipped; an arg of -1 delivers the event without recording a flag.
if (!holder.released) {
if (arg != -1) {
    holder.builder.add(arg);
}

// Marks the holder so the handler callback or ListenerSet.release later hands the collected flags
// to the invoker.
holder.needsFlush = true;
event.invoke(holder.listener);
}
}

break;
}
case 2:((androidx.profileinstaller.b_2)target).b.b(arg,payload);break;
case 3:((androidx.profileinstaller.c_2.c_3)target).b(arg,payload);break;
case 4:{
	int custom = arg;
	Activity version = (Activity)target;
	if (custom == AccessibilityHelper.ANDROID_VERSION) {
		// The toast is shown only on a live, focused activity, so it never appears over a
		// finishing or destroyed window.
		if (!version.isFinishing() && !version.isDestroyed() && version.hasWindowFocus()) {
		AccessibilityHelper.showToast(version, (String)payload);
		}
	}
    break;
}case 5:{
TimerController controller = (TimerController)target;
int generation = arg;
Runnable payload2=(Runnable)payload;
// Acts only if no newer speech has started: with speechToken 4, a task carrying arg 3 does
// nothing.
if (generation == controller.speechToken) {
controller.speaker.stopSpeech();
TimerController.speechStatus = "计时播报超时，请检查语音设置。";
controller.finishSpeech(generation, payload2);
}
break;
}case 6:{
DoudizhuUnityActivity activity=(DoudizhuUnityActivity)target;
String useCoins=(String)payload;
int requestCode = arg;
DoudizhuUnityActivity gateway=activity;
String account=useCoins;
String message = "金币读取失败，请刷新重试。";
// Any failure, such as a null result, allowed false, ok false or a JSON error, keeps the default
// failure text, and the message is posted to the UI thread with requestCode either way.
try{Bundle extras=new Bundle();extras.putString("request","{\"kind\":\"profile\"}");Bundle result=gateway.getContentResolver().call(Uri.parse("content://"+gateway.getPackageName()+".doudizhu.auth"),"coins",account,extras);if(result==null||!result.getBoolean("allowed"))throw new IOException();JSONObject body=new JSONObject(result.getString("reply",""));if(!body.optBoolean("ok"))throw new IOException();message="示例昵称："+body.getString("nickname")+"\n金币："+body.getLong("coins");}catch(Exception ignored){}gateway.runOnUiThread(new app.callback.TaskRunnable(gateway, requestCode, message, 3));
break;
}case 7:{
SongListLoader loader=(SongListLoader)target;
Runnable payload2=(Runnable)payload;
// Runs payload and reloads the saved position and offset only while this request is still loading
// and still current.
if (loader.loading && arg == loader.requestId) {
payload2.run();
loader.loadPage(loader.selectedPosition, loader.scrollOffset);
}

break;
}case 8:
PlaybackKeepAliveService service=(PlaybackKeepAliveService)target;
int requestId=arg;
Exception finalExc=(Exception)payload;
if (requestId == service.pauseRequestId) {
service.pausePending = false;
service.updateStatus(PlaybackKeepAliveService.describeError(finalExc));
service.stopPlayback();
service.showErrorNotification(PlaybackKeepAliveService.describeError(finalExc), false);
try {
// stopForeground(false) keeps the error notification shown; any exception from it is ignored.
service.stopForeground(false);
} catch (Exception ignored) {}
}
break;
case 9:
PlaybackKeepAliveService service9=(PlaybackKeepAliveService)target;
int requestId9=arg;
Intent intent9=(Intent)payload;
if (service9.isCurrentRequest(requestId9)) {

// The extra is added before the intent is handed to handlePlayIntent with false.
intent9.putExtra("mobile_data_play_notice", true);
service9.handlePlayIntent(intent9, false);
}
break;
// Every kind not listed above, including 1, is read as a ScanSession token check: retryCount
// resets only if the session is alive, the token is current and the host's current key equals
// payload.
default:
ScanSession scanSession=(ScanSession)target;
int token=arg;
String expected=(String)payload;
if (!scanSession.destroyed && token == scanSession.scanToken && expected.equals(((MainActivity.SubtitleHost) scanSession.callback).currentKey())) {
scanSession.retryCount = 0;
}
break;
}
  }
}
