// Stand-in for Unity's com.unity3d.player.UnityPlayer, the engine's Android host. The engine and
// the game scenes cannot be had here, so the player is an empty FrameLayout and the messages the
// app sends to the game (UnitySendMessage) are recorded in order, for whoever plays the game's
// part to read.
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public final class UnityPlayer {

    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        public Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    // Every message sent while a player was loaded, oldest first.
    public static final List<Message> sentMessages = new ArrayList<>();
    // The player currently loaded; the engine runs one at a time.
    public static UnityPlayer current;

    public final Context context;
    public final IUnityPlayerLifecycleEvents lifecycleEvents;
    public final FrameLayout frameLayout;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean loaded = true;
    public boolean paused = true;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        this.context = context;
        this.lifecycleEvents = lifecycleEvents;
        frameLayout = new FrameLayout(context);
        synchronized (UnityPlayer.class) {
            current = this;
        }
    }

    /** Calls method on the scene object gameObject with one string argument. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (UnityPlayer.class) {
            // The engine drops messages while no player is loaded.
            if (current == null || !current.loaded) return;
            sentMessages.add(new Message(gameObject, method, message));
        }
    }

    public static List<Message> messages() {
        synchronized (UnityPlayer.class) {
            return new ArrayList<>(sentMessages);
        }
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    /** Unloads the game but keeps the host alive; the host hears it afterwards, as from Unity. */
    public void unload() {
        synchronized (UnityPlayer.class) {
            if (!loaded) return;
            loaded = false;
            paused = true;
        }
        mainHandler.post(() -> {
            if (lifecycleEvents != null) lifecycleEvents.onUnityPlayerUnloaded();
        });
    }

    public void destroy() {
        synchronized (UnityPlayer.class) {
            loaded = false;
            paused = true;
            if (current == this) current = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }
}
