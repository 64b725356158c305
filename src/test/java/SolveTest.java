/*
 * Drives the crossword window with real AWT events to check typing and cursor moves, how the two
 * clue lists follow the selection, the edit modes, check, clear and reveal, the clue viewer,
 * saving, and quitting. A single puzzle is loaded once in start, and every test reuses the shared
 * word and board. The tests run in name order because each one starts from the grid, selection and
 * mode that the previous one left. For example, b ends with the full solution "ROSEO..DO..GTREE",
 * and d and e then each change it with one typed key. Key helpers call handleKey on the event
 * thread and wait, so the assert that follows sees the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6 and 7: solving, saving, the clues, quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolveTest {
    /**
     * Shared by all tests and set once in start; the grid is 4 by 4, so cell index = row * 4 +
     * column (for example, cell 12 is row 3, column 0).
     */
    static CrozzWord word;
    static CrozzBoard board;

    @BeforeClass
    public static void start() throws Exception {
        Properties prefs = new Properties();
        // Test a asserts that the entryPanel keyboard is showing and clicks on it, so this
        // preference is turned on here.
        prefs.setProperty("KBD", "true");
        word = App.start(prefs, App.resource("formats/garden.puz").getPath());
        // board is read only after the title shows the puzzle is loaded, so it belongs to the
        // Garden puzzle.
        App.waitFor(() -> word.getTitle().equals("Garden"));
        board = word.board;
    }

    static void key(int code, char ch) throws Exception {
        // invokeAndWait blocks until handleKey has run on the event thread, so the caller's next
        // assert sees the new grid and selection.
        EventQueue.invokeAndWait(() -> board.handleKey(0, code, ch));
    }

    static void type(String letters) throws Exception {
        for (char c : letters.toCharArray()) {
            // Each character serves as both the key code and the char; for capital letters the two
            // agree ('O' is 79, which is VK_O).
            key(c, c);
        }
    }

    static void mouse(java.awt.Component c, int id, int x, int y) throws Exception {
        // Posts a left-button-free press or release with no modifiers and a click count of 1,
        // stamped with the current time.
        App.post(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    static void toggle(String... path) throws Exception {
        // Menu items are found by their label path, for example "Edit", "Skip", "Letter", and
        // toggling the same path twice restores the mode.
        CheckboxMenuItem item = (CheckboxMenuItem) App.menu(path);
        boolean state = !item.getState();
        EventQueue.invokeAndWait(() -> item.setState(state));
        // CheckboxMenuItem.setState fires no ItemEvent, so the state change is posted by hand for
        // the window's listener to act on.
        App.post(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
            state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    static String grid() {
        // In the grid, '.' is a block and '-' is a cleared cell; a full solve reads ROSE / O..D /
        // O..G / TREE by row.
        return new String(word.grid);
    }

    @Test
    public void a_typingMovesAndTheCluesFollow() throws Exception {
        KeyboardCanvas pad = (KeyboardCanvas) App.get(word, "entryPanel");
        assertTrue(pad.isShowing());
        // The width is split into 14 key columns and the font size is used as the key row height;
        // with a width of 698, col is 50, so the press lands at x = 225, the middle of column
        // index 4 in key row index 1, which must type R.
        int col = (pad.getWidth() + 2) / 14, row = word.generalFont.getSize();
        mouse(pad, MouseEvent.MOUSE_PRESSED, 4 * col + col / 2, row + row / 2);
        mouse(pad, MouseEvent.MOUSE_RELEASED, 4 * col + col / 2, row + row / 2);
        assertEquals('R', word.grid[0]);
        type("OSE");
        // The selection stays on cell 3, the last cell of ROSE, and both lists follow it: A1
        // across and D2 down.
        assertEquals("ROSE-..--..-----", grid());
        assertEquals(3, board.selIndex);
        assertEquals("A1. Red flower", word.clueChoices[0].getSelectedItem());
        assertEquals("D2. Border of a lawn", word.clueChoices[1].getSelectedItem());
        // The first Down only switches the direction to down (1); the second moves from cell 3 to
        // cell 7, and typing D there moves on to 11.
        key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertEquals(1, board.direction);
        key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        type("D");
        assertEquals(11, board.selIndex);
        // Backspace from cell 11 leaves it blank and moves back up to 7.
        key(KeyEvent.VK_BACK_SPACE, '\b');
        assertEquals(7, board.selIndex);
        assertEquals(' ', word.grid[11]);
        // Tab is posted as a real KEY_RELEASED event to the board instead of going through
        // handleKey, and it moves the selection to cell 0.
        App.post(new KeyEvent(board, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t'));
        assertEquals(0, board.selIndex);
        // None of these keys may change the vertical offset on this puzzle.
        for (int code : new int[] {KeyEvent.VK_END, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_HOME, KeyEvent.VK_PAGE_UP}) {
            key(code, KeyEvent.CHAR_UNDEFINED);
            assertEquals(0, board.offsetY);
        }
        // Choosing a clue selects its first cell and its direction: D2 starts at cell 3 and runs
        // down.
        App.choose(word.clueChoices[1], "D2. Border of a lawn");
        assertEquals(3, board.selIndex);
        assertEquals(1, board.direction);
        int cell = board.cellSize;
        // A press on cell 12 (column 0, row 3) and a release three cells to the right on the same
        // row select cell 12 in the across direction (0).
        mouse(board, MouseEvent.MOUSE_PRESSED, cell / 2, 3 * cell + cell / 2);
        mouse(board, MouseEvent.MOUSE_RELEASED, 3 * cell, 3 * cell + cell / 2);
        assertEquals(12, board.selIndex);
        assertEquals(0, board.direction);
        // The collected error list doubles as the failure message.
        assertTrue(App.errors.toString(), App.errors.isEmpty());
    }

    @Test
    public void b_editModesAndCheckClearReveal() throws Exception {
        // Clear All sets every letter cell to '-' and leaves the '.' blocks in place.
        App.click(App.menu("Edit", "Clear", "All"));
        assertEquals("-----..--..-----", grid());
        // Coming from across mode, the toggle sets direction 1; the second toggle turns it back
        // off.
        toggle("Edit", "Across");
        assertEquals(1, board.direction);
        toggle("Edit", "Across");
        App.choose(word.clueChoices[0], "A1. Red flower");
        // With Skip Letter on, O and X fill cells 0 and 1, Left twice returns to 0, and R
        // overwrites cell 0 and then skips the filled cell 1, landing on 2.
        toggle("Edit", "Skip", "Letter");
        type("OX");
        key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        type("R");
        assertEquals(2, board.selIndex);
        toggle("Edit", "Skip", "Letter");
        toggle("Edit", "Pencil");
        type("S");
        // Bit 8 of a cell's flags marks a pencilled letter.
        assertEquals(8, board.cellFlags[2] & 8);
        toggle("Edit", "Pencil");
        // Check Word marks the wrong X in cell 1 with bit 2 and leaves both low bits clear on the
        // correct R in cell 0.
        App.click(App.menu("Edit", "Check", "Word"));
        assertEquals(2, board.cellFlags[1] & 2);
        assertEquals(0, board.cellFlags[0] & 3);
        // With Check Input on, the wrong Q is marked as it is typed, with no menu action.
        toggle("Edit", "Check", "Input");
        type("Q");
        assertEquals(2, board.cellFlags[3] & 2);
        toggle("Edit", "Check", "Input");
        App.click(App.menu("Edit", "Clear", "Letter"));
        assertEquals('-', word.grid[3]);
        App.click(App.menu("Edit", "Reveal", "Letter"));
        assertEquals('E', word.grid[3]);
        // After the reveal, the flags are exactly 4, so the wrong mark set on this cell just
        // before is gone.
        assertEquals(4, board.cellFlags[3]);
        App.click(App.menu("Edit", "Clear", "Word"));
        assertEquals("----", grid().substring(0, 4));
        App.click(App.menu("Edit", "Reveal", "Word"));
        assertEquals("ROSE", grid().substring(0, 4));
        // With Skip Word on, Enter from A3 leaves the selection on its first cell, 12; with the
        // mode off, Enter moves to cell 0.
        toggle("Edit", "Skip", "Word");
        App.choose(word.clueChoices[0], "A3. Oak or elm");
        key(KeyEvent.VK_ENTER, '\n');
        assertEquals(12, board.selIndex);
        toggle("Edit", "Skip", "Word");
        key(KeyEvent.VK_ENTER, '\n');
        assertEquals(0, board.selIndex);
        // Run through App.later because solving the puzzle shows the modal Puzzle solved message;
        // App.dismiss closes it and returns its title and text joined by '|'.
        App.later(() -> word.actionPerformed(new java.awt.event.ActionEvent(App.menu("Edit", "Reveal", "All"), 0, "")));
        assertEquals("Puzzle solved|Congratulations!", App.dismiss("Puzzle solved"));
        assertEquals("ROSEO..DO..GTREE", grid());
    }

    @Test
    public void c_viewCluesShowsGuessCluesAndReferences() throws Exception {
        // D1 is made current so the viewer marks it with '*' and shows its letters as the guess,
        // ROOT from the revealed grid, with [4] matching the word's length.
        App.choose(word.clueChoices[1], "D1. It keeps a plant in the ground (see 3 Across)");
        App.later(() -> word.actionPerformed(new java.awt.event.ActionEvent(App.menu("View", "Clues"), 0, "")));
        String shown = App.dismiss("Clues");
        assertTrue(shown, shown.startsWith("Clues|Guess[4]: ROOT\n"));
        assertTrue(shown, shown.contains("\nA1. Red flower\n*D1. It keeps a plant in the ground (see 3 Across)\n"));
        // The "(see 3 Across)" in D1's clue puts A3 under See: at the end.
        assertTrue(shown, shown.endsWith("See:\nA3. Oak or elm\n"));
    }

    @Test
    public void d_saveToRecentAndReopen() throws Exception {
        // Typing Z changes one cell, so the saved grid differs from the plain solution.
        key('Z', 'Z');
        String saved = grid();
        App.click(App.menu("File", "Save to Recent"));
        File recent = new File(App.dataDir(), "recent/garden.puz");
        assertTrue(recent.exists());
        // The RECENT preference stores each file name followed by ';'.
        assertEquals("garden.puz;", App.savedPrefs().getProperty("RECENT"));
        App.click(App.menu("Edit", "Clear", "All"));
        // Reopening from Recent must bring back the grid that was saved, Z included, after Clear
        // All emptied it.
        App.click(App.menu("File", "Recent", "garden.puz"));
        assertEquals(saved, grid());
    }

    @Test
    public void e_saveAsAddsSaveWhenChanged() throws Exception {
        key('Y', 'Y');
        File target = new File(App.home, "garden_save.puz");
        // Sent through App.later because Save As opens a file chooser that App.chooseFile fills
        // in; it returns the chosen name.
        App.later(() -> word.actionPerformed(new java.awt.event.ActionEvent(App.menu("File", "Save As..."), 0, "")));
        assertEquals("garden_save.puz", App.chooseFile(target.getPath()));
        App.waitFor(target::exists);
        // After the file appears, waiting for the event queue to go idle lets the save finish
        // before the bytes are read and modified is checked.
        App.idle();
        byte[] data = Files.readAllBytes(target.toPath());
        // The 11 bytes from offset 2 must read ACROSS&DOWN, the marker of a .puz file.
        assertEquals("ACROSS&DOWN", new String(data, 2, 11));
        assertFalse(board.modified);
    }

    @Test
    public void f_quitWithChangesAsksThenCleansUp() throws Exception {
        // The change makes the quit ask before closing; the two files are extra entries that
        // quitting is expected to delete.
        key('W', 'W');
        File stray = new File(App.dataDir(), "recent/stray.puz"), temp = new File(App.dataDir(), "tmp/about.html");
        stray.createNewFile();
        temp.createNewFile();
        App.later(() -> word.dispatchEvent(new WindowEvent(word, WindowEvent.WINDOW_CLOSING)));
        App.click(App.button(App.dialog("Quit"), "Cancel"));
        assertTrue(word.isShowing());
        // -1 means the program has not exited, so Cancel keeps it running.
        assertEquals(-1, App.exitStatus);
        App.later(() -> word.dispatchEvent(new WindowEvent(word, WindowEvent.WINDOW_CLOSING)));
        App.click(App.button(App.dialog("Quit"), "Quit"));
        App.waitFor(() -> App.exitStatus == 0);
        assertFalse(stray.exists());
        assertFalse(temp.exists());
        // stray.puz is not in the RECENT list and must be deleted, while garden.puz, which is in
        // the list, must stay.
        assertTrue(new File(App.dataDir(), "recent/garden.puz").exists());
    }
}
