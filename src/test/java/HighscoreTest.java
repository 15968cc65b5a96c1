/*
 * Tests the highscore table kept in the "highScore" record store as ten name|score| pairs. A first
 * start with no store writes ten placeholder entries. A higher score opens the name form, and the
 * new entry is ranked, shown and written back. The tests also cover how a name is cleaned, how a
 * stored table is read at start, how an unusable table is replaced, and reset with its confirm
 * step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HighscoreTest {

    /**
     * The table a first start writes, and also the table that replaces a stored one that can't be
     * used.
     */
    private static final String PLACEHOLDERS = repeat("Robin|200|", 10);

    private static String repeat(String entry, int times) {
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < times; i++) {
            table.append(entry);
        }
        return table.toString();
    }

    /** A start that finds this table in the record store, left by an earlier run. */
    private static Host startWithTable(String table) throws Exception {
        // start wipes the stores, so writeStore finds the fresh placeholder table and overwrites
        // its record. restart keeps that record for the MIDlet to read.
        Host.start();
        Host.writeStore("highScore", table);
        return Host.restart();
    }

    private static StringItem entry(Host host, int index) throws Exception {
        // Entries appear in rank order, with the name as the item's label and the score as its
        // text.
        return (StringItem) ((Form) Host.get(host.midlet, "highscoreForm")).get(index);
    }

    /**
     * The name field is the form's first item; setString stands in for typing on the device.
     */
    private static void typeName(Host host, String name) {
        ((TextField) ((Form) host.current()).get(0)).setString(name);
    }

    @Test
    public void aNewHighscoreIsNamedPutInOrderAndStored() throws Exception {
        Host host = Host.start();
        Board board = host.screen().board;
        // Filling every cell and ticking makes the board complete. Playing then ends the game at
        // 500, which beats the 200 placeholders.
        Arrays.fill((int[]) Host.get(board, "cells"), 0);
        board.tick();
        Host.set(board, "score", 500);
        host.press("playCommand");
        Form form = (Form) Host.get(host.midlet, "newHighscoreForm");
        assertTrue(Host.waitFor(() -> host.current() == form));
        assertEquals("New highscore: 500", form.getTitle());
        host.press("saveHighscoreCommand");
        // An empty name is refused: the form stays current and its title changes.
        assertEquals("Please fill in your name", form.getTitle());
        assertSame(form, host.current());
        typeName(host, "Ann");
        host.press("saveHighscoreCommand");
        assertSame(Host.get(host.midlet, "highscoreForm"), host.current());
        assertEquals("Ann", entry(host, 0).getLabel());
        assertEquals("500", entry(host, 0).getText());
        // Ann goes in first and the last placeholder drops off, so the table keeps ten entries.
        assertEquals("Ann|500|" + repeat("Robin|200|", 9), Host.readStore("highScore"));
    }

    @Test
    public void aNameLosesItsDelimiterAndIsCutTo20() throws Exception {
        Host host = Host.start();
        host.midlet.showNewHighscore(300);
        // showNewHighscore sets the screen through the display queue, so the test has to wait
        // before typing.
        host.settle();
        typeName(host, "a|cdefghijklmnopqrstuvwxy");
        host.press("saveHighscoreCommand");
        // The 25-character name has its '|' replaced by '-', so it can't break the stored pairs,
        // and is then cut to its first 20 characters.
        assertEquals("a-cdefghijklmnopqrst", entry(host, 0).getLabel());
    }

    @Test
    public void theTableIsReadFromTheStoreAtStart() throws Exception {
        Host host = startWithTable("Zed|900|Amy|800|" + repeat("Robin|200|", 8));
        host.press("highscoreCommand");
        assertSame(Host.get(host.midlet, "highscoreForm"), host.current());
        assertEquals(10, ((Form) host.current()).size());
        assertEquals("Zed", entry(host, 0).getLabel());
        assertEquals("800", entry(host, 1).getText());
        host.press("okHighscoreCommand");
        assertSame(host.screen(), host.current());
    }

    @Test
    public void aStoredTableThatDoesNotParseIsReplacedByPlaceholders() throws Exception {
        // One score that isn't a number, or a name left without a score, makes the whole table
        // unusable, and the placeholders are written back.
        startWithTable("Zed|900|Amy|lots|");
        assertEquals(PLACEHOLDERS, Host.readStore("highScore"));
        startWithTable("Zed|900|Amy");
        assertEquals(PLACEHOLDERS, Host.readStore("highScore"));
    }

    @Test
    public void resetAsksThenWritesThePlaceholders() throws Exception {
        Host host = startWithTable("Zed|900|" + repeat("Robin|200|", 9));
        host.press("highscoreCommand");
        host.press("resetCommand");
        assertSame(Host.get(host.midlet, "resetHighscoreForm"), host.current());
        host.press("cancelCommand");
        // Cancelling the reset goes back to the game screen, not the table, and leaves the stored
        // table as it was.
        assertSame(host.screen(), host.current());
        assertEquals("Zed", entry(host, 0).getLabel());
        host.press("highscoreCommand");
        host.press("resetCommand");
        host.press("okResetCommand");
        assertSame(Host.get(host.midlet, "highscoreForm"), host.current());
        assertEquals("Robin", entry(host, 0).getLabel());
        assertEquals(PLACEHOLDERS, Host.readStore("highScore"));
    }
}
