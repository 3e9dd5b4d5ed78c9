import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// The rules of the board and its pieces, as GameScreen uses them
public final class BoardTest {

    // Moves and turns stop at the walls and at other blocks
    @Test
    public void movesStopAtWallsAndBlocks() {
        // A new Board already holds a random piece, so the grid is replaced.
        Board b = emptyBoard();
        Piece p = enter(b, 0);
        assertEquals("3,1 4,1 5,1 6,1", cells(b, 0));
        // Only three of the five moves fit before column 0.
        for (int i = 0; i < 5; i++) {
            p.moveLeft();
        }// for
        assertEquals("0,1 1,1 2,1 3,1", cells(b, 0));

        // A block to the right stops the piece
        b.grid[5][1] = 7;
        // The first move reaches columns 1 to 4; the second would take 5,1 and is refused.
        p.moveRight();
        p.moveRight();
        assertEquals("1,1 2,1 3,1 4,1 5,1", cells(b, 0));

        // A quarter turn stands the piece up, a block in the way stops the turn
        p.rotate();
        // Turned once, the box at column 1 puts the piece in column 3, rows 0 to 3.
        assertEquals("3,0 3,1 3,2 3,3 5,1", cells(b, 0));
        b.grid[4][2] = 7;
        // A second turn would lay the piece on row 2, columns 1 to 4, and 4,2 is taken.
        p.rotate();
        assertEquals("3,0 3,1 3,2 3,3 4,2 5,1", cells(b, 0));

        // The right wall stops the piece
        Board c = emptyBoard();
        Piece q = enter(c, 0);
        // Only three moves fit, from columns 3-6 to 6-9.
        for (int i = 0; i < 5; i++) {
            q.moveRight();
        }// for
        assertEquals("6,1 7,1 8,1 9,1", cells(c, 0));
    }// movesStopAtWallsAndBlocks

    // A piece steps down until it rests on the bottom or on another block
    @Test
    public void stepAndDropComeToRest() {
        Board b = emptyBoard();
        // The O piece comes in at columns 4 and 5, rows 0 and 1.
        Piece p = enter(b, 1);
        assertTrue(p.step());
        assertEquals("4,1 4,2 5,1 5,2", cells(b, 0));
        p.drop();
        assertFalse(p.step());
        assertEquals("4,19 4,20 5,19 5,20", cells(b, 0));

        // The next piece rests on the first
        enter(b, 1).drop();
        assertEquals("4,17 4,18 4,19 4,20 5,17 5,18 5,19 5,20", cells(b, 0));
    }// stepAndDropComeToRest

    // Full rows are removed, the rows above move down and the statistics count
    @Test
    public void placePieceRemovesFullRows() throws Exception {
        Board b = emptyBoard();
        for (int i = 0; i < 10; i++) {
            // Rows 17, 19 and 20 are full; rows 16 and 18 hold one cell each.
            b.grid[i][17] = 1;
            b.grid[i][19] = 1;
            b.grid[i][20] = 2;
        }// for
        b.grid[0][18] = 3;
        b.grid[1][16] = 4;
        b.lines = 9;
        b.score = 10;
        b.highest = 50;
        // Row 20 is tested again after each removal, so both full rows at the bottom go; row 19
        // then holds old row 17. Old rows 18 and 16 end at 20 and 19.
        b.placePiece();
        // Starting at row 3 leaves out the piece that placePiece brings in.
        assertEquals("0,20 1,19", cells(b, 3));
        // Three rows at level 0 add 300 to 10; 9 plus 3 lines make level 1.
        assertArrayEquals(new int[] {12, 310, 1, 310}, new int[] {b.lines, b.score, b.level, b.highest});
    }// placePieceRemovesFullRows

    // When the next piece cannot come in, a new game starts that keeps the highest score
    @Test
    public void gameOverStartsNewGame() {
        Board b = emptyBoard();
        // Every kind of piece comes in over cell 4,1, so whichever is chosen cannot come in.
        b.grid[4][1] = 1;
        b.lines = 5;
        b.score = 300;
        b.highest = 300;
        try {
            b.placePiece();
            fail();
        } catch (GameOverException e) {
            // The new grid holds only the next piece's four cells.
            assertEquals(4, cells(b, 0).split(" ").length);
            // None of the three counts goes below zero, so a sum of zero means each is zero.
            assertEquals(0, b.lines + b.level + b.score);
            assertEquals(300, b.highest);
        }// catch
    }// gameOverStartsNewGame

    // A saved board goes on with the same game
    @Test
    public void saveAndRestore() throws Exception {
        Board b = new Board();
        // The step takes the piece off its starting row, so the restore has to carry its row too.
        b.activePiece().step();
        b.lines = 12;
        b.level = 1;
        b.score = 340;
        b.highest = 900;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.save(new DataOutputStream(os));
        Board r = new Board(new DataInputStream(new ByteArrayInputStream(os.toByteArray())));
        assertArrayEquals(b.grid, r.grid);
        assertArrayEquals(new int[] {12, 1, 340, 900}, new int[] {r.lines, r.level, r.score, r.highest});

        // The restored piece moves on from the same place and turn
        b.activePiece().rotate();
        b.activePiece().drop();
        r.activePiece().rotate();
        r.activePiece().drop();
        assertArrayEquals(b.grid, r.grid);
    }// saveAndRestore

    // A board with an empty grid
    private static Board emptyBoard() {
        Board b = new Board();
        b.grid = new int[10][21];
        return b;
    }// emptyBoard

    // Bring a piece of the given kind onto the board
    private static Piece enter(Board b, int kind) {
        Piece p = new Piece(b, kind);
        assertTrue(p.enter());
        return p;
    }// enter

    // The taken cells from the given row down, as column,row
    private static String cells(Board b, int from) {
        // Cells are listed column by column, each from the top row down.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            for (int j = from; j < 21; j++) {
                if (b.grid[i][j] != 0) {
                    s.append(s.length() == 0 ? "" : " ").append(i).append(',').append(j);
                }// if
            }// for
        }// for
        return s.toString();
    }// cells
}// BoardTest
