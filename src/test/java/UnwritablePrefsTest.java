/*
 * Makes the preferences file impossible to create by putting a directory in its place, then checks
 * that start reports this in an Error message and still shows the window and the Open Puzzle
 * dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import org.junit.Test;

/** Job 1: a preferences file that cannot be written is reported at start, and the program goes on. */
public class UnwritablePrefsTest {
    @Test
    public void unwritablePreferencesAreReportedAtStart() throws Exception {
        App.home = Files.createTempDirectory("crozzword").toFile();
        new File(App.dataDir(), "crozzword.properties").mkdirs();
        // start runs on its own thread so this one stays free to dismiss the Error message while
        // start is still running.
        FutureTask<CrozzWord> start = new FutureTask<>(() -> App.start(null));
        new Thread(start).start();
        assertEquals("Error: Cannot create the preferences file|crozzword.properties", App.dismiss("Error"));
        // get waits for start to return, which it must do once the message is closed.
        assertTrue(start.get().isShowing());
        App.dialog("Open Puzzle");
        assertFalse(App.showing("Error"));
    }
}
