/*
 * Starts the program on garden.puz and keeps one window for all six tests. They run in name order
 * and build on each other: b expects the square size of 30 set by a, c resets it to 24, and d
 * relies on no help command being set yet. Dialogs open through the main menu, and their widgets
 * are reached by field name through App.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9 and 10: preferences, About and Docs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrefsHelpTest {
    static CrozzWord word;
    static String stamp;

    @BeforeClass
    public static void start() throws Exception {
        word = App.start(null, App.resource("formats/garden.puz").getPath());
        App.waitFor(() -> word.getTitle().equals("Garden"));
        // The stamp is read once, right after start, so that test c can check that Reset keeps it.
        stamp = App.savedPrefs().getProperty("1.4");
    }

    static Dialog prefs() throws Exception {
        App.click(App.menu("Edit", "Prefs..."));
        return App.dialog("Prefs");
    }

    /**
     * Takes pairs of a dialog field name and the item to pick in that choice.
     */
    static void set(Dialog panel, String... choices) throws Exception {
        for (int i = 0; i < choices.length; i += 2) {
            App.choose((Choice) App.get(panel, choices[i]), choices[i + 1]);
        }
    }

    /**
     * The TextEvent is posted so the dialog's text listener sees the new command; Set then closes
     * the dialog.
     */
    static void help(String command) throws Exception {
        Dialog panel = prefs();
        TextField field = (TextField) App.get(panel, "helpField");
        field.setText(command);
        App.post(new TextEvent(field, TextEvent.TEXT_VALUE_CHANGED));
        App.click(App.button(panel, "Set"));
        App.waitFor(() -> !panel.isShowing());
    }

    /**
     * The menu action runs through App.later because About and Docs may open a modal dialog that
     * this thread must stay free to close.
     */
    static void choose(String... path) throws Exception {
        App.later(() -> word.actionPerformed(new ActionEvent(App.menu(path), ActionEvent.ACTION_PERFORMED, "")));
    }

    @Test
    public void a_setSavesAndRedraws() throws Exception {
        Dialog panel = prefs();
        set(panel, "squareSizeChoice", "30", "guessColorChoice", "red", "genFontSizeChoice", "14");
        java.awt.Checkbox keyboard = (java.awt.Checkbox) App.get(panel, "keyboardCheckbox");
        keyboard.setState(true);
        // setState fires no event, so an ItemEvent with state 1, which is ItemEvent.SELECTED, is
        // posted for the dialog.
        App.post(new java.awt.event.ItemEvent(keyboard, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, "", 1));
        App.click(App.button(panel, "Set"));
        App.waitFor(() -> word.board.cellSize == 30);
        assertTrue(((java.awt.Component) App.get(word, "entryPanel")).isShowing());
        assertEquals(14, word.clueChoices[0].getFont().getSize());
        Properties saved = App.savedPrefs();
        assertEquals("30", saved.getProperty("SQUARE_SIZE"));
        assertEquals("red", saved.getProperty("GUESS_COLOR"));
        assertEquals("true", saved.getProperty("KBD"));
    }

    @Test
    public void b_cancelKeepsAll() throws Exception {
        Dialog panel = prefs();
        set(panel, "squareSizeChoice", "10");
        App.click(App.button(panel, "Cancel"));
        App.waitFor(() -> !panel.isShowing());
        assertEquals(30, word.board.cellSize);
        assertEquals("30", App.savedPrefs().getProperty("SQUARE_SIZE"));
    }

    @Test
    public void c_resetRestoresDefaultsAndKeepsTheTrialStamp() throws Exception {
        Dialog panel = prefs();
        App.click(App.button(panel, "Reset"));
        App.click(App.button(App.dialog("Reset"), "Yes"));
        // 24 is the size the program falls back to once SQUARE_SIZE is gone from the saved file.
        App.waitFor(() -> word.board.cellSize == 24);
        Properties saved = App.savedPrefs();
        assertFalse(saved.containsKey("SQUARE_SIZE"));
        assertEquals(stamp, saved.getProperty("1.4"));
    }

    @Test
    public void d_aboutWithoutCommandCopiesTheAddress() throws Exception {
        choose("Help", "About");
        String shown = App.dismiss("Error");
        assertTrue(shown, shown.startsWith("Error|About\nNo program is set"));
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // The copied address is a file URL of about.html in the tmp folder of the data folder.
        assertEquals("file://" + new File(App.dataDir(), "tmp/about.html"), copied);
    }

    @Test
    public void e_aboutAndDocsOpenWithTheHelpCommand() throws Exception {
        File opened = new File(App.home, "opened.html");
        // {0} is replaced by the path of the page the program writes, so cp copies About, and
        // later Docs, to opened.html. Deleting the file in between lets the second wait see the
        // Docs page.
        help("cp {0} " + opened);
        choose("Help", "About");
        App.waitFor(opened::exists);
        String about = new String(Files.readAllBytes(opened.toPath()));
        assertTrue(about, about.contains("<dd>Garden") && about.contains("CrozzWord 1.4"));
        opened.delete();
        choose("Help", "Docs");
        App.waitFor(opened::exists);
        assertTrue(new String(Files.readAllBytes(opened.toPath())).contains("<title>CrozzWord help</title>"));
    }

    @Test
    public void f_helpAsTextShowsAboutAndTheDocsPages() throws Exception {
        // With the command crozzword, the pages show as text in dialogs: About lists both the
        // puzzle and the program, and the Docs page comes without its <p> tags.
        help("crozzword");
        choose("Help", "About");
        String about = App.dismiss("About");
        assertTrue(about, about.contains("Title: Garden") && about.contains("Title: CrozzWord 1.4"));
        choose("Help", "Docs", "Preferences");
        String page = App.dismiss("Docs");
        assertTrue(page, page.startsWith("Docs: Preferences|"));
        assertTrue(page, page.contains("Set saves the preferences") && page.contains("Edit > Prefs") && !page.contains("<p>"));
    }
}
