/*
 * Drives the game under the headless emulator through Host and checks the results. Board rules are
 * tested without the game loop. The board's private cells, cursor and random source are set by
 * reflection, and then setDirection and tick are called the way GameLoop calls them. Menu flow,
 * pause, options, play again and exit are driven through the MIDlet's own commands and the device
 * keys. Each test begins with Host.start, which wipes the record stores first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    /**
     * Cells are held row-major in an array of WIDTH * WIDTH, so cell (x, y) is at index x + y *
     * WIDTH.
     */
    private static final int WIDTH = Board.getWidth();

    /** Empties the board and stops new pieces from appearing, so that a test can lay it out. */
    private static int[] emptyBoard(Board board) throws Exception {
        // This is the board's own array, not a copy, so writes through the returned reference
        // change the board directly; -1 marks an empty cell.
        int[] cells = (int[]) Host.get(board, "cells");
        Arrays.fill(cells, -1);
        // the draw that adds a piece on a tick needs 3; this one always gives 0
        Host.set(board, "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        return cells;
    }

    /**
     * Writes the fields directly, which skips the movement rules, so the cursor can be put on any
     * cell.
     */
    private static void cursor(Board board, int x, int y) throws Exception {
        Host.set(board, "cursorX", x);
        Host.set(board, "cursorY", y);
    }

    /**
     * Each index i is mapped back to a cell as (i % WIDTH, i / WIDTH); for example i = WIDTH + 2
     * is cell (2, 1).
     */
    private static int pieces(Board board) {
        int pieces = 0;
        for (int i = 0; i < WIDTH * WIDTH; i++) {
            if (board.getCell(i % WIDTH, i / WIDTH) != -1) {
                pieces++;
            }
        }
        return pieces;
    }

    /** Plays on an empty board until the loop's first tick is done. */
    private static Board playOnEmptyBoard(Host host) throws Exception {
        Board board = host.screen().board;
        // The board is emptied before play, so the loop's ticks add no piece and the test starts
        // from a known layout.
        emptyBoard(board);
        host.press("playCommand");
        // a new board starts moving right, and the first tick sets the direction back to none
        assertTrue(Host.waitFor(() -> board.getDirection() == 0));
        return board;
    }

    /** One step of GameLoop: the key read, then the tick. */
    private static void act(Board board, int direction) {
        // The direction has to be set before the tick, because the tick is what acts on it.
        board.setDirection(direction);
        board.tick();
    }

    @Test
    public void startShowsTheBoardAndTheMenu() throws Exception {
        Host host = Host.start();
        GameScreen screen = host.screen();
        assertSame(screen, host.current());
        String[] menu = {"exitCommand", "playCommand", "submitCommand", "highscoreCommand",
                "howToPlayCommand", "aboutCommand", "pauseCommand", "optionsCommand"};
        for (int i = 0; i < menu.length; i++) {
            assertTrue(menu[i], host.shows(screen, menu[i]));
        }
        int pieces = pieces(screen.board);
        // A fresh start is expected to deal between one and seven pieces.
        assertTrue(pieces >= 1 && pieces <= 7);
        // the board, score line, cursor, logo and title box draw without a missing image
        screen.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void aPieceMovesAlongAFreeRouteAndClearsTheVerticalRun() throws Exception {
        Board board = Host.start().screen().board;
        int[] cells = emptyBoard(board);
        cells[3 + 5 * WIDTH] = 1;
        cells[6 + 4 * WIDTH] = 1;
        cells[6 + 6 * WIDTH] = 1;
        cursor(board, 3, 5);
        act(board, Board.CONNECTING_OK);
        // A selected piece reads as its value plus 10, so piece 1 at (3, 5) becomes 11.
        assertEquals(11, board.getCell(3, 5));
        for (int i = 0; i < 3; i++) {
            act(board, Board.RIGHT);
        }
        // Three moves to the right put the cursor on (6, 5), the gap between (6, 4) and (6, 6).
        // This tick starts the piece along its route, and after it the piece has moved one step to
        // (4, 5).
        act(board, Board.CONNECTING_OK);
        assertEquals(-1, board.getCell(3, 5));
        assertEquals(1, board.getCell(4, 5));
        // The loop is capped at ten ticks, so a route that never ends can't hang the test. A
        // direction of 0 marks the end of the move.
        for (int i = 0; i < 10 && board.getDirection() != 0; i++) {
            board.tick();
        }
        // Landing on (6, 5) makes a vertical run of three, from (6, 4) to (6, 6), and the whole
        // run is cleared.
        for (int y = 4; y <= 6; y++) {
            assertEquals(-1, board.getCell(6, y));
        }
        assertEquals(-1, board.getCell(5, 5));
        assertEquals(12 * 13, board.getScore());
    }

    @Test
    public void noRouteDropsTheSelectionTheCursorStaysOnAndAFullBoardIsComplete() throws Exception {
        Board board = Host.start().screen().board;
        int[] cells = emptyBoard(board);
        cells[0] = 2;
        cells[1] = 3;
        cells[WIDTH] = 4;
        cursor(board, 0, 0);
        // Piece 2 at (0, 0) is boxed in by (1, 0) and (0, 1), so it has no way out.
        act(board, Board.CONNECTING_OK);
        act(board, Board.LEFT);
        act(board, Board.UP);
        // LEFT and UP from the corner leave the cursor where it is.
        assertEquals(0, board.getCursorX());
        assertEquals(0, board.getCursorY());
        assertEquals(12, board.getCell(0, 0));
        cursor(board, 5, 5);
        act(board, Board.CONNECTING_OK);
        // With no route to (5, 5), the selection is dropped: the piece goes back to its value 2,
        // and the target stays empty.
        assertEquals(2, board.getCell(0, 0));
        assertEquals(-1, board.getCell(5, 5));

        // isComplete is updated by tick, so each layout needs a tick before the check. One empty
        // cell is enough to keep the board incomplete.
        Arrays.fill(cells, 0);
        cells[cells.length - 1] = -1;
        board.tick();
        assertFalse(board.isComplete());
        cells[cells.length - 1] = 0;
        board.tick();
        assertTrue(board.isComplete());
    }

    @Test
    public void playStartsTheLoopAndTheKeysMoveTheCursor() throws Exception {
        Host host = Host.start();
        Board board = playOnEmptyBoard(host);
        // A new game puts the cursor at column 6, and the pause test relies on row 5.
        assertEquals(6, board.getCursorX());
        host.key(Canvas.LEFT);
        assertTrue(Host.waitFor(() -> board.getCursorX() == 5));
        host.key(Canvas.DOWN);
        assertTrue(Host.waitFor(() -> board.getCursorY() == 6));
    }

    @Test
    public void pauseHoldsTheLoopUntilABranchTogglesIt() throws Exception {
        Host host = Host.start();
        Board board = playOnEmptyBoard(host);
        host.press("pauseCommand");
        host.key(Canvas.DOWN);
        // The 600 ms gives a running loop time to act, so an unchanged row shows the loop is held.
        Thread.sleep(600);
        assertEquals(5, board.getCursorY());
        host.press("optionsCommand");
        host.press("cancelCommand");
        // The DOWN pressed during the pause is acted on once the loop runs again, with no new key
        // press.
        assertTrue(Host.waitFor(() -> board.getCursorY() == 6));
    }

    @Test
    public void optionsOpensTheFormAndSaveGoesBackToTheRunningGame() throws Exception {
        Host host = Host.start();
        GameLoop loop = host.loop();
        Board board = host.screen().board;
        host.press("optionsCommand");
        assertSame(Host.get(host.midlet, "gameOptionsForm"), host.current());
        host.press("saveOptionsCommand");
        assertSame(host.screen(), host.current());
        assertTrue(Host.waitFor(() -> !board.isIdle() && !loop.paused));
    }

    @Test
    public void howToPlayAndAboutGoBackToTheGame() throws Exception {
        Host host = Host.start();
        host.press("howToPlayCommand");
        assertEquals("How to play", ((Form) host.current()).getTitle());
        host.press("okCommand");
        assertSame(host.screen(), host.current());
        host.press("aboutCommand");
        assertEquals("About!", ((Form) host.current()).getTitle());
        host.press("okCommand");
        assertSame(host.screen(), host.current());
    }

    @Test
    public void playAgainDealsANewBoard() throws Exception {
        Host host = Host.start();
        Board board = host.screen().board;
        emptyBoard(board);
        // A nonzero score shows that play again resets the score.
        Host.set(board, "score", 50);
        host.press("playCommand");
        GameLoop first = host.loop();
        assertTrue(host.shows(host.screen(), "playAgainCommand"));
        assertFalse(host.shows(host.screen(), "playCommand"));
        host.press("playAgainCommand");
        // Play again starts a new loop thread. It resets the same Board object in place, so the
        // board captured before is the one checked.
        assertNotSame(first, host.loop());
        assertTrue(host.loop().isAlive());
        assertEquals(0, board.getScore());
        assertTrue(pieces(board) >= 1);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Host host = Host.start();
        host.midlet.commandAction(host.command("exitCommand"), host.current());
        assertEquals(null, Host.get(host.midlet, "gameScreen"));
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
