/*
 * Opens garden.puz from the command line once and shares that window across both tests, which run
 * in name order. The first test reloads the same puzzle from each other format through
 * openDialog.readPuzzle and checks title, solution, grid and numbered clues after each read; the
 * second feeds files that fail and reads the text of the error dialog each one raises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2: a puzzle named on the command line, in every format that loadPuzzle reads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormatsTest {
    static CrozzWord word;

    @BeforeClass
    public static void start() throws Exception {
        word = App.start(null, App.resource("formats/garden.puz").getPath());
        App.waitFor(() -> word.getTitle().equals("Garden"));
    }

    /**
     * Runs readPuzzle on the event thread and waits for it, so the window is updated before any
     * assertion reads it.
     */
    static void load(String file) throws Exception {
        EventQueue.invokeAndWait(() -> word.openDialog.readPuzzle(App.resource("formats/" + file).getPath(), ""));
    }

    static void assertGarden(String file, String title) {
        assertEquals(file, title, word.getTitle());
        // Solution and grid have the same sixteen cells: a dot is a block in both, and the grid
        // holds a dash wherever the solution has a letter.
        assertEquals(file, "ROSEO..DO..GTREE", new String(word.solution));
        assertEquals(file, "-----..--..-----", new String(word.grid));
        assertTrue(file, word.hasSolution);
        String across = App.items(word.clueChoices[0]), down = App.items(word.clueChoices[1]);
        // Index 0 holds the Across clues and index 1 the Down clues, each list headed by its own
        // item; the item texts are joined with bars, and any text may follow a clue within its
        // item.
        assertTrue(file + across, across.matches("<Across>\\|A1\\. Red flower[^|]*\\|A3\\. Oak or elm[^|]*"));
        assertTrue(file + down, down.matches("<Down>\\|D1\\. It keeps a plant in the ground[^|]*\\|D2\\. Border of a lawn[^|]*"));
    }

    @Test
    public void a_everyFormatShowsGridTitleAndNumberedClues() throws Exception {
        assertGarden("garden.puz", "Garden");
        String[][] formats = {
            {"ccj", "garden"}, {"cwe", "Garden"}, {"cwk", "Garden"}, {"cw3", "Garden: Test"},
            {"xp", "garden"}, {"txt", "Garden"}, {"dat", "Garden"}, {"wiz", "Garden"},
            {"tvg", "Garden"}, {"ecl", "garden"}, {"grd", "garden"}, {"crpdat", "garden"},
            {"cwd", "Garden"}, {"cwa", "garden"}, {"shf", "garden"}, {"zxw", "Garden"},
            {"web", "Garden"}};
        for (String[] f : formats) {
            load("garden." + f[0]);
            assertGarden("garden." + f[0], f[1]);
        }
        // This is checked after the loop, so it reflects the last file read, garden.web.
        assertEquals("A. Author", word.puzzleAuthor);
    }

    @Test
    public void b_unreadableFilesGiveTheirErrorMessage() throws Exception {
        String[][] cases = {{"broken.puz", "Not a valid puzzle"}, {"garden.abc", "Unknown puzzle format"},
                            {"short.ccj", "Cannot open the puzzle"}, {"missing.puz", "Cannot read from the host"},
                            {"short.wiz", "Not a valid puzzle"}};
        for (String[] c : cases) {
            // This uses invokeLater rather than invokeAndWait because the error dialog is modal,
            // and App.dismiss must close it from this thread.
            EventQueue.invokeLater(() -> word.openDialog.readPuzzle(App.resource("formats/" + c[0]).getPath(), ""));
            String shown = App.dismiss("Error");
            assertTrue(shown, shown.startsWith("Error: " + c[1] + "|"));
            assertTrue(shown, shown.endsWith(c[0]));
            // Test a left Garden loaded, yet after a failed read the title is expected to be the
            // program name.
            assertEquals("CrozzWord 1.4", word.getTitle());
        }
    }
}
