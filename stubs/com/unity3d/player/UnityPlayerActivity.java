// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the activity that hosts the Unity
// player, created in onCreate and shown as the content, and that forwards its lifecycle to it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
    public UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer.getFrameLayout());
        mUnityPlayer.getFrameLayout().requestFocus();
    }

    // Unity moves the task back when the game unloads; subclasses decide otherwise.
    @Override
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    // After a quit the game is over: the host leaves too (Unity ends its process here).
    @Override
    public void onUnityPlayerQuitted() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }
}
