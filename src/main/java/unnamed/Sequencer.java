package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds through the phone's media players, one at a time. A phone without an
 * audio device goes on silently.
 */
public final class Sequencer {

    private final BaseCanvas canvas;

    private final byte[][] sounds;

    /**
     * Loop count per slot, handed to setLoopCount on each play; -1 repeats until stopped.
     */
    private final int[] loops;

    private Player player;

    private int volume = 100;

    public Sequencer(BaseCanvas canvas, int slots) {
        this.canvas = canvas;
        sounds = new byte[slots][];
        loops = new int[slots];
    }

    // loopCount -1 repeats the sound until it is stopped
    public final void addSound(int slot, int resourceId, int loopCount, int channel) {
        sounds[slot] = canvas.loadBytes(resourceId);
        loops[slot] = loopCount;
    }

    public final void play(int slot) {
        // Only one player exists at a time, so a new sound always cuts off the one playing.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[slot]), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops[slot]);
            // Applies the kept level to the new player, since a level set while no player existed
            // was only stored.
            setVolume(volume);
            player.start();
        } catch (Throwable noAudio) {
            // Any failure, a phone without audio included, closes the half-made player so the game
            // goes on silently.
            stop();
        }
    }

    // stops the sound that plays
    public final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ignored) {
            }
            // Cleared even when close throws, so a closed player is never reused.
            player = null;
        }
    }

    public final void setVolume(int level) {
        // Kept even without a player, so the next play picks it up.
        volume = level;
        try {
            Control control = player == null ? null : player.getControl("VolumeControl");
            if (control != null) {
                ((VolumeControl) control).setLevel(level);
            }
        } catch (Throwable ignored) {
        }
    }
}
