/*
 * Wraps one MIDP Player for a MIDI resource. load builds and prefetches it, play starts it once or
 * looping, stop halts it and close releases it. Every call does nothing while no player is held.
 */
package src;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time from the resources. A device that cannot play only logs why, so
 * the game runs on without sound.
 */
public final class SoundPlayer {

    private Player player;

    public final void load(String name) {
        try {
            // The name maps to a root resource, so "1" reads "/1.mid".
            InputStream stream = getClass().getResourceAsStream("/" + name + ".mid");
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            // Any failure leaves no player, so later play and stop do nothing.
            player = null;
            System.out.println(new StringBuffer().append("Sound ").append(name).append(" not loaded: ").append(e).toString());
        }
    }

    public final void play(boolean loop) {
        try {
            if (player != null) {
                // -1 loops without end and 1 plays once.
                player.setLoopCount(loop ? -1 : 1);
                player.start();
            }
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("Sound not played: ").append(e).toString());
        }
    }

    public final void stop() {
        try {
            if (player != null) player.stop();
        } catch (Throwable e) {
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
            // After close, load must run again before anything can play.
            player = null;
        }
    }
}
