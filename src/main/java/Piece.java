import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * While on the board, the piece's cells hold its colour in the board's grid; every move takes them
 * off and writes them again.
 */
final class Piece {

    // The seven pieces: the size of the box they turn in,
    // then the column and row of each of their four cells
    private static final int[][] shapes = {
        {4, 0, 1, 1, 1, 2, 1, 3, 1}, // I
        {2, 0, 0, 1, 0, 0, 1, 1, 1}, // O
        {3, 1, 0, 0, 1, 1, 1, 2, 1}, // T
        {3, 1, 0, 2, 0, 0, 1, 1, 1}, // S
        {3, 0, 0, 1, 0, 1, 1, 2, 1}, // Z
        {3, 0, 0, 0, 1, 1, 1, 2, 1}, // J
        {3, 2, 0, 0, 1, 1, 1, 2, 1}  // L
    };
    // Number of kinds of pieces
    static final int KINDS = shapes.length;
    // Colour value that asks fill() to test the cells instead of writing them
    private static final int TEST = -1;
    // The board on which the piece moves
    private Board board;
    // Kind of the piece; its colour is kind + 1
    private int kind;
    // Number of quarter turns
    private int turn;
    // Column and row of the top left corner of the piece's box
    private int x;
    private int y;

    // Create a piece of the given kind at the top of the board, in the middle columns
    public Piece(Board board, int kind) {
        this.board = board;
        this.kind = kind;
        x = (10 - shapes[kind][0]) / 2;
    }// Piece

    // Restore the piece from the stream
    public Piece(Board board, DataInputStream is) throws IOException {
        this.board = board;
        // Read in the order save writes them.
        kind = is.readInt();
        turn = is.readInt();
        x = is.readInt();
        y = is.readInt();
    }// Piece

    // Store the piece
    public final void save(DataOutputStream os) throws IOException {
        os.writeInt(kind);
        os.writeInt(turn);
        os.writeInt(x);
        os.writeInt(y);
    }// save

    // Put the piece on the board; returns false if its cells are taken
    public final boolean enter() {
        // The piece cannot come in where its cells are taken
        if (!fill(x, y, turn, TEST)) {
            // Writing checks neither bounds nor taken cells, so the colour goes in only after the
            // test has passed.
            return false;
        }// if

        // Write the piece's colour into its cells
        return fill(x, y, turn, kind + 1);
    }// enter

    // Turn the piece a quarter
    public final void rotate() {
        move(0, 0, 1);
    }// rotate

    // Move the piece one column to the left
    public final void moveLeft() {
        move(-1, 0, 0);
    }// moveLeft

    // Move the piece one column to the right
    public final void moveRight() {
        move(1, 0, 0);
    }// moveRight

    // Move the piece one row down, as a step
    public final void moveDown() {
        step();
    }// moveDown

    // Move the piece one row down; returns false if it rests
    public final boolean step() {
        return move(0, 1, 0);
    }// step

    // Move the piece down until it rests
    public final void drop() {
        // step returns false once the piece rests, so the loop ends with the piece on the bottom
        // or on a block.
        while (step()) {
        }// while
    }// drop

    // Move and turn the piece where its new cells are inside the
    // field and free; returns whether it moved
    private boolean move(int dx, int dy, int dt) {
        // Take the piece off the grid
        fill(x, y, turn, 0);

        // Move it if its new cells are free
        boolean free = fill(x + dx, y + dy, (turn + dt) % 4, TEST);
        // The piece was taken off first so that its own cells do not count as taken; whether or
        // not it moves, it is written back, at the new place or the old.
        if (free) {
            x += dx;
            y += dy;
            // The modulo keeps turn between 0 and 3.
            turn = (turn + dt) % 4;
        }// if

        // Put the piece back on the grid
        fill(x, y, turn, kind + 1);
        return free;
    }// move

    // Write the colour into the piece's cells at the given place and
    // turn; with TEST, return whether those cells are inside the field and free
    private boolean fill(int px, int py, int pt, int color) {
        // Each shape row holds the box size, then four column,row pairs at indices 1 to 8.
        int size = shapes[kind][0];
        for (int i = 1; i < 9; i += 2) {
            // Turn the cell within the piece's box
            int column = shapes[kind][i];
            int row = shapes[kind][i + 1];
            for (int t = 0; t < pt; t++) {
                int c = column;
                column = size - 1 - row;
                row = c;
            }// for

            // Move the cell to its place on the board
            column += px;
            row += py;
            // Writing checks nothing, so callers write only where a test has passed or where the
            // piece already was.
            if (color != TEST) {
                board.grid[column][row] = color;
            } else if (column < 0 || column >= 10 || row >= 21 || board.grid[column][row] != 0) {
                // Bounds are tested before the grid is read, so an outside cell gives false and
                // not an index error. Box rows are never negative and moves only add 0 or 1 to y,
                // so rows below zero are not tested.
                return false;
            }// else
        }// for
        return true;
    }// fill
}// Piece
