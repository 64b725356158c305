/*
 * Starts the program with no preferences and no file, then checks the title, the menus, the data
 * folders and the Open Puzzle dialog. It then opens puzzles from the samples, by key, from the
 * program folder and through the file chooser, including a zip. The tests run in name order and
 * share word and its open dialog, so later tests rely on earlier ones. For example, b's Next step
 * needs the sample list set up at start, and c starts with the dialog closed after b.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 3: the start and the Open dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static CrozzWord word;
    static OpenPuzzleDialog open;

    @BeforeClass
    public static void start() throws Exception {
        // A null preference set stands for a first start with nothing saved.
        word = App.start(null);
        open = word.openDialog;
        // Waits for the Open Puzzle dialog, which must be shown at start before any test runs.
        App.dialog("Open Puzzle");
    }

    /**
     * Looks up the Choice stored under that name in the Open Puzzle dialog.
     */
    static Choice choice(String name) {
        return (Choice) App.get(open, name);
    }

    /**
     * Gathers labels depth first, each followed by a space, with a submenu's items placed right
     * after its own label; for example, a Clear submenu holding All and Word gives "Clear All Word
     * ".
     */
    static String labels(Menu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.getItemCount(); ++i) {
            sb.append(menu.getItem(i).getLabel()).append(' ');
            if (menu.getItem(i) instanceof Menu) {
                sb.append(labels((Menu) menu.getItem(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void a_startShowsWindowDataAndSamples() throws Exception {
        assertEquals("CrozzWord 1.4", word.getTitle());
        MenuBar bar = word.getMenuBar();
        StringBuilder all = new StringBuilder();
        for (int m = 0; m < bar.getMenuCount(); ++m) {
            all.append(bar.getMenu(m).getLabel()).append(' ').append(labels(bar.getMenu(m)));
        }
        assertTrue(all.toString(), all.toString().startsWith("File "));
        // The surrounding spaces make each name match a whole label, and a position above 0
        // requires it to come after File.
        for (String menu : new String[] {" Edit ", " View ", " Favorites ", " Help "}) {
            assertTrue(menu, all.indexOf(menu) > 0);
        }
        for (Component c : open.getComponents()) {
            if (c instanceof Label) {
                all.append(((Label) c).getText());
            }
        }
        // No label in any menu or in the Open Puzzle dialog may contain the sequence ??_.
        assertFalse(all.toString(), all.toString().contains("??_"));
        // Before any puzzle is opened, each clue list holds only its header.
        assertEquals("<Across>", App.items(word.clueChoices[0]));
        assertEquals("<Down>", App.items(word.clueChoices[1]));
        assertTrue(new File(App.dataDir(), "tmp").isDirectory());
        assertTrue(new File(App.dataDir(), "recent").isDirectory());
        // The 1.4 property, which TrialTest sets to a time in milliseconds, must already be in the
        // saved preferences after the first start.
        assertNotNull(App.savedPrefs().getProperty("1.4"));
        assertFalse(App.showing("Error"));
        assertEquals("Local", choice("catChoice").getSelectedItem());
        assertEquals("Samples", choice("hostChoice").getSelectedItem());
        assertEquals("Garden|Kitchen", App.items(choice("fileChoice")));
    }

    @Test
    public void b_openSampleThenNext() throws Exception {
        // Opening with the default choices loads the first sample, Garden, and closes the dialog.
        App.click(App.button(open, "Open"));
        App.waitFor(() -> word.getTitle().equals("Garden"));
        assertFalse(open.isShowing());
        assertEquals("<Across>|A1. Red flower|A3. Oak or elm", App.items(word.clueChoices[0]));
        assertTrue(App.menu("File", "Next").isEnabled());
        App.click(App.menu("File", "Next"));
        App.waitFor(() -> word.getTitle().equals("Kitchen"));
        assertEquals("<Down>|D1. Frying vessels|D2. Sodium chloride", App.items(word.clueChoices[1]));
        // Next moves from Garden to Kitchen and is turned off once the last sample is showing.
        assertFalse(App.menu("File", "Next").isEnabled());
    }

    @Test
    public void c_keysOpenAndEscapeCloses() throws Exception {
        // The 9 key opens the dialog, and a released Escape closes it.
        App.later(() -> word.board.handleKey(0, '9', '9'));
        Dialog d = App.dialog("Open Puzzle");
        App.post(new KeyEvent(d, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
            KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        App.waitFor(() -> !d.isShowing());
        // The key code for 4 with the '$' char opens the dialog with Favorites chosen as the
        // category.
        App.later(() -> word.board.handleKey(0, KeyEvent.VK_4, '$'));
        App.waitFor(() -> "Favorites".equals(choice("catChoice").getSelectedItem()) && d.isShowing());
        App.choose(choice("hostChoice"), "crozzword.example");
        App.choose(choice("siteChoice"), "crozzword.example");
        // Choosing the web host switches the category to Web, and the site list then holds a
        // prompt and three sites.
        assertEquals("Web", choice("catChoice").getSelectedItem());
        assertEquals("<Select a site>|Daily|Numbered|Puzzle page", App.items(choice("siteChoice")));
        App.post(new KeyEvent(d, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
            KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        App.waitFor(() -> !d.isShowing());
    }

    @Test
    public void d_localFolderListsPuzzleFiles() throws Exception {
        for (String[] f : new String[][] {{"garden.puz", "a.puz"}, {"garden.cwk", "b.cwk"},
                                         {"garden.cw3", "c.cw3"}, {"garden.txt", "d.txt"}}) {
            // Copies the four test formats under new names into the data folder.
            Files.copy(App.resource("formats/" + f[0]).toPath(), new File(App.dataDir(), f[1]).toPath());
        }
        App.click(App.menu("File", "Open"));
        App.choose(choice("catChoice"), "Local");
        App.choose(choice("hostChoice"), "CrozzWord folder");
        App.choose(choice("siteChoice"), "CrozzWord folder");
        String[] files = App.items(choice("fileChoice")).split("\\|");
        Arrays.sort(files);
        // Only the three puzzle formats are listed, with no extensions; the .txt copy is left out.
        assertEquals("[a, b, c]", Arrays.toString(files));
        App.choose(choice("fileChoice"), "c");
        App.click(App.button(open, "Open"));
        // The cw3 copy opens with the title "Garden: Test".
        App.waitFor(() -> word.getTitle().equals("Garden: Test"));
    }

    @Test
    public void e_fileDialogOpensPuzzleAndZip() throws Exception {
        App.click(App.menu("File", "Open"));
        App.choose(choice("catChoice"), "Local");
        App.choose(choice("hostChoice"), "/");
        // The host "/" brings up the file chooser, and picking a .puz file opens it directly.
        App.chooseFile(App.resource("formats/garden.puz").getPath());
        App.waitFor(() -> word.getTitle().equals("Garden") && !open.isShowing());
        // The file list then holds names from the chosen file's folder, one of them broken.
        assertTrue(App.items(choice("fileChoice")).contains("broken"));

        App.click(App.menu("File", "Open"));
        App.choose(choice("hostChoice"), "/");
        App.chooseFile(App.resource("formats/garden.zip").getPath());
        // A zip is not opened directly; its entries are listed without their extensions, and Open
        // loads the chosen one.
        App.waitFor(() -> App.items(choice("fileChoice")).equals("garden"));
        App.click(App.button(open, "Open"));
        App.waitFor(() -> !open.isShowing());
        assertEquals("garden.puz", App.get(open, "currentUrl"));
        assertEquals("ROSEO..DO..GTREE", new String(word.solution));

        File dir = new File(App.home, "unlisted");
        dir.mkdir();
        for (String f : new String[] {"garden.web", "garden.cw3"}) {
            Files.copy(App.resource("formats/" + f).toPath(), new File(dir, f).toPath());
        }
        App.click(App.menu("File", "Open"));
        App.choose(choice("hostChoice"), "/");
        App.chooseFile(new File(dir, "garden.web").getPath());
        // Choosing the .web file closes the chooser but leaves the Open Puzzle dialog up, with
        // currentUrl unchanged.
        App.waitFor(() -> !((Dialog) App.get(open, "openDialog")).isShowing());
        App.idle();
        assertTrue(open.isShowing());
        assertEquals("garden.puz", App.get(open, "currentUrl"));
        App.click(App.button(open, "Open"));
        // Pressing Open then loads a puzzle titled "Garden: Test", the title the cw3 copy gave in
        // d.
        App.waitFor(() -> word.getTitle().equals("Garden: Test") && !open.isShowing());
    }
}
