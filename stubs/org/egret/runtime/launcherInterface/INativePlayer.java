package org.egret.runtime.launcherInterface;

/**
 * Stand-in for the Egret Native runtime's player interface: only the nested interface through
 * which the game's side calls the native side.
 */
public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
