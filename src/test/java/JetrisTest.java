import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// What the game does, with Jetris run in MicroEmulator's headless runtime
public final class JetrisTest {

    // The MIDlet and the runtime's hold on it and on its display
    private Jetris midlet;
    private MIDletAccess access;
    private DisplayAccess display;

    // Start Jetris as the runtime starts it, with an empty record store
    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Jetris"});
        attach();
    }// start

    // Take hold of the Jetris that the runtime has started
    private void attach() throws Exception {
        midlet = (Jetris) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        display = access.getDisplayAccess();

        // Wait until the game is shown and dropping, then stop its timer so
        // that the test alone moves the piece
        await(() -> screen() != null && screen().drop.scheduled);
        screen().drop.cancel();
    }// attach

    // End Jetris as the runtime ends it
    @After
    public void end() throws Exception {
        access.destroyApp(true);
    }// end

    // A new game fills the screen, drops a piece and plays music
    @Test
    public void newGame() {
        GameScreen s = screen();
        assertTrue(display.isFullScreenMode());
        assertTrue(s.music.playing);
        // Rows 0 to 20 hold nothing but the first piece's four cells.
        assertEquals(4, cells(s.board, 0, 21));

        // The background is tiled below the board, the empty board is black
        Image shot = Image.createImage(s.getWidth(), s.getHeight());
        s.paint(shot.getGraphics());
        // Pixel 1 on the bottom line lies below the board; pixel cellSize + 1 on the top line lies
        // inside it.
        assertEquals(0x28283c, pixel(shot, 1, s.getHeight() - 1));
        assertEquals(0, pixel(shot, s.cellSize + 1, 1));
    }// newGame

    // A tick steps the piece down; a resting piece is placed and the next comes in
    @Test
    public void fallingAndLanding() throws Exception {
        GameScreen s = screen();
        Piece p = s.board.activePiece();
        // The top taken row, which with one piece on the board is the piece's top.
        int top = span(s.board, false)[0];
        s.drop.run();
        assertEquals(top + 1, span(s.board, false)[0]);

        // Tick until the piece rests at the bottom and the next one comes in
        while (s.board.activePiece() == p) {
            s.drop.run();
        }// while
        // The landed piece reaches row 20; an unturned piece is at most two rows tall, so rows 0
        // to 2 hold only the new piece.
        assertEquals(20, span(s.board, false)[1]);
        assertEquals(4, cells(s.board, 0, 3));
        // Although the timer was cancelled, landing leaves dropping scheduled again.
        assertTrue(s.drop.scheduled);
    }// fallingAndLanding

    // The keys move and rotate the piece
    @Test
    public void moveAndRotate() throws Exception {
        GameScreen s = screen();
        // Keys go through the runtime, so each effect is awaited rather than checked at once.
        int[] c = span(s.board, true);
        int[] r = span(s.board, false);
        press(Canvas.LEFT);
        await(() -> span(s.board, true)[0] == c[0] - 1);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        await(() -> span(s.board, true)[0] == c[0] + 1);
        press(Canvas.DOWN);
        await(() -> span(s.board, false)[1] == r[1] + 1);

        // A quarter turn swaps the piece's width and height
        press(Canvas.UP);
        // Turned, the column span equals the old row span and the row span the old column span.
        await(() -> span(s.board, true)[1] - span(s.board, true)[0] == r[1] - r[0]
            && span(s.board, false)[1] - span(s.board, false)[0] == c[1] - c[0]);
    }// moveAndRotate

    // In drop mode DOWN drops the piece at once and restarts the drop timer
    @Test
    public void dropMode() throws Exception {
        GameScreen s = screen();
        DropTask before = s.drop;
        command("Drop Mode");
        press(Canvas.DOWN);
        // A new DropTask replaces the old one, and the piece is at the bottom at once.
        await(() -> span(s.board, false)[1] == 20 && s.drop != before && s.drop.scheduled);

        // Again toggles back
        command("Drop Mode");
        assertFalse(s.dropMode);
    }// dropMode

    // Pause stops dropping and music; Pause again, or a key, resumes
    @Test
    public void pause() throws Exception {
        GameScreen s = screen();
        command("Pause");
        assertFalse(s.drop.scheduled);
        assertFalse(s.music.playing);
        command("Pause");
        assertTrue(s.drop.scheduled);
        assertTrue(s.music.playing);
        command("Pause");
        // A third Pause stops again, so that FIRE is what resumes.
        press(Canvas.FIRE);
        await(() -> s.drop.scheduled && s.music.playing);
    }// pause

    // Music turns off and on; the end of a track starts the next
    @Test
    public void music() throws Exception {
        MusicPlayer m = screen().music;
        command("Music");
        assertFalse(m.enabled || m.playing);
        command("Music");
        assertTrue(m.enabled && m.playing);
        int next = m.songIndex;
        // The first track has to end within the ten seconds that await allows.
        await(() -> m.songIndex == next + 1);
    }// music

    // When the next piece cannot come in, a new game starts and dropping speeds up
    @Test
    public void gameOver() throws Exception {
        GameScreen s = screen();
        s.board.score = 500;

        // Fill the field below the piece, but for the last column
        for (int i = 0; i < 9; i++) {
            // Math.max keeps the piece's own colour where it reaches these rows; with column 9
            // empty no row is full, so nothing is removed.
            for (int j = 2; j < 21; j++) {
                s.board.grid[i][j] = Math.max(s.board.grid[i][j], 1);
            }// for
        }// for
        s.drop.run();
        assertEquals(4, cells(s.board, 0, 21));
        assertEquals(0, s.board.score);
        assertEquals(500, s.board.highest);
        assertEquals(400, period(s.drop));
        assertTrue(s.drop.scheduled);

        // The next piece that lands keeps the faster dropping
        s.drop.cancel();
        Piece p = s.board.activePiece();
        while (s.board.activePiece() == p) {
            s.drop.run();
        }// while
        assertEquals(400, period(s.drop));
    }// gameOver

    // The period that a drop task saves
    private static int period(DropTask drop) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        drop.save(new DataOutputStream(os));
        // The period is the first int a drop task writes; the rest is not read.
        return new DataInputStream(new ByteArrayInputStream(os.toByteArray())).readInt();
    }// period

    // Exit saves board, drop speed, drop mode and music flag, then ends the MIDlet
    @Test
    public void saveOnExit() throws Exception {
        GameScreen s = screen();
        command("Drop Mode");
        command("Music");
        // Exit ends this MIDlet, so the runtime no longer holds it as current.
        command("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // The record holds the same game
        RecordStore state = RecordStore.openRecordStore("state", false);
        // Record 1 starts with the board; new Board(is) reads just that part, leaving the stream
        // at the drop period.
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(state.getRecord(1)));
        state.closeRecordStore();
        assertArrayEquals(s.board.grid, new Board(is).grid);
        assertEquals(600, is.readInt());
        // A double follows the period; it is only skipped.
        is.readDouble();
        // Drop mode was toggled on and music off; the booleans follow in that order.
        assertTrue(is.readBoolean());
        assertFalse(is.readBoolean());
    }// saveOnExit

    // Started anew, the saved game comes back; a bad record gives a new game
    @Test
    public void resumeSavedGame() throws Exception {
        GameScreen s = screen();
        s.board.score = 1234;

        // The runtime ends this Jetris, which saves, and starts a new one
        Common runtime = (Common) MIDletBridge.getMicroEmulator();
        // initMIDlet(true) ends this Jetris, which saves, and starts a new one that has to be
        // attached again.
        runtime.initMIDlet(true);
        attach();
        assertEquals(1234, screen().board.score);
        assertArrayEquals(s.board.grid, screen().board.grid);

        // A record that cannot be read
        command("Exit");
        RecordStore state = RecordStore.openRecordStore("state", false);
        // A single byte is too short to hold a board, so reading it fails and a new game starts.
        state.setRecord(1, new byte[] {1}, 0, 1);
        state.closeRecordStore();
        runtime.initMIDlet(true);
        attach();
        assertEquals(0, screen().board.score);
        assertEquals(4, cells(screen().board, 0, 21));
    }// resumeSavedGame

    // The game on the display
    private GameScreen screen() {
        return (GameScreen) display.getCurrent();
    }// screen

    // Press the key of a game action
    private void press(int gameAction) {
        // getKeyCode gives the key code the canvas maps to the game action.
        display.keyPressed(screen().getKeyCode(gameAction));
    }// press

    // Pick the command with the given label, as the runtime does
    private void command(String label) {
        // Every command with the label is fired; the loop does not stop at the first.
        for (Enumeration e = display.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            CommandUI c = (CommandUI) e.nextElement();
            if (c.getCommand().getLabel().equals(label)) {
                display.commandAction(c.getCommand(), display.getCurrent());
            }// if
        }// for
    }// command

    // Number of taken cells in the given rows
    private static int cells(Board b, int from, int to) {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = from; j < to; j++) {
                n += b.grid[i][j] == 0 ? 0 : 1;
            }// for
        }// for
        return n;
    }// cells

    // First and last taken column, or row; with a single piece, the piece's
    private static int[] span(Board b, boolean columns) {
        // 99 is beyond any column or row, so with nothing taken the span is {99, -1}.
        int[] span = {99, -1};
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 21; j++) {
                if (b.grid[i][j] != 0) {
                    span[0] = Math.min(span[0], columns ? i : j);
                    span[1] = Math.max(span[1], columns ? i : j);
                }// if
            }// for
        }// for
        return span;
    }// span

    // The colour of a pixel
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }// pixel

    // Wait up to ten seconds for the condition
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 50 ms make ten seconds; the last check fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }// for
        assertTrue(condition.getAsBoolean());
    }// await
}// JetrisTest
