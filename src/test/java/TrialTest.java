/*
 * Starts with the 1.4 preference set to a time just over ten days ago and WEB set to a copy
 * command aimed at a temporary file. It then checks that the Registration dialog comes up at
 * start, that a wrong code is refused and leaves the program unregistered, and that Pay runs the
 * WEB command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.io.File;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 11: the trial count at start, and Help > Reg. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    static CrozzWord word;
    static File page;

    @BeforeClass
    public static void start() throws Exception {
        Properties prefs = new Properties();
        // 10 * 86400000 ms is ten days, and 60000 ms more puts the time one minute past that; the
        // dialog must then report fewer than 4 trial days.
        prefs.setProperty("1.4", Long.toString(System.currentTimeMillis() - 10 * 86400000L - 60000));
        page = new File(System.getProperty("java.io.tmpdir"), "reg-" + System.nanoTime() + ".html");
        // With {0} standing for what the program asks to open, cp copies it to page, so test c can
        // read the result as a file.
        prefs.setProperty("WEB", "cp {0} " + page);
        word = App.start(prefs);
    }

    static String labels(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (Component c : d.getComponents()) {
            if (c instanceof Label) {
                sb.append(((Label) c).getText()).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void a_fewDaysLeftShowsTheRegistrationAtStart() throws Exception {
        Dialog panel = App.dialog("Registration");
        assertTrue(labels(panel), labels(panel).startsWith("< 4 trial days left|"));
        // close runs on the event thread and waits, and the Open Puzzle dialog must follow once
        // the registration closes.
        EventQueue.invokeAndWait(((BaseDialog) panel)::close);
        App.dialog("Open Puzzle");
        assertTrue(word.isShowing());
    }

    @Test
    public void b_wrongCodeIsRefused() throws Exception {
        App.later(() -> word.showRegistration());
        Dialog panel = App.dialog("Registration");
        ((TextField) App.get(panel, "userNameField")).setText("tester@crozzword.example");
        ((TextField) App.get(panel, "codeField")).setText("ABCDE");
        App.click(App.button(panel, "Set"));
        // A wrong code brings up a Status message, which is dismissed here before the panel is
        // checked.
        assertEquals("Status|Wrong registration code", App.dismiss("Status"));
        App.waitFor(() -> !panel.isShowing());
        assertEquals(-1, ((RegistrationPanel) panel).result);
        // result -1 marks a refusal; the program stays unregistered, with the reset item and the
        // startup menu still off.
        assertTrue(!word.registered && !word.resetItem.isEnabled() && !word.startupMenu.isEnabled());
    }

    @Test
    public void c_payOpensTheRegistrationPage() throws Exception {
        App.later(() -> word.showRegistration());
        App.click(App.button(App.dialog("Registration"), "Pay"));
        App.waitFor(page::exists);
        // The copied file must be the registration page; deleting it lets a later run start clean.
        assertTrue(new String(java.nio.file.Files.readAllBytes(page.toPath())).contains("<title>Registration</title>"));
        page.delete();
    }
}
