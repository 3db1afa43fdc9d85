// Stand-in for Unity's com.unity3d.player.IUnityPlayerLifecycleEvents: how the Unity player tells
// its host that it was unloaded or quit.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
