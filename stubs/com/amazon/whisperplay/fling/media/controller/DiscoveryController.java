// Stand-in for the Amazon Fling SDK (served by no registry): player discovery. The players it
// finds are the ones Fire TVs on this machine announce to it (there is no WhisperPlay network
// here); each listener is told of those present and of those announced later.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryController {

    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    static final List<RemoteMediaPlayer> players = new CopyOnWriteArrayList<>();
    static final List<DiscoveryController> running = new CopyOnWriteArrayList<>();
    IDiscoveryListener listener;

    public DiscoveryController(Context context) {
    }

    /** Looks for players of the service id (only the built-in player's is known here). */
    public void start(String playerServiceId, IDiscoveryListener listener) {
        this.listener = listener;
        running.add(this);
        for (RemoteMediaPlayer player : players)
            listener.playerDiscovered(player);
    }

    public void stop() {
        running.remove(this);
    }

    /** A player comes onto the network (a Fire TV switched on). */
    public static void announce(RemoteMediaPlayer player) {
        players.add(player);
        for (DiscoveryController c : running)
            c.listener.playerDiscovered(player);
    }

    /** A player goes away. */
    public static void withdraw(RemoteMediaPlayer player) {
        players.remove(player);
        for (DiscoveryController c : running)
            c.listener.playerLost(player);
    }
}
