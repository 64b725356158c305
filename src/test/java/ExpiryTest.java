/*
 * Starts the program with a trial stamp twenty days old, expects the registration panel to report
 * the ended trial, and expects closing it to exit with status 0 before Open Puzzle shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.util.Properties;
import org.junit.Test;

/** Job 1: with no trial days left the program ends after the registration panel. */
public class ExpiryTest {
    @Test
    public void noDaysLeftEndsTheProgram() throws Exception {
        Properties prefs = new Properties();
        // The stamp is a time in milliseconds, and 86400000 is one day.
        prefs.setProperty("1.4", Long.toString(System.currentTimeMillis() - 20 * 86400000L));
        CrozzWord word = App.start(prefs);
        Dialog panel = App.dialog("Registration");
        assertEquals("The trial period has ended.", ((Label) panel.getComponent(0)).getText());
        EventQueue.invokeAndWait(((BaseDialog) panel)::close);
        App.waitFor(() -> App.exitStatus == 0);
        assertTrue(!App.showing("Open Puzzle"));
    }
}
