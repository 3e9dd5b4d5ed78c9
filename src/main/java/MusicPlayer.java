import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the tracks in a cycle. Each end-of-media event closes the finished player and creates a
 * new one for the next track.
 */
final class MusicPlayer implements PlayerListener {

    // Index of song currently playing
    int songIndex = 0;
    // Player used to playback the MIDI music
    private Player player;
    // Currently playing music or not
    public boolean playing = false;
    // Whether sound is enabled or not
    public boolean enabled;
    // Song resource names
    private static final String[] tracks = {
        "tetris1.mid", "tetris2.mid",
        "tetris3.mid", "tetris4.mid",
        "tetris5.mid", "tetris6.mid"
    };

    // Restore from stream
    public MusicPlayer(DataInputStream is) throws IOException {
        // Reads the one boolean GameScreen.save writes for music.enabled.
        this(is.readBoolean());
    }// MusicPlayer

    // Create and start playing
    public MusicPlayer() {
        // A new game starts with music on.
        this(true);
    }// MusicPlayer

    // Create the music player by using the specified preset value
    private MusicPlayer(boolean flag) {
        // If the music flag is set, start the music
        if (flag) {
            enable();

            // Otherwise do not play anything
        } else {
            disable();
        }// else
    }// MusicPlayer

    // Called when some event related to the player occurs
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        // Start a new song when the current one finishes
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                // Close the current player (if any)
                if (player != null) {
                    // Closes the player that finished, which is the parameter, not this.player.
                    // When started from play, the parameter is null.
                    player.close();
                }// if

                // Create a new player for the song
                this.player = Manager.createPlayer(getClass().getResourceAsStream(tracks[songIndex]), "audio/midi");

                // Request to be notified of the player events
                this.player.addPlayerListener(this);

                // Start the player
                this.player.start();

                // Advance to the next song index
                songIndex = (songIndex + 1) % tracks.length;

            } catch (MediaException e) {
                // Do nothing
            } catch (IOException e) {
                // Do nothing
            }// catch
        }// if
    }// playerUpdate

    // Enable and start the music
    public final synchronized void enable() {
        // Start playing the music
        enabled = true;
        play();
    }// enable

    // Disable and stop the music
    public final synchronized void disable() {
        // Stop playing the music, if any
        enabled = false;
        stop();
    }// disable

    // Start playing music
    public final synchronized void play() {
        // Only start playing if music is enabled and it is
        // not currently playing, and let the player handle
        // playing of the next song
        if (enabled && !playing) {
            playing = true;
            // Fakes an end-of-media event so the first track starts through the same path as later
            // ones.
            playerUpdate(null, END_OF_MEDIA, null);
        }// if
    }// play

    // Stop playing music
    public final synchronized void stop() {
        // If we are playing music, close the current player
        if (playing) {
            // playing is cleared so the next play creates a fresh player. The field keeps the
            // closed player until then.
            playing = false;
            // Close the current player (if any)
            if (player != null) {
                player.close();
            }// if
        }// if
    }// stop
}// MusicPlayer
