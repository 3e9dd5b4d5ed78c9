import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The falling piece's cells are written into grid itself, so full-row checks and saves include it,
 * and Piece moves it by erasing and rewriting its cells.
 */
final class Board {

    // The cells of the board, grid[column][row]: 0 is empty, 1-7 a colour;
    // rows 0-2 lie hidden above the field
    int[][] grid = new int[10][21];
    // Number of rows removed
    int lines;
    // The level, one for every ten lines
    int level;
    // The score of this game
    int score;
    // The best score so far
    int highest;
    // The falling piece
    private Piece piece;
    // Points for removing 1, 2, 3 or 4 rows at once
    private static final int[] points = {0, 40, 100, 300, 1200};
    // Chooses the next piece
    private static Random random = new Random();

    // Create an empty board with a new piece
    public Board() {
        // The grid is empty here, so the piece always comes in and the result is not needed.
        nextPiece();
    }// Board

    // Restore the board from the stream
    public Board(DataInputStream is) throws IOException {
        // Restore the grid, the falling piece is in it
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 21; j++) {
                // Read in the order save writes: 21 rows for each of the 10 columns, then the
                // piece, then the four counts.
                grid[i][j] = is.readInt();
            }// for
        }// for

        // Restore the falling piece
        piece = new Piece(this, is);

        // Restore the statistics
        lines = is.readInt();
        level = is.readInt();
        score = is.readInt();
        highest = is.readInt();
    }// Board

    // Store the board
    public final void save(DataOutputStream os) throws IOException {
        // Store the grid
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 21; j++) {
                os.writeInt(grid[i][j]);
            }// for
        }// for

        // Store the falling piece
        piece.save(os);

        // Store the statistics
        os.writeInt(lines);
        os.writeInt(level);
        os.writeInt(score);
        os.writeInt(highest);
    }// save

    // The falling piece
    public final Piece activePiece() {
        return piece;
    }// activePiece

    // Fix the resting piece, remove the full rows and bring in the next piece
    public final void placePiece() throws GameOverException {
        // Remove every full row, the rows above move down
        int removed = 0;
        // The piece has come to rest before this call, so its cells count towards full rows.
        for (int j = 20; j >= 0; j--) {
            int filled = 0;
            for (int i = 0; i < 10; i++) {
                if (grid[i][j] != 0) {
                    filled++;
                }// if
            }// for
            if (filled == 10) {
                for (int i = 0; i < 10; i++) {
                    // arraycopy copies rows 0 to j-1 one row down, as if through a temporary
                    // array, overwriting row j; row 0 is then emptied.
                    System.arraycopy(grid[i], 0, grid[i], 1, j);
                    grid[i][0] = 0;
                }// for
                removed++;

                // Look at the same row again, it holds the row above now
                j++;
            }// if
        }// for

        // Count the lines, the score at the level before, and the new level
        lines += removed;
        // The level before this placement sets the factor: three rows at level 0 add 300 * 1, so a
        // score of 10 becomes 310.
        score += points[removed] * (level + 1);
        // Lines divided by ten: 9 lines plus 3 make 12, level 1.
        level = lines / 10;
        highest = Math.max(highest, score);

        // Bring in the next piece; if it cannot come in, the game is over
        if (!nextPiece()) {
            // Start a new game, keeping the highest score
            grid = new int[10][21];
            lines = 0;
            level = 0;
            score = 0;
            // The fresh grid is empty, so this piece always comes in.
            nextPiece();
            // Thrown only after the new game is set up, so a caller that catches it goes on with a
            // playable board.
            throw new GameOverException();
        }// if
    }// placePiece

    // Bring in a new piece chosen at random; returns false if it cannot come in
    private boolean nextPiece() {
        // nextInt gives a kind from 0 to KINDS - 1, an index into the shapes.
        piece = new Piece(this, random.nextInt(Piece.KINDS));
        return piece.enter();
    }// nextPiece
}// Board
