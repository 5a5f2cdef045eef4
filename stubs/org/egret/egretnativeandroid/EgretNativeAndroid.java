package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Egret Native runtime's Android player, which is not rebuilt here: it loads and
 * runs no game. It keeps the game's url, the interfaces that the native side sets, and each message
 * sent to the game as "name:message" in {@link #messagesToGame}; {@link #callFromGame} is the
 * game's side calling one of those interfaces.
 */
public class EgretNativeAndroid {
    private final FrameLayout rootFrameLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    public final List<String> messagesToGame = new ArrayList<>();
    public String gameUrl;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public void initialize(String gameUrl) {
        this.gameUrl = gameUrl;
        Log.i("EgretNativeAndroid", "stand-in: the runtime would load and run " + gameUrl);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        messagesToGame.add(name + ":" + message);
    }

    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }
}
