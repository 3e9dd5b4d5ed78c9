import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * board is the lock shared by the key-event thread (keyPressed, render) and the timer thread
 * (tick, render).
 */
final class GameScreen extends GameCanvas {

    Graphics graphics;

    // The game board
    Board board;

    // The background of the game screen
    Image background;

    Font font;

    // The music player
    MusicPlayer music;

    // The system that drops the stones
    DropTask drop;

    /**
     * Pixel layout, computed once in init from the clip size at startup.
     */
    int cellSize;
    int labelX;
    int valueX;
    int statsY;

    // Selects how the down key moves the active piece
    boolean dropMode = false;

    // Create the game canvas
    public GameScreen() {
        // Call parent constructor
        super(false);

        // Create the board
        board = new Board();

        // Create the drop task
        drop = new DropTask(this);

        // Create the music player
        music = new MusicPlayer();

        // Perform the rest of the initialization
        init();
    }// GameScreen

    // Restore the game from the specified stream
    public GameScreen(DataInputStream is) throws IOException {
        // Call parent constructor
        super(false);

        // Create the board
        board = new Board(is);

        // Create the drop task
        drop = new DropTask(this, is);

        // Restore the drop mode of the game
        dropMode = is.readBoolean();

        // Create the music player
        music = new MusicPlayer(is);

        // Perform the rest of the initialization
        init();
    }// GameScreen

    // Initialize the screen
    private void init() {
        // Switch to full-screen mode
        setFullScreenMode(true);

        // Retrieve the low-level graphics context
        graphics = getGraphics();

        // Create the font
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The font is set before the cell size is computed, because the width of the widest label
        // "Highest:" is reserved beside the board. For example, a 240x320 clip with a 40-pixel
        // label gives min(320/19, 200/12) = 16.
        graphics.setFont(font);

        // Compute the size of a single cell
        cellSize = Math.min(graphics.getClipHeight() / 19, (graphics.getClipWidth() - font.stringWidth("Highest:")) / 12);

        // Compute the absolute position of the statistics labels and values
        labelX = cellSize * 12;
        // Values are right-aligned one cell from the right edge. Labels start at cell 12: one
        // margin cell plus the 10 board columns plus one gap cell.
        valueX = graphics.getClipWidth() - cellSize;
        // Leaves 8 font lines at the bottom. render spreads the four label groups over statsY / 4
        // steps. For example, 320 - 15 * 8 = 200 gives steps of 50.
        statsY = graphics.getClipHeight() - font.getHeight() * 8;

        // Create the background
        try {
            background = Image.createImage("/backgrnd.png");
        } catch (IOException e) {
            // If there was an error loading the background, do nothing at all
        }

        // Draw the initial game state
        render();
    }// init

    // Save the game to the specified stream
    public final void save(DataOutputStream os) throws IOException {
        // Store the board
        board.save(os);

        // Store the drop task
        drop.save(os);

        // Store the drop mode of the game
        os.writeBoolean(dropMode);

        // Store the music player
        os.writeBoolean(music.enabled);
    }// save

    // Stop the game
    public final void stop() {
        // Stop the music
        music.stop();

        // Stop the drop task
        drop.cancel();
    }// stop

    // Called when the canvas is hidden
    public final void hideNotify() {
        // Pause the dropping of the stones
        drop.pause();
    }// hideNotify

    // Called when the canvas is shown again
    public final void showNotify() {
        // Resume the dropping of the stones
        drop.start();
    }// showNotify

    // Called to toggle the drop mode of the game
    public final void toggleDropMode() {
        // Toggle the drop mode
        dropMode = !dropMode;
    }// toggleDropMode

    // Repeated keys are handled like single key presses
    protected final void keyRepeated(int keyCode) {
        // Routing repeats through keyPressed makes a held key repeat moves and rotations. While
        // paused, the first repeat resumes the game.
        keyPressed(keyCode);
    }// keyRepeated

    // Called by the display device when the user selects some key
    protected final void keyPressed(int keyCode) {
        // Synchronize on the game board
        synchronized (board) {
            int gameAction = getGameAction(keyCode);

            // If dropping is not scheduled, the game is paused,
            // so any key resumes it
            if (!drop.scheduled) {
                // Resume the game
                resume();
                // The key that resumes the game is consumed and does not move the piece.
                return;
            }// if

            // Retrieve the active piece
            Piece p = board.activePiece();

            // Map the up, down, left, right, and fire keys to
            // the corresponding controller inputs
            switch (gameAction) {
                case UP:
                case FIRE:
                    p.rotate();
                    break;
                case LEFT:
                    p.moveLeft();
                    break;
                case RIGHT:
                    p.moveRight();
                    break;
                case DOWN:
                    // In drop mode, drop the piece and restart
                    // the drop timer
                    if (dropMode) {
                        // pause replaces the drop field, so start schedules the new instance. The
                        // next tick then comes a full period after the drop.
                        p.drop();
                        drop.pause();
                        drop.start();

                        // Otherwise, simply move the piece down
                    } else {
                        p.moveDown();
                    }// else

                    break;
            }// switch
        }// synch

        // Render the new screen
        render();
    }// keyPressed

    // Pause the game
    public final void pause() {
        // Pause the drop task and music player
        drop.pause();
        music.stop();
    }// pause

    // Resume (or start) the game
    public final void resume() {
        // Resume the drop task
        drop.start();

        // Also resume the music
        music.play();
    }// resume

    // Called by the DropTask
    //---------------------------------------------------------------------
    // Advance the game state by one tick
    public final void tick() throws GameOverException {
        Piece p;
        // Runs on the timer thread. The lock keeps piece moves from interleaving with key
        // handling.
        synchronized (board) {
            // Retrieve the current active piece
            p = board.activePiece();

            // If the active piece can be moved down one
            // position, we simply move it. Otherwise, the
            // piece is placed on the board
            if (!p.step()) {
                // restart gives the next piece a full period before its first step.
                board.placePiece();
                // Restart the drop task with the same values
                drop.restart();
            }// if
        }// synch

        // Render the new screen layout
        render();
    }// tick

    /**
     * Draws from both the timer and key threads. Background tiling happens outside the board lock.
     */
    private void render() {
        // Draw the background
        for (int x = 0; x < graphics.getClipWidth(); x += background.getWidth()) {
            for (int y = 0; y < graphics.getClipHeight(); y += background.getHeight()) {
                graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
            }// for
        }// for

        // Synchronize on the game board
        synchronized (board) {
            // Render the board
            for (int i = 0; i < 10; i++) {
                // Rows 0-2 are not drawn. Row 3 maps to y = 0, and column i is shifted one cell
                // right of the screen edge.
                for (int j = 3; j < 21; j++) {
                    setCellColor(board.grid[i][j]);
                    graphics.fillRect(cellSize + i * cellSize, (j - 3) * cellSize, cellSize, cellSize);

                }// for
            }// for

            // Render the statistics
            int height = statsY / 4;
            // The first group sits one step below the top.
            int yPos = height;
            graphics.setColor(200, 200, 0);

            // BOTTOM anchors the text's bottom edge at yPos. Each value goes one font height
            // lower, right-aligned at valueX.
            graphics.drawString("Lines:", labelX, yPos, Graphics.BOTTOM | Graphics.LEFT);
            yPos += font.getHeight();
            graphics.drawString("" + board.lines, valueX, yPos, Graphics.BOTTOM | Graphics.RIGHT);
            yPos += height;
            graphics.drawString("Level:", labelX, yPos, Graphics.BOTTOM | Graphics.LEFT);
            yPos += font.getHeight();
            graphics.drawString("" + board.level, valueX, yPos, Graphics.BOTTOM | Graphics.RIGHT);
            yPos += height;

            graphics.drawString("Score:", labelX, yPos, Graphics.BOTTOM | Graphics.LEFT);
            yPos += font.getHeight();
            graphics.drawString("" + board.score, valueX, yPos, Graphics.BOTTOM | Graphics.RIGHT);


            yPos += height;
            graphics.drawString("Highest:", labelX, yPos, Graphics.BOTTOM | Graphics.LEFT);
            yPos += font.getHeight();
            graphics.drawString("" + board.highest, valueX, yPos, Graphics.BOTTOM | Graphics.RIGHT);

        }// synch

        // Copies the off-screen buffer to the display. Nothing drawn above appears without it.
        flushGraphics();
    }// render

    /**
     * Values outside 0-7 leave the current color unchanged, so such a cell takes the previous
     * cell's color.
     */
    private void setCellColor(int cell) {
        switch (cell) {
            case 0: // black
                graphics.setColor(0, 0, 0);
                break;
            case 1: // red
                graphics.setColor(255, 0, 0);
                break;
            case 2: // yellow
                graphics.setColor(255, 255, 0);
                break;
            case 3: // green
                graphics.setColor(0, 255, 0);
                break;
            case 4: // cyan
                graphics.setColor(0, 255, 255);
                break;
            case 5: // magenta
                graphics.setColor(255, 0, 255);
                break;
            case 6: // blue
                graphics.setColor(0, 0, 255);
                break;
            case 7: // white
                graphics.setColor(255, 255, 255);
                break;
        }// switch
    }// setCellColor
}// GameScreen
