import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game state lives in record store "state" as a single record with id 1, written by
 * GameScreen.save.
 */
public class Jetris extends MIDlet implements CommandListener {
    // The game screen
    private GameScreen game;

    // Hook into the display devices
    private Display display = Display.getDisplay(this);

    // In-game commands
    private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    private Command musicCommand = new Command("Music", Command.SCREEN, 1);
    private Command dropModeCommand = new Command("Drop Mode", Command.SCREEN, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);

    // Called by the application management software
    // when the MIDlet should be restarted
    public void startApp() {
        // Restore the last state of the game
        try {
            RecordStore state = RecordStore.openRecordStore("state", true);

            // If the record store already exists, restore the game
            if (state.getNumRecords() == 1) {
                // Layout in order: board, drop period and factor, drop mode, music enabled.
                game = new GameScreen(new DataInputStream(new ByteArrayInputStream(state.getRecord(1))));
                state.closeRecordStore();

                // Otherwise, add an empty record so that we can write to it later
            } else {
                // Creates record id 1 so destroyApp can overwrite it with setRecord. If the app
                // ends without saving, this empty record fails to restore next time and the store
                // is deleted.
                state.addRecord(new byte[0], 0, 0);
                state.closeRecordStore();
            }

            // If anything goes wrong, e.g., bad/withered data,
            // we just trash the entire thing and start over
        } catch (Exception e) {
            try {
                // Any failure discards the whole store. game stays null unless the failure came
                // after it was built.
                RecordStore.deleteRecordStore("state");
            } catch (Exception e2) {
            }
        }

        // If no game has been restored, create a fresh new one
        if (game == null) {
            // Create the game
            game = new GameScreen();
        }

        // Show the game
        display.setCurrent(game);

        // Add the in-game commands
        game.addCommand(pauseCommand);
        game.addCommand(musicCommand);
        game.addCommand(dropModeCommand);

        // when the user wishes to quit the game
        game.addCommand(exitCommand);

        // Set himself as the command listener
        game.setCommandListener(this);
    }

    // Called by the application management software when
    // the MIDlet should be terminated
    public void destroyApp(boolean unconditional) {
        // Store the game state before exiting
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Save errors are swallowed. The game is still stopped below.
        try {
            game.save(new DataOutputStream(stream));
            byte[] data = stream.toByteArray();
            RecordStore state = RecordStore.openRecordStore("state", true);
            // Overwrites record 1, which startApp created.
            state.setRecord(1, data, 0, data.length);
            state.closeRecordStore();
        } catch (Exception e) {
        }

        // Remove the display
        display.setCurrent(null);

        // Cancels the drop task and closes the music player.
        game.stop();
    }

    // Called by the application management software to notify
    // that the MIDlet should be paused
    public void pauseApp() {
        // Pausing is handled as a full shutdown. startApp later rebuilds the game from the saved
        // record.
        destroyApp(true);
    }

    // Called by the display device when the user selects an in-game command
    public void commandAction(Command c, Displayable s) {
        // Exit
        if (c == exitCommand) {
            destroyApp(false);

            // State is saved first, because destroyApp is not called by the system after
            // notifyDestroyed.
            notifyDestroyed();

            // Pause
        } else if (c == pauseCommand) {
            // If the drop task is scheduled, the game is playing
            // If this is the case, pause the game, otherwise resume
            if (game.drop.scheduled) {
                // pause leaves an unscheduled drop instance, so scheduled doubles as the
                // play/pause flag.
                game.pause();
            } else {
                game.resume();
            }

            // Music
        } else if (c == musicCommand) {
            // Toggle music if it is enabled/disabled
            if (game.music.enabled) {
                game.music.disable();
            } else {
                game.music.enable();
            }

            // Drop mode
        } else if (c == dropModeCommand) {
            // Toggle the drop mode of the game
            game.toggleDropMode();
        }
    }
}// Jetris
