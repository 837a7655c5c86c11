package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one looping MIDI player for the selected track. Tracks 0-3 are the areas'
 * (3 also the menu's), 4 the battle's; track n is the resource "/data/music/n.mid". A missing
 * track file, or a device without MIDI, is silent.
 */
public class MusicPlayer {
    /** The area track, resumed after a pause. */
    public int currentTrack = -1;
    /** The track selectTrack chose last. */
    public int track = -1;
    private Player player;
    private boolean playing;

    /**
     * Loads the track unless it is already loaded; returns whether it can play.
     */
    public boolean selectTrack(int index) {
        // Reloads when the index changes or when no player exists, so a track that failed to load,
        // or was closed after a playback error, is tried again on the next call with the same
        // index.
        if (index != this.track || this.player == null) {
            // The old player is released before a new one is made, and playing is reset with it,
            // so the next request starts the new track.
            this.close();
            this.track = index;
            try {
                InputStream stream = this.getClass().getResourceAsStream("/data/music/" + index + ".mid");
                if (stream != null) {
                    this.player = Manager.createPlayer(stream, "audio/midi");
                    // A loop count of -1 makes the MMAPI player repeat the track without end.
                    this.player.setLoopCount(-1);
                    this.player.prefetch();
                }
            } catch (Exception e) {
                // Any failure while creating or prefetching leaves no player, so selectTrack
                // returns false and setPlaying does nothing.
                this.player = null;
            }
        }
        return this.player != null;
    }

    /**
     * Stops the music; returns the new playing request (false).
     */
    public boolean stopPlayback() {
        this.setPlaying(false);
        return false;
    }

    /**
     * Starts or stops the loaded track; called every frame with the pending request.
     */
    public void setPlaying(boolean play) {
        // With no player, or a request equal to the current state, nothing happens, so calling
        // this every frame is cheap.
        if (this.player == null || play == this.playing) {
            return;
        }
        try {
            if (play) {
                this.player.start();
            } else {
                this.player.stop();
            }
            // playing changes only after start or stop returned normally.
            this.playing = play;
        } catch (Exception e) {
            // A failing start or stop drops the player; the track has to be selected again before
            // it can play.
            this.close();
        }
    }

    private void close() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Exception e) {
            }
        }
        this.player = null;
        this.playing = false;
    }
}
