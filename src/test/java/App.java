import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Starts CrozzWord.main with a fresh home folder, as a user does, and drives its windows. */
public class App {
    public static File home;
    public static CrozzWord word;
    /** What the program threw on its threads, but for the exit trap. */
    public static final java.util.List<Throwable> errors = new java.util.Vector<>();
    /** The status the program passed to System.exit, or -1. */
    public static volatile int exitStatus = -1;

    /** Start the program in home (a new folder if null); prefs (or null) are written to its preferences file first. */
    public static CrozzWord start(Properties prefs, String... args) throws Exception {
        // home is kept across starts in one JVM, so a later start sees the earlier preferences.
        if (home == null) {
            home = Files.createTempDirectory("crozzword").toFile();
        }
        // The program keeps its data under user.home. dataDir and prefsFile must match the place
        // it uses there.
        System.setProperty("user.home", home.getPath());
        // the AWT file dialog instead of the native GTK one, so that a test can type into it
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        // Written before main runs, so the program reads these at startup.
        if (prefs != null) {
            dataDir().mkdirs();
            try (OutputStream out = new FileOutputStream(prefsFile())) {
                prefs.store(out, null);
            }
        }
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) {
                // Only exits whose stack passes through CrozzWord are trapped; any other exit goes
                // ahead. The status is stored before the throw, because the throw ends the exit.
                if (!Arrays.toString(new Throwable().getStackTrace()).contains("CrozzWord.")) {
                    return;
                }
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The exception thrown by the exit trap would otherwise count as an error.
            if (!(e instanceof SecurityException)) {
                errors.add(e);
            }
        });
        Thread main = new Thread(() -> CrozzWord.main(args), "main-app");
        // A daemon thread, so a main that blocks does not keep the JVM alive.
        main.setDaemon(true);
        main.start();
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof CrozzWord && f.isShowing()) {
                    word = (CrozzWord) f;
                }
            }
            // Ready once a CrozzWord frame shows and its openDialog is set.
            return word != null && word.openDialog != null;
        });
        idle();
        return word;
    }

    public static File dataDir() {
        return new File(home, "Settings/crozzword");
    }

    public static File prefsFile() {
        return new File(dataDir(), "crozzword.properties");
    }

    public static Properties savedPrefs() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(prefsFile())) {
            p.load(in);
        }
        return p;
    }

    public static File resource(String name) {
        return new File("src/test/resources/" + name).getAbsoluteFile();
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms and gives up after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Wait until the event queue has handled what was posted. */
    public static void idle() throws Exception {
        Thread.sleep(100);
        // Returns only after everything queued before it has run. Calling this on the event thread
        // throws Error.
        EventQueue.invokeAndWait(() -> {});
    }

    /** Run on the event thread without waiting: it may open a modal dialog. */
    public static void later(Runnable r) throws Exception {
        // invokeAndWait would block here until a modal dialog closed.
        EventQueue.invokeLater(r);
        idle();
    }

    public static void post(AWTEvent e) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
        idle();
    }

    public static void click(Object source) throws Exception {
        // The command is the label, the same as AWT sends for a click.
        String command = source instanceof Button ? ((Button) source).getLabel()
            : source instanceof MenuItem ? ((MenuItem) source).getLabel() : "";
        post(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
    }

    public static void choose(Choice choice, String item) throws Exception {
        // select fires no ItemEvent, so one is posted after the state is set.
        EventQueue.invokeAndWait(() -> choice.select(item));
        post(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
    }

    /** A menu item of the main window by its path of labels. */
    public static MenuItem menu(String... path) {
        MenuBar bar = word.getMenuBar();
        MenuItem item = null;
        // An unknown label leaves null. A path through an item that is not a Menu throws
        // ClassCastException.
        for (int m = 0; m < bar.getMenuCount() && item == null; ++m) {
            if (bar.getMenu(m).getLabel().equals(path[0])) {
                item = bar.getMenu(m);
            }
        }
        for (int p = 1; p < path.length; ++p) {
            Menu menu = (Menu) item;
            item = null;
            for (int i = 0; i < menu.getItemCount() && item == null; ++i) {
                if (path[p].equals(menu.getItem(i).getLabel())) {
                    item = menu.getItem(i);
                }
            }
        }
        return item;
    }

    /** The showing dialog whose title starts so, once it shows and a thread that shows it modal waits in it. */
    public static Dialog dialog(String title) throws Exception {
        // closed before its thread waits in it, a modal dialog shown off the event thread never lets that thread go
        waitFor(() -> find(title) != null && Thread.getAllStackTraces().values().stream().map(Arrays::toString)
            .noneMatch(s -> s.contains("java.awt.Dialog.show(") && !s.contains("java.awt.WaitDispatchSupport.enter(")));
        return find(title);
    }

    public static boolean showing(String title) {
        return find(title) != null;
    }

    private static Dialog find(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(title)) {
                return (Dialog) w;
            }
        }
        return null;
    }

    /** The title and text of the dialog that shows, which is then closed. */
    public static String dismiss(String title) throws Exception {
        MessageDialog d = (MessageDialog) dialog(title);
        // A MessageDialog holds its text either in messageLabel or, when that is null, in
        // messageArea.
        Object label = get(d, "messageLabel");
        String message = label != null ? ((java.awt.Label) label).getText()
            : ((java.awt.TextArea) get(d, "messageArea")).getText();
        // Shown as "title|message", the form the tests match against.
        String shown = d.getTitle() + "|" + message;
        EventQueue.invokeAndWait(d::close);
        idle();
        return shown;
    }

    public static Button button(Container c, String label) {
        for (Component child : c.getComponents()) {
            if (child instanceof Button && ((Button) child).getLabel().equals(label)) {
                return (Button) child;
            }
        }
        return null;
    }

    /** Answer the file dialog that shows with a path, as a user types it; returns the name it offered. */
    public static String chooseFile(String path) throws Exception {
        FileDialog[] found = new FileDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // A dialog with no components yet has not built its fields.
                if (w instanceof FileDialog && w.isShowing() && ((FileDialog) w).getComponentCount() > 0) {
                    found[0] = (FileDialog) w;
                }
            }
            return found[0] != null;
        });
        FileDialog fd = found[0];
        idle();
        TextField selection = null;
        // The last text field found is taken as the file name field.
        for (Component c : fd.getComponents()) {
            if (c instanceof TextField) {
                selection = (TextField) c;
            }
        }
        TextField field = selection;
        String offered = field.getText();
        // setText sends no ActionEvent, so one is posted to make the dialog accept the path.
        EventQueue.invokeAndWait(() -> field.setText(path));
        post(new ActionEvent(selection, ActionEvent.ACTION_PERFORMED, path));
        return offered;
    }

    public static Object get(Object o, String name) {
        // Walks up the superclasses, so a private field of a parent class is found too. The
        // nearest class wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static String items(Choice c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.getItemCount(); ++i) {
            // Items are joined by "|", the form the tests' patterns expect.
            sb.append(i > 0 ? "|" : "").append(c.getItem(i));
        }
        return sb.toString();
    }
}
