/*
 * Runs the main window of a crossword program on AWT. initialize works out the install, data and
 * help folders from system properties, loads preferences layered over resource defaults, registers
 * platform hooks, and builds the menus, two clue pull-downs and the board; showStartup then opens
 * the first puzzle. loadPuzzle turns any of many binary and text puzzle formats into a row-major
 * solution string, a user grid and clue lists, then numbers the grid and fills clueIndexes and
 * cellDirections, which the navigation helpers (wordStart, nextCell, findNearestFree) and the
 * Choice listeners read. Menu and item events go through actionPerformed and itemStateChanged to
 * the board, the open dialog, or the About, help and preference output. setPref marks preferences
 * dirty and savePrefs writes them; handleQuit also saves them before clearing its temporary
 * folders and exiting.
 */
import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.free.JNIClient;

import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Main application window.
 **/
public class CrozzWord
extends Frame
implements ActionListener, ItemListener, MRJAboutHandler, MRJQuitHandler,
MRJOpenDocumentHandler, MRJPrefsHandler
{
    /// Names of the colors in colorValues.
    public static Vector colorNames = null;

    /**
     * Kept parallel to colorNames, which initialize fills from the Colors resource: parseColor
     * finds a name's index in colorNames and returns the entry at the same index here, so that
     * resource must list these thirteen colors in this order.
     */
    private static final Color[] colorValues = {
        Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray,
        Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink,
        Color.red, Color.yellow, Color.white };

    /// Array of translated "About" heading texts.
    private String[] aboutHeadings = null;

    /// Names of directions.
    private static final String[] directionNames = { "Across", "Down" };

    /// Defaults for properties.
    public static Properties defaults = null;

    /// Values of properties.
    private Properties prefs;

    /// Resources for translation.
    private ResourceBundle strings;

    /// Menu items.
    public MenuItem openItem, nextItem, saveAsItem, favoritesItem;
    /**
     * exitItem is created only on EPOC; elsewhere it stays null, and actionPerformed's comparison
     * against it never matches a real menu source.
     */
    public MenuItem saveRecItem, exitItem = null, exportItem;
    /**
     * These checkbox items report through itemStateChanged rather than actionPerformed; acrossItem
     * stays disabled until loadPuzzle enables it.
     */
    private CheckboxMenuItem acrossItem, pencilItem, inputItem, scrollItem;
    /**
     * On Windows CE the Clear, Check and Reveal submenus start enabled with their items disabled,
     * elsewhere the reverse; loadPuzzle then enables the matching level, Check and Reveal only
     * when the puzzle has a solution.
     */
    private Menu recentMenu, skipMenu, clearMenu, checkMenu, revealMenu;
    private CheckboxMenuItem letterSkipItem, wordSkipItem;
    private MenuItem clearLetterItem, clearWordItem, clearAllItem;
    private MenuItem checkLetterItem, checkWordItem, checkAllItem;
    private MenuItem revealLetterItem, revealWordItem, revealAllItem;
    public MenuItem prefsItem;
    private MenuItem cluesItem, secondaryItem = null;
    private MenuItem spareItem = null, tailItem = null;
    public MenuItem addFavItem, resetItem;
    /**
     * startupMenu holds three labels in a fixed order; actionPerformed maps the clicked label back
     * to its position, 0 to 2, and passes that to buildFragment.
     */
    public Menu startupMenu;
    /**
     * docsMenu and docsItem are built on first need by rebuildHelpMenu and reinserted later when
     * the help preference switches between them.
     */
    private Menu helpMenu, docsMenu = null;
    private MenuItem aboutItem, regItem, docsItem = null, reserveItem = null;

    /**
     * recentFiles holds bare file names inside recentDir, newest first and capped at 8 by
     * addRecent; docsItems runs parallel to helpSuffixes, so item i opens the help page built from
     * suffix i.
     */
    private Vector recentFiles, docsItems = new Vector(0);
    private Vector helpSuffixes = null;

    private final int defaultChoice = 1;

    /// Pop-up lists of clues.
    public Choice[] clueChoices = new Choice[2];

    /// User interface and file I/O components.
    public CrozzBoard board = null;
    /**
     * Created in showStartup if still null; several menu actions and showRegistration call into
     * it, so they rely on startup having finished.
     */
    public OpenPuzzleDialog openDialog;
    public SimpleDialog statusPanel = null;
    /**
     * Created in showStartup or, earlier, by the first showErrorIfAny call, which can happen while
     * initialize is still reading preferences.
     */
    private MessageDialog errorDialog;
    /**
     * Built by the first showMessage call and reused for every later plain message.
     */
    private MessageDialog messageDialog = null;
    /**
     * Holds the keyboard pad last built by toggleEntryPanel, in the main window or in
     * keyboardWindow; refreshFonts updates it only when present.
     */
    private KeyboardCanvas entryPanel = null;

    /// Directories for file I/O.
    public String fileSeparator;
    /**
     * Ends with fileSeparator once initialize finishes; the preferences file lives directly in it,
     * and tmpDir and recentDir are subfolders of it.
     */
    public String dataDir;
    /**
     * baseDir first holds the home folder and, on Linux and Windows CE, is changed to an etc
     * folder beside the install folder; initialize moves a preferences file found there into
     * dataDir.
     */
    public String tmpDir = null, recentDir = null, baseDir = null, etcDir = null;
    /**
     * Points at help/html under the install folder, or help/<language>/html when that language
     * folder holds the registration page.
     */
    private String helpDir;
    /**
     * First command-line argument not starting with '-'; showStartup opens it instead of following
     * the STARTUP preference and then clears the field.
     */
    private String startupArg = null;

    /// Font for choices and dialogs.
    public Font generalFont = null;
    private StringBuffer scratch = null;

    /// State indicators.
    private boolean prefsDirty = false;
    /**
     * Set once checkSolved finds the grid complete, so the completion message appears only once
     * per puzzle; loadPuzzle clears it for each new puzzle.
     */
    private boolean solved = false;

    /// Input modes.
    private boolean skipLetters, skipWords;
    /**
     * True when the fixed default size is used; then the frame stays resizable and resize events
     * refresh the board, otherwise the frame cannot be resized.
     */
    public boolean customSize = true;
    /**
     * Switches needsFill from looking for empty cells to looking for cells that differ from the
     * solution; loadPuzzle resets it to false.
     */
    public boolean inputMode = false;
    /**
     * When set, needsFill also visits cells whose board flag bit 8 is set.
     */
    public boolean pencilMode = false;

    /// Scroll skip preference.
    public boolean skipScroll;

    /// Indicators for operating systems.
    public boolean windowsCe = false;
    /**
     * Set while testing os.name in initialize; it changes fonts, window sizing, the File menu,
     * markDirection and how openExternal builds commands.
     */
    public boolean epocPlatform = false;

    /// Current level of Mac operating system.
    public int macLevel = -1;

    /// Registration status.
    public boolean registered = false;

    /// Default fixed size.
    private static int defaultWidth = 480;
    /**
     * With both defaults positive and a screen wider and taller than 300 pixels, initialize uses
     * this fixed 480 by 480 size as the window size.
     */
    private static int defaultHeight = 480;

    public long timestamp = 0;

    /// Size for the main window.
    public Dimension screenSize = null;

    /// Remaining trial days.
    private int trialDays = 14;

    /// Major user interface frames.
    public Container content = null;
    /**
     * main points both frame and content at this window; the rest of the class works through these
     * fields.
     */
    public Frame frame = null;

    public Object syncLock = null;

    /// Separate window holding the keyboard pad.
    public Window keyboardWindow = null;

    /// The window icon image.
    public Image iconImage = null;

    /// Size of the current puzzle.
    public int gridWidth, gridHeight;

    /// Solution of the current puzzle.
    public char[] solution = null;

    /// Current user grid state of the puzzle.
    public char[] grid = null;

    /// Initial state of the current user grid.
    public char[] gridCopy;

    /// Clue texts in file order.
    public String[] clueTexts;

    /// Directional labels from the resources.
    public String[] directionLabels = null;

    /// Meta-data about the current puzzle.
    public String
        puzzleTitle = "", puzzleAuthor = "",
        puzzleCopyright = "", puzzleComment = "";
    /**
     * True when the file carries real answers; when false the solution cells hold '-', checkSolved
     * only tests that every cell is filled, and the Check and Reveal menus stay disabled.
     */
    public boolean hasSolution;

    /// Header of Across Lite puzzles.
    private final String magicHeader = "ACROSS&DOWN";

    /// Shifts between neighbouring cells in directions.
    public int[] directionSteps = { 1, 0 };

    /// Clue index for each cell in each direction.
    private byte[][] cellDirections = { null, null };

    /// Vectors of clue start positions.
    public Vector[] clueIndexes = { new Vector(64), new Vector(64) };


    /**
    * The main method.
    *
    * @param  args  Filename or URL from the command line.
    **/
    static public void main(String[] args)
    {
        CrozzWord w = new CrozzWord();
        // Both fields must point at the window before initialize runs, since it reads them
        // immediately.
        w.frame = w;
        w.content = w;
        // initialize only records a startup error; showStartup shows it once the error dialog
        // exists.
        String[] errorArgs = w.initialize(args);
        w.showStartup(errorArgs[0], errorArgs[1]);
    }


    /**
     * Sets the initial widget state.
     *
     * @param  args  Filename or URL from the command line.
     * @return  An error key and filename, if any, for display after startup.
     **/
    private String[] initialize(String[] args)
    {
        frame.setTitle("CrozzWord 1.4");
        // Closing the window runs handleQuit; on Mac systems a cancelled quit throws
        // IllegalStateException, and catching it here leaves the window open.
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                try
                {
                    handleQuit();
                }
                catch (IllegalStateException ise)
                {}
            }
        });

        // The bundle must be loaded before any localize, getList or getStringArray call below,
        // because they all read from it.
        strings = ResourceBundle.getBundle("crozzword_rsrc");
        defaults = new Properties();

        // PROPDEF is a comma-separated list of alternating keys and values, so A,1,B,2 yields
        // defaults A=1 and B=2; prefs is later layered over these defaults.
        String[] propDefs = getStringArray("PROPDEF", false);
        for (int p = 0; p < propDefs.length; p += 2)
        {
            defaults.put(propDefs[p], propDefs[p + 1]);
        }
        FileConstants.dayNames = getList("daysEN", false);

        int argCount = (args == null) ? 0 : args.length;
        int argIndex = 0;
        // Only the first argument is examined, and it is kept as a file or address to open only
        // when it is not an option.
        if (argCount > 0)
        {
            String arg = args[0];
            if ( !arg.startsWith("-"))
            {
                startupArg = arg;
                argIndex++;
            }
        }

        String properties =
            getSystemProperty("file.separator", "/");
        fileSeparator = properties;
        String pathSep =
            getSystemProperty("path.separator", ":");
        String classPath =
            getSystemProperty("java.class.path", "");

        String errorKey = "";
        String errorFile = "";
        // Finds the install folder from the class path entry ending in crozzword.jar. For
        // /opt/app/crozzword.jar with ':' separators the match is at 9, no ':' precedes it, the
        // last '/' before it is at 8, so classPath becomes /opt/app/.
        int lastIndexOf = classPath.lastIndexOf("crozzword.jar");

        if (lastIndexOf > 0)
        {
            // A jar inside a folder named java makes that folder's parent the install folder: the
            // match moves back five characters to the start of java/.
            if (classPath.regionMatches(true, lastIndexOf - 5, "java", 0, 4))
            {
                lastIndexOf -= 5;
            }
            int sepIndex = classPath.lastIndexOf(pathSep, lastIndexOf);
            // The entry is accepted only when a file separator follows the last path separator
            // before the jar, that is, the entry has a folder part; otherwise the working folder
            // is used.
            if (classPath.lastIndexOf(fileSeparator, lastIndexOf) > sepIndex)
            {
                classPath = classPath.substring(sepIndex + 1, lastIndexOf);
            }
            else
            {
                lastIndexOf = -1;
            }
        }
        if (lastIndexOf <= 0)
        {
            classPath = WidgetUtils.ensureSuffix( getSystemProperty("user.dir", ""), fileSeparator);
        }

        String language = getSystemProperty("user.language", "en");
        colorNames = getList("Colors", false);
        directionLabels = getStringArray("AD", false);

        // English always uses help/html; another language uses its own subfolder only when that
        // subfolder contains the registration page.
        helpDir = classPath + "help" + fileSeparator;
        if ( !language.equals("en"))
        {
            if (new File( helpDir + language + fileSeparator, "crozzword_reg.html").exists())
            {
                helpDir += language + fileSeparator;
            }
        }
        helpDir += "html" + fileSeparator;

        // Passing this window as observer makes the toolkit call imageUpdate while the icon loads,
        // and imageUpdate sets it as the frame icon when complete.
        frame.prepareImage(frame.getToolkit().getImage(helpDir +
                           "crozzword" + ".gif"), this);

        // The default data folder is the home folder plus crozzword, with the install folder as
        // fallback when user.home is unset; baseDir keeps the bare home folder.
        dataDir = WidgetUtils.ensureSuffix( getSystemProperty("user.home", classPath), fileSeparator);
        baseDir = dataDir;
        dataDir = dataDir + "crozzword";

        String osName = getSystemProperty("os.name", "");
        String webCmd = "";
        String helpCmd = webCmd;
        boolean fancyChoices = true;

        // The fixed size applies only when the defaults are positive and the screen exceeds 300
        // pixels both ways; otherwise screenSize keeps the full screen size.
        screenSize = frame.getToolkit().getScreenSize();
        if ((customSize = (defaultWidth > 0) && (defaultHeight > 0) &&
                            (screenSize.width > 300) &&
                            (screenSize.height > 300)) )
        {
            screenSize = new Dimension(defaultWidth, defaultHeight);
        }

        // Linux keeps settings under a Settings folder in the home folder, uses an etc folder
        // beside the install folder, and picks a browser or help viewer only when its executable
        // exists at a fixed path.
        if ( osName.equals("Linux"))
        {
            dataDir = baseDir + "Settings" + fileSeparator + "crozzword";
            baseDir = classPath + "etc";
            etcDir = baseDir + fileSeparator + "crozzword";

            if (new File("/home/QtPalmtop/bin/opera").exists())
            {
                webCmd = "opera";
            }
            if (new File("/home/QtPalmtop/bin/helpbrowser").exists())
            {
                helpCmd = "helpbrowser";
            }
        }
        else if ( (epocPlatform = osName.startsWith("EPOC")) )
        {
            // EPOC sets all three font names to Dialog, turns the keyboard pad on by default,
            // keeps data in the working folder, and clears screenSize so showStartup measures the
            // window after it is shown.
            helpCmd = "crozzword";
            webCmd = "crozzword";
            screenSize = null;
            String[] fontKeys = { "GUESS_FONT_NAME", "GEN_FONT_NAME",
                                  "NUM_FONT_NAME" };
            for (int f = 0; f < fontKeys.length; f++)
            {
                defaults.put(fontKeys[f], "Dialog");
            }
            defaults.put("KBD", "true");
            dataDir = getSystemProperty("user.dir", dataDir);
        }
        else if (osName.startsWith("Windows"))
        {
            // Windows CE keeps all data in the install folder and shows the keyboard pad by
            // default; desktop Windows uses plain choices and falls back to the install folder
            // when the home data folder is missing.
            if ((windowsCe = osName.equals("Windows CE")))
            {
                helpCmd = "IELaunch";
                webCmd = "IELaunch";
                defaults.put("KBD", "true");
                dataDir = classPath;
                baseDir = classPath + "etc";
                etcDir = baseDir + fileSeparator + "crozzword";
            }
            else
            {
                fancyChoices = false;
                // openExternal expands the word url into a shell file-protocol handler command.
                helpCmd = "url";
                webCmd = "url";
                if ( !(new File( dataDir).exists()))
                {
                    dataDir = classPath + "crozzword";
                }
            }
        }
        else if (osName.startsWith("Mac OS") ||
                 (System.getProperty("mrj.version") != null))
        {
            // Registers this window through the MRJ utilities by reflection as About, Quit, Open
            // and Prefs handler. On classic Mac OS (exact name Mac OS) methodCount drops by one,
            // so the Prefs handler is left out; any failure is ignored and the program runs
            // without the hooks.
            String[] methodNames = { "registerAboutHandler",
                                     "registerQuitHandler",
                                     "registerOpenDocumentHandler",
                                     "registerPrefsHandler" };
            String[] classNames = { "com.apple.mrj.MRJAboutHandler",
                                    "com.apple.mrj.MRJQuitHandler",
                                    "com.apple.mrj.MRJOpenDocumentHandler",
                                    "com.apple.mrj.MRJPrefsHandler" };
            int methodCount = methodNames.length;
            if (osName.equals("Mac OS"))
            {
                macLevel = 9;
                helpCmd = "openURL";
                webCmd = "openURL";
                methodCount--;
            }
            else
            {
                macLevel = 10;
                helpCmd = "open";
                webCmd = "open";
            }
            try
            {
                Class utilsClass = Class.forName("com.apple.mrj.MRJApplicationUtils");
                Object utils = utilsClass.newInstance();
                Object[] handlerArgs = { this };
                Class[] argTypes = new Class[1];
                for (int m = 0; m < methodCount; m++)
                {
                    argTypes[0] = Class.forName(classNames[m]);
                    utilsClass.getDeclaredMethod(methodNames[m], argTypes).
                        invoke(utils, handlerArgs);
                }
            }
            catch (Exception e)
            {}
        }
        // WEB and HELP must be defined in PROPDEF; the platform command becomes their default only
        // when the resource default is empty and a command was chosen above.
        if (defaults.getProperty("WEB").length() == 0)
        {
            if (webCmd.length() > 0)
            {
                defaults.put("WEB", webCmd);
            }
        }
        if (defaults.getProperty("HELP").length() == 0)
        {
            if (helpCmd.length() > 0)
            {
                defaults.put("HELP", helpCmd);
            }
        }

        // Creates tmpDir and recentDir; exists is tested again after a failed mkdirs so a folder
        // that appeared meanwhile still counts. The first folder that cannot be made stops the
        // loop and is reported with its path.
        dataDir = WidgetUtils.ensureSuffix(dataDir, fileSeparator);
        tmpDir = dataDir + "tmp" + fileSeparator;
        recentDir = dataDir + "recent" + fileSeparator;
        String[] dirs = { tmpDir, recentDir };

        for (int d = 0; d < dirs.length; d++)
        {
            errorFile = dirs[d];
            File dirFile = new File(errorFile);
            if ( !(dirFile.exists()) && !(dirFile.mkdirs()) && !(dirFile.exists()))
            {
                errorKey = "*Dir_C";
                break;
            }
        }

        // Moves a favorites page left in etcDir into dataDir by renaming; a false rename result is
        // turned into an exception so both kinds of failure record the same error.
        String entityFile = "cat_fav.htm";
        if (etcDir != null)
        {
            File favFile = new File( etcDir, entityFile);
            if (favFile.exists())
            {
                try
                {
                    if (!favFile.renameTo(new File(dataDir, entityFile)))
                    {
                        throw new IOException(entityFile);
                    }
                }
                catch (Exception e)
                {
                    errorKey = "*Fav_C";
                    errorFile = entityFile;
                }
            }
        }
        // Moves a preferences file found in baseDir into dataDir. A later error overwrites an
        // earlier errorKey, so only the last problem found is shown.
        entityFile = "crozzword.properties";
        File favFile = new File( dataDir, entityFile);

        if (baseDir != null)
        {
            File oldPref = new File( baseDir, entityFile);
            if (oldPref.exists())
            {
                try
                {
                    if (!oldPref.renameTo(favFile))
                    {
                        throw new IOException(entityFile);
                    }
                }
                catch (Exception e)
                {
                    errorKey = "*Pref_C";
                    errorFile = entityFile;
                }
            }
        }
        FileInputStream prefStream = null;
        // Values read here override defaults, and getProperty falls back to defaults for missing
        // keys. A missing file is not an error; other read failures record *Pref_I.
        prefs = new Properties(defaults);
        long propTime = 0;

        try
        {
            propTime = favFile.lastModified();
            prefStream = new FileInputStream(favFile);
            prefs.load(prefStream);
        }
        catch (FileNotFoundException fnfe)
        {}
        catch (IOException ie)
        {
            errorKey = "*Pref_I";
            errorFile = entityFile;
        }
        finally
        {
            if (prefStream != null)
            {
                try
                {
                    prefStream.close();
                }
                catch (IOException ie)
                {}
            }
        }

        // Unregistered copies keep the first-run time under key 1.4 and lose one trial day per
        // full 86400000 milliseconds since then: a stamp 3 days and 5 hours old gives 14 minus 3,
        // that is 11 days.
        registered = RegistrationPanel.isValidCode(this, null, null);
        if ( !registered)
        {
            String trialStamp = prefs.getProperty("1.4");
            long now = new Date().getTime();

            if (trialStamp == null)
            {
                prefs.put("1.4", Long.toString(now));
                savePrefs();
            }
            else
            {
                trialDays -= ((now - Long.parseLong(trialStamp)) / 86400000);
            }
        }

        generalFont = new Font(
            getPref("GEN_FONT_NAME"), Font.PLAIN, getIntPref("GEN_FONT_SIZE") );

        MenuBar menuBar;
        menuBar = new MenuBar();

        Menu fileMenu = addMenu(menuBar, "File");
        openItem = addMenuItem(fileMenu, "Open", true, -1, KeyEvent.VK_O);
        nextItem = addMenuItem(fileMenu, "Next", false, -1, KeyEvent.VK_N);
        favoritesItem = addMenuItem(fileMenu, "Favorites", true, -1, KeyEvent.VK_F);
        // RECENT holds file names separated by ';', newest first.
        recentFiles = WidgetUtils.parseFields(getPref("RECENT"), ";", FileConstants.emptyBytes, -1);
        recentMenu = addSubMenu(fileMenu, "Recent", true, -1);
        recentMenu.addActionListener( this);

        // Walks the first eight names backwards and inserts each at the top so the menu keeps list
        // order; names whose files have left recentDir are removed, which is safe because removal
        // happens behind the walk.
        for (int r = Math.min(recentFiles.size(), 8) - 1; r >= 0; r--)
        {
            String recentName = WidgetUtils.stringAt(recentFiles, r);
            if ((new File(recentDir, recentName)).exists())
            {
                recentMenu.insert( recentName, 0);
            }
            else
            {
                recentFiles.removeElementAt(r);
            }
        }
        if (recentFiles.isEmpty())
        {
            recentMenu.setEnabled(false);
        }
        saveRecItem = addMenuItem(fileMenu, "SaveRec", false, -1, KeyEvent.VK_S);
        saveAsItem = addMenuItem(fileMenu, "SaveAs", false, -1, 0);
        exportItem = addMenuItem(fileMenu, "Export", false, -1, 0);
        // Only EPOC gets an Exit item; elsewhere closing the window or the system quit command
        // ends the program.
        if (epocPlatform)
        {
            exitItem = addMenuItem(fileMenu, "Exit", true, -1, KeyEvent.VK_Q);
        }

        Menu editMenu = addMenu(menuBar, "Edit");
        acrossItem = addCheckItem(editMenu, "Across", false, -1, true);
        pencilItem = addCheckItem(editMenu, "Pencil", true, -1, pencilMode);
        skipMenu = addSubMenu(editMenu, "Skip", true, -1);
        letterSkipItem = addCheckItem(skipMenu, "Letter", true, -1, skipLetters = getBooleanPref("SKIPL"));
        wordSkipItem = addCheckItem(skipMenu, "Word", true, -1, skipWords = getBooleanPref("SKIPW"));
        scrollItem = addCheckItem(skipMenu, "Scroll", true, -1, skipScroll = getBooleanPref("SKIPSC"));
        // The enabled flags invert on Windows CE: there the submenus are on and their items off,
        // so loadPuzzle can enable single items.
        clearMenu = addSubMenu(editMenu, "Clear", windowsCe, -1);
        clearLetterItem = addMenuItem(clearMenu, "Letter", !windowsCe, -1, 0);
        clearWordItem = addMenuItem(clearMenu, "Word", !windowsCe, -1, 0);
        clearAllItem = addMenuItem(clearMenu, "All", !windowsCe, -1, 0);
        checkMenu = addSubMenu(editMenu, "Check", windowsCe, -1);
        checkLetterItem = addMenuItem(checkMenu, "Letter", !windowsCe, -1, 0);
        checkWordItem = addMenuItem(checkMenu, "Word", !windowsCe, -1, 0);
        checkAllItem = addMenuItem(checkMenu, "All", !windowsCe, -1, 0);
        inputItem = addCheckItem(checkMenu, "Input", true, -1, inputMode);
        revealMenu = addSubMenu(editMenu, "Reveal", windowsCe, -1);
        revealLetterItem = addMenuItem(revealMenu, "Letter", !windowsCe, -1, 0);
        revealWordItem = addMenuItem(revealMenu, "Word", !windowsCe, -1, 0);
        revealAllItem = addMenuItem(revealMenu, "All", !windowsCe, -1, 0);
        prefsItem = addMenuItem(editMenu, "Prefs", true, -1, KeyEvent.VK_SEMICOLON);

        Menu viewMenu = addMenu(menuBar, "View");
        cluesItem = addMenuItem(viewMenu, "Clues", false, -1, 0);

        Menu favMenu = addMenu(menuBar, "Favorites");
        addFavItem = addMenuItem(favMenu, "AddHost", false, -1, 0);
        // Reset and Startup stay disabled until registration; showRegistration enables them.
        resetItem = addMenuItem(favMenu, "ResetA", registered, -1, 0);
        startupMenu = addSubMenu(favMenu, "Startup", registered, -1);
        startupMenu.add( localize("Cat"));
        startupMenu.add( localize("Host"));
        startupMenu.add( localize("Site"));
        startupMenu.addActionListener( this);

        // About is added before rebuildHelpMenu and Reg after it, because the help documents entry
        // is placed at index 1, right after About.
        helpMenu = addMenu(menuBar, "Help");
        aboutItem = addMenuItem(helpMenu, "About", true, -1, 0);
        rebuildHelpMenu();
        regItem = addMenuItem(helpMenu, "Reg", true, -1, 0);
        menuBar.setHelpMenu( helpMenu);
        frame.setMenuBar( menuBar);

        // Grid rows: the two clue choices take rows 0 and 1, an optional keyboard pad row 2, and
        // the board row 3, the only row given extra height.
        content.setLayout( new GridBagLayout());
        // Windows CE gets negative insets to pack the choices tighter; elsewhere the bottom gap is
        // 2 pixels with the fixed size and 1 without.
        Insets insets = new Insets(windowsCe ? -2 : 0, 0, windowsCe ? -3 : customSize ? 2 : 1, 0);
        byte gridY = 0;

        for (int c = 0; c <= 1; c++)
        {
            Choice choice;
            // Fancy choices use UnfocusableChoice with this window as listener; otherwise
            // WidgetUtils builds them. Both start with the bracketed header labels from the Across
            // or Down resource list.
            if (fancyChoices)
            {
                choice = clueChoices[c] = new UnfocusableChoice();
                if (generalFont != null)
                {
                    choice.setFont( generalFont);
                }
                choice.addItemListener( this);
                WidgetUtils.fillChoice(choice, getStringArray(directionNames[c], true), -1);
            }
            else
            {
                choice = clueChoices[c] = WidgetUtils.createChoice(this,
                    getStringArray(directionNames[c], true), -1, generalFont);
            }
            WidgetUtils.addToGridBag( content, choice, 0, gridY++, 1, 1, 1.0, 0.0, insets);
        }

        board = new CrozzBoard( this);
        WidgetUtils.addToGridBag( content, board, 0, gridY + 1, 1, 1, 1.0, 1.0, null);
        // The board handles its own key events, and disabling focus traversal keeps Tab and
        // similar keys reaching it.
        board.addKeyListener(board);
        board.setFocusTraversalKeysEnabled(false);

        // Only a resizable fixed-size window refreshes the board on resize.
        if (customSize)
        {
            frame.addComponentListener( new ComponentAdapter()
            {
                 public void componentResized(ComponentEvent event)
                 {
                     board.updateView( (byte) 5);
                 }
            });
        }
        else
        {
           frame.setResizable(false);
        }
        return new String[] { errorKey, errorFile };
    }


    /**
     * Shows all initial windows.
     *
     * @param  errorKey   The key to any error resource.
     * @param  errorFile  Any filename substituted in the error message.
     **/
    private void showStartup(String errorKey, String errorFile)
    {
        // A null size (EPOC) leaves sizing to the system; the shown window's size is then stored
        // in screenSize for later use.
        Dimension size = getWindowSize(true, true);
        if (size != null)
        {
            content.setSize( size);
        }
        content.setVisible(true);

        if (size == null)
        {
            screenSize = content.getSize();
            // On EPOC a window 256 pixels high on a screen 320 pixels high is recorded as 20
            // pixels taller.
            if (epocPlatform && (screenSize.height == 256) &&
                (frame.getToolkit().getScreenSize().height == 320) )
            {
                screenSize.height = 256 + 20;
            }
        }
        // The keyboard pad goes into the main window, except on Windows CE, which gets the
        // separate pad window.
        if (getBooleanPref("KBD"))
        {
            toggleEntryPanel(!windowsCe, true);
        }
        // The error dialog must exist before the startup error from initialize is shown.
        errorDialog = createDialog("Error", "", null, null, (byte) 0, false);
        showErrorIfAny(errorKey, errorFile);

        if (openDialog == null)
        {
            openDialog = new OpenPuzzleDialog( this);
        }

        // Registration is offered when five or fewer trial days remain, and the program quits only
        // if it is still unregistered with no days left. With 3 days left the panel appears but
        // the program keeps running; with 6 showRegistration is not called at all.
        if ( ((trialDays <= 5) && !showRegistration()) && (trialDays <= 0))
        {
            handleQuit();
        }
        // A command-line file wins over the STARTUP preference, which selects the open dialog, the
        // newest recent file, or a favorites path, with #Favorites when no path is stored.
        if (startupArg == null)
        {
            startupArg = getPref("STARTUP");
            if (startupArg.equals("Open"))
            {
                openDialog.setVisible(true);
            }
            else if (startupArg.equals("Recent") && (recentFiles.size() > 0))
            {
                openDialog.readPuzzle( recentDir, WidgetUtils.stringAt(recentFiles, 0));
            }
            else if (startupArg.equals("Favorite"))
            {
                startupArg = getPref("INITFAV");
                if (startupArg.length() == 0)
                {
                    startupArg = "#Favorites";
                }
                openDialog.selectPath( startupArg);
            }
        }
        else
        {
            openDialog.readPuzzle(startupArg, "");
        }
        startupArg = null;
    }


    /**
    * Shows or hides the keyboard pad.
    *
    * @param  inMainWindow  True to use the main window, false for a separate window.
    * @param  show          True to show the pad, false to hide it.
    **/
    public void toggleEntryPanel(boolean inMainWindow, boolean show)
    {
        // In the main window a fresh pad is built on each show and placed in grid row 2, between
        // the clue choices and the board; validate relays out after the add or remove.
        if (inMainWindow)
        {
            if (show)
            {
                entryPanel = new KeyboardCanvas( board, this, generalFont, true);
                Insets insets = new Insets(0, 0, customSize ? 2 : 1, 0);
                WidgetUtils.addToGridBagFill( content, entryPanel, 0, 2, 1, 1, 1.0, 0.0,
                                       insets, 2);
            }
            else
            {
                remove( entryPanel);
            }
            validate();
        }
        else
        {
            if (show)
            {
                // The separate window is built once, 25 pixels narrower than the main window size
                // and 26 high, and afterwards only shown or hidden; it forwards its key events to
                // the board.
                if (keyboardWindow == null)
                {
                    keyboardWindow = new Window( frame);
                    keyboardWindow.add( entryPanel = new KeyboardCanvas(
                        board, this, 13) );
                    keyboardWindow.addKeyListener( board);
                    keyboardWindow.setSize( getWindowSize(true, true).width - 25, 26);
                }
                keyboardWindow.setVisible(true);
            }
            else if (keyboardWindow != null)
            {
                keyboardWindow.setVisible(false);
            }
        }
    }


    /**
     * Gets the size for the main window.
     *
     * @return The stored window size or null.
     **/
    public Dimension getWindowSize(boolean checkTarget, boolean inDesktop)
    {
        // Both flags are ignored; the result is what initialize or showStartup stored, null on
        // EPOC until the window has been shown.
        return screenSize;
    }


    /**
     * Assigns the window icon once it is loaded.
     *
     * @param  source     The icon image.
     * @param  infoFlags  Image loading status.
     * @param  xPos       Unused.
     * @param  yPos       Unused.
     * @param  width      Unused.
     * @param  height     Unused.
     * @return true  If the image loading status is not yet clear.
     **/
    public boolean imageUpdate(Image source, int infoFlags, int xPos, int yPos,
                               int width, int height)
    {
        // Only the abort, error and complete bits count: abort or error alone stop without an
        // icon, complete alone sets the frame icon, and any other mix, including partial progress,
        // returns true to keep receiving updates.
        switch (infoFlags & (ABORT | ERROR | ALLBITS))
        {
            case ABORT:
            case ERROR:
            case ABORT | ERROR:
                return false;
            case ALLBITS:
                frame.setIconImage( iconImage = source);
                return false;
        }
        return true;
    }


    /**
     * Adds help document entries.
     **/
    private void rebuildHelpMenu()
    {
        // Index 1, right after About, is the help-document slot, and whatever sits there is
        // removed first. On the first call only About exists, so nothing is removed.
        if (1 < helpMenu.getItemCount())
        {
            helpMenu.remove( 1);
        }
        // With the internal viewer setting a Docs submenu with one item per help_suffixes entry is
        // built once and reinserted on later calls; otherwise a single Docs item is handled the
        // same way.
        if ( getPref("HELP").equals("crozzword"))
        {
            if (docsMenu == null)
            {
                docsMenu = addSubMenu(helpMenu, "Docs", true, 1);
                helpSuffixes = getList("help_suffixes", false);
                int size = helpSuffixes.size();
                for (int h = 0; h < size; h++)
                {
                    docsItems.addElement( addMenuItem(docsMenu,
                        "help_" + WidgetUtils.stringAt(helpSuffixes, h), true, -1, 0) );
                }
            }
            else
            {
                helpMenu.insert( docsMenu, 1);
            }
        }
        else
        {
            if (docsItem != null)
            {
                helpMenu.insert( docsItem, 1);
            }
            else
            {
                docsItem = addMenuItem(helpMenu, "Docs", true, 1, 0);
            }
        }
    }


    /**
     * Shows the registration panel.
     *
     * @return true If the program was registered.
     **/
    public boolean showRegistration()
    {
        RegistrationPanel panel = new RegistrationPanel(this, "Regn", registered, trialDays);
        panel.setVisible( true);

        // Result 0 opens the local registration page with the WEB program, or, with none set,
        // copies a web address built from the last update prefix; result 1 saves preferences and
        // unlocks the registered menu items and dialog buttons; any other result returns false.
        switch (panel.result)
        {
            case 0:
                StringBuffer buff = WidgetUtils.getBuffer();
                buff.append( (String) OpenPuzzleDialog.updatePrefixes.lastElement());
                buff.append("crozzword").append("/");
                buff.append("crozzword_reg.html");
                openExternal("Reg", "Browser", "WEB",
                             new File(helpDir, "crozzword_reg.html"), buff.toString());
                break;

            case 1:
                savePrefs();
                registered = true;
                resetItem.setEnabled(true);
                startupMenu.setEnabled(true);
                openDialog.saveAsButton.setEnabled(true);
                openDialog.regButton.setEnabled(false);
                return true;
        }
        return false;
    }


    /**
     * Adds a menu to a menu bar.
     *
     * @param  bar    The bar to get the menu.
     * @param  title  A translation key for the menu label.
     * @return The new menu.
     **/
    private Menu addMenu(MenuBar bar, String title)
    {
        Menu menu = new Menu( localize(title));
        bar.add( menu);
        return menu;
    }


    /**
     * Adds a submenu to a menu.
     *
     * @param  parent  The menu to get the submenu.
     * @param  title  A translation key for the menu label.
     * @param  enabled  True if the menu should be initially enabled.
     * @param  atIndex  Position index or -1 to append it.
     * @return The new menu.
     **/
    private Menu addSubMenu(Menu parent, String title, boolean enabled, int atIndex)
    {
        Menu menu = new Menu( localize(title));
        menu.setEnabled( enabled);
        // A negative index appends; otherwise the menu is inserted at that position, which
        // rebuildHelpMenu uses to put Docs at index 1.
        if (atIndex < 0)
        {
            parent.add( menu);
        }
        else
        {
            parent.insert(menu, atIndex);
        }
        return menu;
    }


    /**
     * Adds a simple menu item.
     *
     * @param  parent  The menu to get the item.
     * @param  title  A translation key for the menu label.
     * @param  enabled  True if the menu should be initially enabled.
     * @param  atIndex  Position index or -1 to append it.
     * @param  key  Optional key code for keyboard shortcut.
     * @return The new menu item.
     **/
    private MenuItem addMenuItem(Menu parent, String title, boolean enabled,
                                 int atIndex, int key)
    {
        MenuItem item = new MenuItem( localize(title));
        // A key of 0 means no shortcut; every item reports to this window's actionPerformed.
        if (key != 0)
        {
            item.setShortcut( new MenuShortcut(key));
        }
        item.setEnabled( enabled);
        item.addActionListener( this);
        if (atIndex < 0)
        {
            parent.add( item);
        }
        else
        {
            parent.insert(item, atIndex);
        }
        return item;
    }


    /**
     * Adds a checkbox item.
     *
     * @param  parent  The menu to get the item.
     * @param  title  A translation key for the menu label.
     * @param  enabled  True if the menu should be initially enabled.
     * @param  atIndex  Position index or -1 to append it.
     * @param  checked  True if the item is initially checked.
     * @return The new menu item.
     **/
    private CheckboxMenuItem addCheckItem(Menu parent, String title, boolean enabled,
                                          int atIndex, boolean checked)
    {
        CheckboxMenuItem item = new CheckboxMenuItem( localize(title), checked);
        item.setEnabled( enabled);
        // Checkbox items report through itemStateChanged, not actionPerformed.
        item.addItemListener( this);
        if (atIndex < 0)
        {
            parent.add( item);
        }
        else
        {
            parent.insert(item, atIndex);
        }
        return item;
    }


    /**
     * Refreshes the font of all components.
     **/
    private void refreshFonts()
    {
        // Needs errorDialog and openDialog, so it is reached only after startup; the keyboard pad
        // is optional.
        if (generalFont == null)
        {
            return;
        }
        clueChoices[0].setFont( generalFont);
        clueChoices[1].setFont( generalFont);
        errorDialog.applyFont( generalFont);
        openDialog.applyFont( generalFont);
        if (entryPanel != null)
        {
            entryPanel.applyFont( generalFont);
        }
    }


    /**
    * Handles an open files Apple event.
    *
    * @param  fileObject  The file to be loaded.
    **/
    public void handleOpenFile(File fileObject)
    {
        // Opens the file by its absolute path with an empty name, as showStartup does for a
        // command-line file.
        openDialog.readPuzzle(fileObject.getAbsolutePath(), "");
    }


    /**
    * Handles a quit Apple event.
    *
    * @exception  IllegalStateException  If the caller must not exit now.
    **/
    public void handleQuit()
    {
        // Pending preference changes are saved even when the quit is later cancelled.
        if (prefsDirty)
        {
            savePrefs();
        }
        int choice = 0;
        // The question appears only for a modified puzzle. Result 0, also used when nothing is
        // modified, exits without saving; 1 saves to the recent folder first; 2 cancels, and a
        // failed save falls through to the cancel path.
        if ((board != null) && board.modified)
        {
            choice = askChoice("QuitT", "Quit?", "QuitB", FileConstants.allEnabled);
        }
        switch (choice)
        {
            case 1:
                if (saveToRecent())
                {
                    break;
                }
                // fall through when saving failed
            case 2:
                // On Mac systems the exception tells the quit handler's caller not to exit, and
                // windowClosing catches it; elsewhere returning is enough.
                if (macLevel > 0)
                {
                    throw new IllegalStateException();
                }
                return;
        }
        // Clears the modified mark before the cleanup and exit.
        board.setModified(false);

        try
        {
            // Walks tmpDir first (d = 1), deleting every file, then recentDir (d = 0), deleting
            // only files not named in recentFiles. Any failure is ignored so the program still
            // exits.
            String[] dirs = { recentDir, tmpDir };
            for (int d = dirs.length - 1; d >= 0; d--)
            {
                String dirPath = dirs[d];
                File dir;
                String[] entries;

                if ( (dirPath != null) && (dir = new File(dirPath)).exists() &&
                     ((entries = dir.list()) != null) )
                {
                    for (int l = entries.length - 1; l >= 0; l--)
                    {
                        String file = entries[l];
                        if ((d > 0) || (recentFiles.indexOf(file) < 0))
                        {
                            (new File(dirPath, file)).delete();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {}
        System.exit(0);
    }


    /**
     * Stores booleans as the strings true and false, the only form getBooleanPref reads back as
     * true.
     */
    public boolean setBooleanPref(String key, boolean value)
    {
        return setPref(key, value ? "true" : "false");
    }

    /**
    * Updates a preference value.
    *
    * @param  key       The name of the property to be redefined, or null to
    *                   reset all preferences.
    * @param  newValue  The new value or empty for none.
    * @return True if the preferences changed.
    **/
    public boolean setPref(String key, String newValue)
    {
        String oldValue = (key == null) ? null : prefs.getProperty(key);
        // A null key resets everything: only the registration keys, USERID and RC when registered
        // or the trial stamp 1.4 otherwise, are carried into a fresh property set, which is saved
        // at once.
        if (key == null)
        {
            String[] keys = registered ?
                new String[] { "USERID", "RC" } : new String[] { "1.4" };
            int length = keys.length;
            String[] values = new String[length];
            for (int k = 0; k < length; k++)
            {
                values[k] = prefs.getProperty( keys[k]);
            }
            prefs = new Properties(defaults);
            for (int k = 0; k < length; k++)
            {
                String val;
                if ((val = values[k]) != null)
                {
                    prefs.put(keys[k], val);
                }
            }
            savePrefs();
        }
        else if ((oldValue != null) && newValue.equals(oldValue))
        {
            // An equal value leaves prefs and the dirty flag untouched; the compare uses
            // getProperty, so a value equal to its default is also a no-op and the key stays
            // unstored.
            return false;
        }
        else if (newValue.length() == 0)
        {
            // An empty value removes the stored entry so the default, if any, shows through again.
            prefs.remove( key);
        }
        else
        {
            prefs.put(key, newValue);
        }
        // Marks prefs for savePrefs, which handleQuit and handlePrefs call when this flag is set.
        prefsDirty = true;
        return true;
    }


    /**
    * Gets an application property value.
    *
    * @param  key  The name of the property to be queried.
    * @return The property value, which may also be empty.
    **/
    public String getPref(String key)
    {
        String value = prefs.getProperty( key);
        // A key absent from both prefs and defaults shows an error naming the key and yields empty
        // text, so callers still get a value they can test.
        if (value == null)
        {
            showErrorIfAny("*Prop", key);
            return "";
        }
        return value;
    }


    /**
    * Gets a property value as a numeric value.
    *
    * @param  key  The name of the property.
    * @return The numeric property value.
    **/
    public int getIntPref(String key)
    {
        // Empty or non-numeric values count as 0 through parseIntOrZero.
        return WidgetUtils.parseIntOrZero( getPref(key));
    }


    /**
    * Gets a system property value.
    *
    * @param  name         The name of the property.
    * @param  defaultValue A value to use if no such property exists.
    * @return The property value or the replacement.
    **/
    public String getSystemProperty(String name, String defaultValue)
    {
        String value = System.getProperty( name);
        if (value == null)
        {
            return defaultValue;
        }
        return value;
    }


    /**
     * Only the exact lowercase text true counts; anything else, including a missing key, reads as
     * false.
     */
    public boolean getBooleanPref(String key)
    {
        return getPref( key).equals("true");
    }

    public Color getColorPref(String key)
    {
        return parseColor(getPref(key));
    }

    /**
     * Empty text gives black; text starting with a digit is a decimal RGB value, so 16711680
     * (0xFF0000) gives red; otherwise the text must equal a name in colorNames, and unknown names
     * fall back to black.
     */
    public Color parseColor(String value)
    {
        if (value.length() == 0)
        {
            return Color.black;
        }
        if (Character.isDigit( value.charAt(0)))
        {
            return new Color( Integer.parseInt(value));
        }
        int colorIndex = colorNames.indexOf(value);
        if (colorIndex >= 0)
        {
            return colorValues[colorIndex];
        }
        return Color.black;
    }


    /**
     * Marks the word direction on the clue pulldown menus.
     **/
    public void markDirection(int direction)
    {
        // Checks Across for direction 0. Outside EPOC the active clue choice gets the WORD_COLOR
        // background and the other is reset so it inherits its parent's color.
        acrossItem.setState( direction == 0);
        if ( !epocPlatform)
        {
            clueChoices[direction].setBackground( getColorPref("WORD_COLOR"));
            clueChoices[1 - direction].setBackground( null);
        }
    }


    /**
    * Verifies that the puzzle is correctly solved.
    *
    * @param  reportErrors  True if a message is to be shown.
    * @return True if the puzzle has just become solved.
    **/
    public boolean checkSolved(boolean reportErrors)
    {
        // Once solved, later calls return false until loadPuzzle resets the flag, so callers see
        // true only on the transition.
        if (solved)
        {
            return false;
        }
        char chr;

        // With a solution every cell must equal it, blocks included since both hold '.'; without
        // one, any '-' or ' ' cell means the grid is unfinished.
        for (int p = grid.length - 1; p >= 0; p--)
        {
            chr = grid[p];
            if (hasSolution)
            {
                if (chr != solution[p])
                {
                    return false;
                }
            }
            else if ( (chr == '-') || (chr == ' '))
            {
                return false;
            }
        }
        solved = true;

        if (reportErrors)
        {
            // A real solve clears the modified mark, beeps and congratulates; a filled grid
            // without a solution only reports that it is full.
            if (hasSolution)
            {
                board.setModified(false);
                frame.getToolkit().beep();
                showError("Puz_Done", localize("Puz_Cong"));
            }
            else
            {
                showError("Puz_Fill", localize("Puz_Sol!"));
            }
        }
        return true;
    }


    /**
     * Handles user-invoked commands.
     *
     * @param  event  The identification of the clicked menu item.
     **/
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // mode selects the scope for Clear, Check and Reveal: 0 letter, 1 word, 2 all.
        int mode = 0;

        if (source == openItem)
        {
            openDialog.setVisible( true);
        }
        else if (source == nextItem)
        {
            openDialog.loadNext(1);
        }
        else if (source == saveAsItem)
        {
            if (grid != null)
            {
                // Saves with the suffix _save when the grid differs from the snapshot taken at
                // load, and without suffix otherwise.
                openDialog.saveAs( null, (WidgetUtils.sameChars(grid, gridCopy) ? "" : "_save"));
            }
        }
        else if (source == saveRecItem)
        {
            saveToRecent();
        }
        else if (source == recentMenu)
        {
            // Recent menu items carry the file name as their label, which is also their action
            // command.
            openDialog.readPuzzle(recentDir, event.getActionCommand());
        }
        else if (source == favoritesItem)
        {
            openDialog.showDialog();
        }
        else if (source == exportItem)
        {
            // Export acts as a click on the open dialog's save button.
            openDialog.actionPerformed(new ActionEvent(openDialog.saveAsButton, event.getID(), ""));
        }
        else if (source == exitItem)
        {
            handleQuit();
        }
        else if ((source == clearLetterItem) ||
                 ((source == clearWordItem) && (mode = 1) >= 0) ||
                 ((source == clearAllItem) && (mode = 2) >= 0))
        {
            // Each condition assigns mode inside a test that is always true for the matching
            // source, so Letter leaves 0, Word sets 1 and All sets 2 before the call.
            board.clearCells((byte) mode, grid, gridCopy);
        }
        else if ((source == checkLetterItem) ||
                 ((source == checkWordItem) && (mode = 1) >= 0) ||
                 ((source == checkAllItem) && (mode = 2) >= 0))
        {
            board.checkCells((byte) mode, grid, solution);
        }
        else if ((source == revealLetterItem) ||
                 ((source == revealWordItem) && (mode = 1) >= 0) ||
                 ((source == revealAllItem) && (mode = 2) >= 0))
        {
            board.revealCells((byte) mode, grid, solution);
        }
        else if (source == prefsItem)
        {
            handlePrefs();
        }
        else if (source == cluesItem)
        {
            showClues();
        }
        else if (source == addFavItem)
        {
            openDialog.addFavorite();
        }
        else if (source == startupMenu)
        {
            // Finds which of the three startup labels was clicked, stores the path built for it as
            // INITFAV, and sets STARTUP to Favorite so the next launch opens it.
            int favIndex = -1;
            String actionCommand = event.getActionCommand();

            for (int f = 0; f < 3; f++)
            {
                if (startupMenu.getItem(f).getLabel().equals( actionCommand))
                {
                    favIndex = f;
                    break;
                }
            }
            if (favIndex < 0)
            {
                return;
            }
            setPref("INITFAV", openDialog.buildFragment( favIndex));
            setPref("STARTUP", "Favorite");
        }
        else if (source == resetItem)
        {
            openDialog.resetCatalog();
        }
        else if (source == aboutItem)
        {
            handleAbout();
        }
        else if (source == docsItem)
        {
            openExternal("Docs", "Help", "HELP", new File(helpDir, "crozzword.html"), null);
        }
        else if (docsItems.contains( source))
        {
            // The item's position in docsItems picks the suffix at the same position in
            // helpSuffixes, which names the page file.
            int indexOf = docsItems.indexOf( source);
            String docName = "crozzword_" + WidgetUtils.stringAt(helpSuffixes, indexOf) + ".html";
            String title = "";
            InputStream stream = null;
            BufferedReader reader;
            StringBuffer buff = WidgetUtils.getBuffer();

            try
            {
                stream = new FileInputStream(new File(helpDir, docName));
                reader = new BufferedReader( new InputStreamReader(stream));
                int l, e, n;
                String line;

                // Converts the HTML lines to plain text
                while ((line = reader.readLine()) != null)
                {
                    // Text between tags is kept, text right before a </title tag becomes the
                    // title, and text equal to toc is dropped; list and definition tags add * or >
                    // markers and images an X. For <li>Open <b>file</b> the line becomes * Open
                    // file.
                    n = line.length();
                    for (l = 0; (e = line.indexOf('<', l)) >= 0; l++)
                    {
                        if (l < e)
                        {
                            String text = line.substring(l, e);
                            if (line.regionMatches(true, e, "</ti", 0, 4))
                            {
                                title = text;
                            }
                            else if ( !text.equals("toc"))
                            {
                                buff.append(text);
                            }
                        }
                        // Moves to the tag's closing '>', searched from two characters past '<';
                        // the loop's l++ then steps past it. With no '>' the rest of the line is
                        // dropped.
                        l = line.indexOf('>', e + 2);
                        if (line.regionMatches(true, e, "<li", 0, 3) ||
                            line.regionMatches(true, e, "<dd", 0, 3) )
                        {
                            buff.append("* ");
                        }
                        else if (line.regionMatches(true, e, "<dt", 0, 3))
                        {
                            buff.append("> ");
                        }
                        else if (line.regionMatches(true, e, "<img", 0, 4))
                        {
                            buff.append("X");
                        }
                        if (l < 0)
                        {
                            l = n;
                            break;
                        }
                    }
                    // Keeps any text after the last tag on the line.
                    if (l < n)
                    {
                        buff.append(line.substring(l));
                    }
                    buff.append('\n');
                }
            }
            catch (IOException ie)
            {
                // A read failure shows the localized error word and the page name in place of the
                // page.
                buff.append( localize("Error")).append(docName);
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ie)
                    {}
                }
            }
            showMessage("Docs", title, wrapText(buff).trim());
        }
        else if (source == regItem)
        {
            showRegistration();
        }
    }


    /**
     * Shows relevant clues. The word keywords are translated, but the matching
     * clue references may also use the untranslated words, so both are tried.
     * Each referenced clue is shown only once.
     **/
    private void showClues()
    {
        StringBuffer buff = new StringBuffer(250);
        String across = localize("Across");
        String down = localize("Down");
        String acrossLower = across.toLowerCase();
        String downLower = down.toLowerCase();
        // keyLen counts the direction keywords to try: four when the words are not translated,
        // eight when the English words are tried as well. Keywords alternate Across and Down, so
        // index k maps to direction k % 2.
        int keyLen = across.equals("Across") ? 4 : 8;
        String[] keywords = (keyLen == 4) ?
            new String[] { across, down, acrossLower, downLower, "#" } :
            new String[] { across, down, acrossLower, downLower, "Across", "Down",
                           "across", "down", "#" };
        Vector usedClues = new Vector(4);
        int count = 0;
        // The text starts with the guessed word and its length, then one line per direction with
        // the selected clue or None; * marks the board's current direction.
        String guess = board.getWordText(false);

        buff.append( localize("Guess"));
        buff.append('[').append( guess.length()).append(']').append(": ");
        buff.append( guess).append('\n');

        buff.append('\n');
        int dir;
        for (dir = 0; dir <= 1; dir++)
        {
            if (dir == board.direction)
            {
                buff.append('*');
            }
            int index = clueChoices[dir].getSelectedIndex();
            if (index == 0)
            {
                buff.append( directionLabels[dir]).append(": [");
                buff.append( localize("None")).append(']');
            }
            else
            {
                String item;
                buff.append( item = clueChoices[dir].getItem(index) );
                // The selected clue's label is recorded so the See search below does not list it
                // again.
                usedClues.addElement( WidgetUtils.substringTo(item, 0, '.', 1));
            }
            buff.append('\n');
        }
        boolean firstSee = true;
        char chr = 0;
        int valid = 0;
        String text = buff.toString();

        // Scans for direction keywords or '#'. Because text is rebuilt after each added clue,
        // references inside added clues are followed as well.
        while ((valid = WidgetUtils.indexOfAny(text, keywords, valid)) > 0)
        {
            String number;
            if (text.charAt(valid) != '#')
            {
                // Number written before the direction word
                int keyStart = valid++;
                int numStart, numEnd;
                // The number must end two characters before the keyword, with one separator
                // between. In see 12 Across, numEnd points at the 2 and the backward scan stops at
                // the blank, giving 12.
                for (numStart = numEnd = keyStart - 2; (numStart > 0) &&
                     Character.isDigit( text.charAt(numStart)); numStart--)
                {}
                if (numStart >= numEnd)
                {
                    continue;
                }
                number = text.substring(numStart + 1, numEnd + 1);
                for (int k = 0; k < keyLen; k++)
                {
                    if ( text.startsWith( keywords[k], keyStart))
                    {
                        dir = k % 2;
                        break;
                    }
                }
            }
            else
            {
                // Reference of the form #<number><A|D>
                valid++;
                // In #12A the number starts after '#', and the scan stops at the first non-digit,
                // which must be A or D to choose the direction; anything else is skipped.
                int numStart = valid;
                int len = text.length();
                valid++;
                int numEnd;
                for (numEnd = valid; (numEnd < len) &&
                     Character.isDigit( (chr = text.charAt(numEnd)) ); numEnd++)
                {}
                if (numStart >= numEnd)
                {
                    continue;
                }
                if (chr == 'A')
                {
                    dir = 0;
                }
                else if (chr == 'D')
                {
                    dir = 1;
                }
                else
                {
                    continue;
                }
                number = text.substring(numStart, numEnd);
            }
            // Finds the clue item starting with the direction label, the number and a period, adds
            // it once under a See heading, and records its label.
            String label = directionLabels[dir] + number + '.';
            if (usedClues.contains( label))
            {
                continue;
            }
            Choice clueChoice = clueChoices[dir];
            int choiceCount = clueChoice.getItemCount();
            for (int i = 0; i < choiceCount; i++)
            {
                String item = clueChoice.getItem(i);
                if (item.startsWith( label))
                {
                    if (firstSee)
                    {
                        buff.append('\n').append( localize("See")).append(':');
                        buff.append('\n');
                        firstSee = false;
                    }
                    buff.append( item).append('\n');
                    text = buff.toString();
                    usedClues.addElement( label);
                    break;
                }
            }
        }
        showMessage("Clues", null, wrapText(buff));
    }


    /**
     * Wraps text to the current main window width.
     *
     * @param  buff   The buffer to be transformed.
     * @return The buffer content as a string.
     **/
    private String wrapText(StringBuffer buff)
    {
        FontMetrics metric = frame.getFontMetrics( (generalFont == null) ?
            getFont() : generalFont);
        int lastBlank = -1;
        int length = buff.length(), lineWidth = 0;
        // Lines may use the window width less 20 pixels, measured with generalFont or the frame
        // font.
        int maxWidth = frame.getSize().width - 20;
        char chr;

        for (int p = 0; p < length; p++)
        {
            if ((chr = buff.charAt(p)) == '\n')
            {
                lineWidth = 0;
                lastBlank = -1;
                continue;
            }
            if (chr == ' ')
            {
                lastBlank = p;
            }
            // On overflow the last blank on the line becomes a newline and scanning resumes after
            // it; with no blank a newline is inserted before the current character, which the next
            // step counts as the first of the new line. With 10-pixel characters and 100 pixels
            // available, the tenth character forces the break.
            if ((lineWidth += metric.charWidth( chr)) >= maxWidth)
            {
                if (lastBlank > 0)
                {
                    p = lastBlank;
                    buff.setCharAt(lastBlank, '\n');
                    lastBlank = -1;
                }
                else
                {
                    buff.insert(p, '\n');
                    length++;
                }
                lineWidth = 0;
            }
        }
        return buff.toString();
    }


    /**
     * Shows the preference panel and adjusts preference value and dependent
     * puzzle-specific widgets if necessary.
     **/
    public void handlePrefs()
    {
        // updateView gets -1 when no preference changed.
        byte choice = -1;
        PrefsPanel panel = new PrefsPanel( this);
        String oldHelp = getPref("HELP");
        panel.setVisible( true);

        // The panel marks changes through setPref; only then are they saved and applied.
        if (prefsDirty)
        {
            choice = panel.pendingState;
            // Changed credentials clear the open dialog's stored cookies.
            if (panel.credentialsChanged)
            {
                openDialog.resetCookies(true);
            }
            savePrefs();

            // The Docs entry is rebuilt only when the help program setting changed, since that
            // setting chooses between the submenu and the single item.
            if ( !getPref("HELP").equals( oldHelp))
            {
                rebuildHelpMenu();
            }
            markDirection( board.direction);
            String fontName = getPref("GEN_FONT_NAME");
            int fontSize = getIntPref("GEN_FONT_SIZE");

            // A new font is built when the family or size differs from generalFont, then spread to
            // all widgets by refreshFonts.
            if ( ((generalFont != null) && !(fontName.equals( generalFont.getFamily())) ) ||
                 (fontSize != generalFont.getSize()) )
            {
                generalFont = new Font(fontName, Font.PLAIN, fontSize);
                refreshFonts();
            }
        }
        board.updateView( choice);
    }


    /**
    * Saves the preferences to disk.
    **/
    public void savePrefs()
    {
        FileOutputStream stream = null;
        String name = "crozzword.properties";
        String errKey = "";

        try
        {
            // Writes only values stored in prefs, not the defaults behind them, under a crozzword
            // header; prefsDirty clears only after a successful write. Failures show *Pref_C when
            // the file cannot be created and *Pref_O for other write errors.
            stream = new FileOutputStream(new File(dataDir, name));
            prefs.save(stream, "crozzword");
            prefsDirty = false;
        }
        catch (FileNotFoundException ex)
        {
            errKey = "*Pref_C";
        }
        catch (IOException ie)
        {
            errKey = "*Pref_O";
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ie)
                {}
            }
        }
        showErrorIfAny(errKey, name);
    }


    /**
     * Writes a section heading and optional index header.
     *
     * @param  stream   The output stream.
     * @param  heading  The heading of the section, or null to close the document.
     * @param  section  The index of the section type.
     * @param  first    True if no separator is needed.
     * @param  toHtml   True if formatting should be done for a web browser.
     **/
    private void writeHeader(OutputStream stream, String heading, int section,
                             boolean first, boolean toHtml)
    throws IOException
    {
        // The first call in HTML starts the page and a bar of links to every About heading; a null
        // heading closes the last list and the page; later headings close the previous list, which
        // in text mode is just a blank line.
        if (first)
        {
            if (toHtml)
            {
                writeString(stream, "<html><head><title>About</title></head><body>", 10);
                writeString(stream, "<table border=\"0\""+
                            "cellpadding=\"0\""+
                            "cellspacing=\"0\""+
                            "width=\"100%\">", 10);
                writeString(stream, "<tr bgcolor=\"#E5E5E5\">" +
                            "<td>" +
                            "<font color=\"#004faf\">", 10);

                for (int h = 0; h < aboutHeadings.length; h++)
                {
                    writeString(stream,
                                htmlLink("href", "#head" + h, aboutHeadings[h], true), 10);
                }
                writeString(stream, "</font>" +
                            "</td>" +
                            "</tr>" +
                            "</table>", 10);
            }
        }
        else if (heading == null)
        {
            if (toHtml)
            {
                writeString(stream, "</dl></body></html>", 10);
            }
            return;
        }
        else
        {
            writeString(stream, toHtml ? "</dl>" : "", 10);
        }
        if (toHtml)
        {
            writeString(stream, "<h2>", -1);
        }
        // Headings carry a name anchor headN that the #headN links in the first bar point to; in
        // text mode the heading alone is written, followed by a newline.
        writeString(stream, htmlLink("name", "head" + section, heading, toHtml), -1);
        writeString(stream, toHtml ? "</h2><dl>" : "", 10);
    }


    /**
     * Writes the field name and value of a record.
     *
     * @param  stream  The output stream.
     * @param  title   The description of the field.
     * @param  value   The contents of the field.
     * @param  toHtml  True if formatting should be done for a web browser.
     **/
    public void writeField(OutputStream stream, String title, String value,
                           boolean toHtml)
    throws IOException
    {
        // In HTML a titled field becomes a dt term and a dd value; in text it is Title: value on
        // one line. An empty title writes only the value.
        if (title.length() > 0)
        {
            if (toHtml)
            {
                writeString(stream, "<dt>", -1);
            }
            title = localize(title);
            if (toHtml)
            {
                writeString(stream, title, 10);
            }
            else
            {
                writeString(stream, title + ": ", -1);
            }
        }
        if (toHtml)
        {
            writeString(stream, "<dd>", -1);
        }
        writeString(stream, value, 10);
    }


    /**
     * Encloses a value in an HTML anchor.
     *
     * @param  key    The anchor attribute.
     * @param  url    The attribute value.
     * @param  value  The string to enclose.
     * @param  toHtml  True if formatting should be done for a web browser.
     **/
    public String htmlLink(String key, String url, String value, boolean toHtml)
    {
        if ( !toHtml)
        {
            return value;
        }
        // The About bar uses key href with #headN, and headings use key name with headN.
        return "<a " + key + "=\"" + url + "\">" + value + "</a>";
    }


    /**
     * Encodes plain text for inclusion in an HTML page.
     *
     * @param  value   The plain text.
     * @param  toHtml  True if formatting should be done for a web browser.
     * @return The text with HTML special characters replaced by entities.
     **/
    private static String encodeText(String value, boolean toHtml)
    {
        // Null or non-HTML text passes unchanged; otherwise the five markup characters become
        // entities, so A & B <x> becomes A &amp; B &lt;x&gt;.
        if ( !toHtml || (value == null))
        {
            return value;
        }
        StringBuffer out = new StringBuffer(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            char chr = value.charAt(i);
            switch (chr)
            {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&#39;");  break;
                default:   out.append(chr);      break;
            }
        }
        return out.toString();
    }


    /**
     * Writes one section of the About information.
     **/
    public void writeSection(OutputStream stream, int index, boolean first,
                             boolean toHtml)
    throws IOException
    {
        writeHeader(stream, aboutHeadings[index], index, first, toHtml);

        // Section 0 describes the program, 1 the loaded puzzle (nothing when no puzzle is loaded),
        // and 2 the state written by the open dialog.
        switch (index)
        {
            case 0:     // Program
                writeField(stream, "Title", "CrozzWord 1.4", toHtml);
                writeField( stream, "RelDate",
                            FileConstants.defaultDateFormat.format(WidgetUtils.parseDate("08-Nov-2003", FileConstants.dateFormat)),
                            toHtml);
                writeField(stream, "Regn",
                    localize( registered ? "Regd" : "Regd!"), toHtml);
                writeField(stream, "URL",
                    htmlLink("href", "http://www.crozzword.example/crozzword.htm",
                             "http://www.crozzword.example/crozzword.htm",
                             toHtml ), toHtml);
                writeField(stream, "Author",
                    htmlLink("href", "mailto:author@crozzword.example",
                             "A. Author: author@crozzword.example",
                             toHtml ), toHtml);
                writeField(stream, "Copy@",
                    WidgetUtils.replaceAll(localize("Rights"), "&copy;", "\u00A9"),
                    toHtml );
                writeField( stream, "System", getSystemProperty("os.name", "") + ": "
                            + getSystemProperty("os.version", "") + ": "
                            + getSystemProperty("user.language", "en"), toHtml);
                writeField( stream, "Java", getSystemProperty("java.vendor", "")
                            + ": " + getSystemProperty("java.version", ""), toHtml);
                break;

            case 1:     // Puzzle
                if (grid == null)
                {
                    break;
                }
                // Puzzle texts come from the file, so they are entity-encoded for HTML, while
                // program fields build their own links and are written as they are.
                writeField(stream, "Title", encodeText(puzzleTitle, toHtml), toHtml);
                writeField(stream, "Author", encodeText(puzzleAuthor, toHtml), toHtml);
                writeField(stream, "Copy@",
                    encodeText(WidgetUtils.replaceAll(puzzleCopyright, "&copy;", "\u00A9"), toHtml),
                    toHtml );
                if (puzzleComment.length() > 0)
                {
                    writeField(stream, "Comment", encodeText(puzzleComment, toHtml), toHtml);
                }
                writeField(stream, "Soln",
                    localize( hasSolution ? "Avail": "Avail!"), toHtml);
                writeField(stream, "Size", WidgetUtils.formatDimension( gridWidth, gridHeight), toHtml);
                // Each clueIndexes list starts with a placeholder for the header item, so its size
                // minus one is the clue count.
                writeField(stream, "Clues",
                    WidgetUtils.formatDimension( clueIndexes[0].size() - 1,
                                          clueIndexes[1].size() - 1), toHtml);
                writeField(stream, "Screen",
                    WidgetUtils.formatDimension( board.visibleCols, board.visibleRows), toHtml);
                break;

            case 2:     // State
                openDialog.writeState( stream, toHtml);
                break;
        }
    }


    /**
     * Opens a browser window with a file URL or shows a textual explanation of
     * the current state.
     **/
    public void handleAbout()
    {
        File file = null;
        String errKey = "";
        String about = null;

        if (aboutHeadings == null)
        {
            aboutHeadings = getStringArray("AboutH", false);
        }
        OutputStream stream = null;
        boolean first = true;
        // HTML goes to tmpDir/about.html for the external help program; with the internal viewer
        // setting the text is collected in memory and shown in a message dialog.
        boolean toHtml = ! getPref("HELP").equals("crozzword");

        try
        {
            if (toHtml)
            {
                stream = new DataOutputStream(
                    new FileOutputStream(file = new File(tmpDir, "about.html")) );
            }
            else
            {
                stream = new ByteArrayOutputStream(1000);
            }

            // Unregistered copies put the program section first, registered ones last; first is
            // false before the closing call because sections 1 and 2 are always written.
            if ( !registered)
            {
                writeSection(stream, 0, first, toHtml);
                first = false;
            }
            writeSection(stream, 1, first, toHtml);
            first = false;
            writeSection(stream, 2, first, toHtml);
            if (registered)
            {
                writeSection(stream, 0, first, toHtml);
            }
            writeHeader(stream, null, -1, first, toHtml);

            if ( !toHtml)
            {
                StringBuffer buff = WidgetUtils.getBuffer();
                // The bytes are turned back into text with the platform charset, matching getBytes
                // in writeString.
                buff.append( stream.toString());
                about = wrapText(buff);
            }
        }
        catch (FileNotFoundException ex)
        {
            errKey = "*About_C";
        }
        catch (IOException ie)
        {
            errKey = "*About_O";
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ie)
                {}
                stream = null;
            }
        }
        if ( !showErrorIfAny(errKey, "about.html") )
        {
            // On Windows CE a fixed help page opens instead of the generated file.
            if (toHtml)
            {
                openExternal( "About", "Help", "HELP",
                              windowsCe ? new File(helpDir, "crozzword_aboutapp.html") :
                                  file, null);
            }
            else
            {
                showMessage("About", null, about);
            }
        }
    }


    /**
     * Opens a file with the program configured in a preference, or copies
     * its location to the clipboard if no program is configured.
     *
     * @param  errKey   Text shown at the start of any error message.
     * @param  catName  Resource key of the preference name.
     * @param  catKey   Preference key of the program.
     * @param  file     The file to open.
     * @param  cmd      Text for the clipboard or null for the file URL.
     **/
    private void openExternal(String errKey, String catName, String catKey, File file, String cmd)
    {
        String errExpl = "";
        String path = file.getAbsolutePath();
        String command = getPref(catKey);

        if ((command.length() == 0) || command.equals("crozzword"))
        {
            String text = (cmd == null) ? command + "file://" + path : cmd;
            StringSelection stringSelection = new StringSelection( text );
            frame.getToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
            errExpl = errKey;
            errExpl += '\n' + localize("*App!");
        }
        else
        {
            if (windowsCe)
            {
                // Windows CE supports only IELaunch, a native library called through JNIClient;
                // any other program name is reported as an error.
                if (command.equals("IELaunch"))
                {
                    try
                    {
                        (new File("\\logs")).mkdir();
                        System.loadLibrary( command);
                        (new JNIClient()).launchBrowser(path);
                    }
                    catch (Exception e)
                    {
                        errExpl = errKey;
                    }
                }
                else
                {
                    errExpl = errKey;
                }
            }
            else
            {
                // Classic Mac OS with openURL calls MRJFileUtils.openURL by reflection.
                if ((macLevel == 9) && command.equals("openURL"))
                {
                    try
                    {
                        Class mrjFileUtils = Class.forName("com.apple.mrj.MRJFileUtils");
                        Object[] urlArgs = new Object[] { path };
                        mrjFileUtils.getDeclaredMethod("openURL",
                                                       new Class[] { path.getClass() }).
                            invoke(mrjFileUtils.newInstance(), urlArgs);
                    }
                    catch (Exception e)
                    {
                        errExpl = errKey;
                    }
                }
                else
                {
                    // url becomes the shell file-protocol handler; on EPOC the name is wrapped
                    // into an AppRun call of that application with {0} for the file.
                    if (command.equals("url"))
                    {
                        command = "rundll32 url.dll,FileProtocolHandler";
                    }
                    else if (epocPlatform)
                    {
                        command = "z:\\System\\Programs\\AppRun.exe z:\\System\\Apps\\" + command + '\\' +
                                  command + ".app {0}";
                    }
                    // Without a {0} placeholder the path is appended, quoted when the separator is
                    // a backslash; open becomes open {0} and then open /tmp/about.html.
                    // MessageFormat treats apostrophes in the command as quoting.
                    if (command.indexOf('{') < 0)
                    {
                        command += fileSeparator.equals("\\") ? " \"{0}\"" : " {0}";
                    }
                    command = MessageFormat.format(command, new String[] { path });
                    try
                    {
                        Runtime.getRuntime().exec(command);
                    }
                    catch (IOException ie)
                    {
                        errExpl = errKey;
                    }
                }
            }
        }
        // The error names the failed action, the localized preference category and the command
        // that was tried.
        if (errExpl.length() > 0)
        {
            showMessage("Error", null, errExpl + '\n' + localize(catName) +
                        " Preference" + '\n' + command);
        }
    }


    /**
     * Handles clue list and check menu item selections.
     *
     * @param  itemEvent  The selection event.
     **/
    public void itemStateChanged(ItemEvent itemEvent)
    {
        Object source = itemEvent.getSource();
        int index = -1, dir = -1;

        // Toggling Across keeps the selected cell and sets direction 0 when checked, 1 when not.
        if (source == acrossItem)
        {
            index = board.selIndex;
            dir = acrossItem.getState() ? 0 : 1;
        }
        else if (source == letterSkipItem)
        {
            // The skip settings update the field and the stored preference together.
            setBooleanPref("SKIPL", skipLetters = letterSkipItem.getState());
        }
        else if (source == wordSkipItem)
        {
            setBooleanPref("SKIPW", skipWords = wordSkipItem.getState());
        }
        else if (source == scrollItem)
        {
            setBooleanPref("SKIPSC", skipScroll = scrollItem.getState());
        }
        else if (source == pencilItem)
        {
            pencilMode = pencilItem.getState();
        }
        else if (source == inputItem)
        {
            inputMode = inputItem.getState();
        }
        else for (dir = 0; dir <= 1; dir++)
        {
            Choice choice;
            if (source == (choice = clueChoices[dir]))
            {
                int choiceIndex = choice.getSelectedIndex();
                // Choosing the header item snaps the list back to the clue of the selected cell
                // and returns focus to the window.
                if (choiceIndex == 0)
                {
                    selectChoice(dir, board.selIndex);
                    requestFocus();
                    return;
                }
                // Any other item maps through clueIndexes to its word's first cell, where the
                // board selection moves.
                index = WidgetUtils.intAt(clueIndexes[dir], choiceIndex);
                break;
            }
        }
        // index stays -1 for skip, pencil and input changes and for unknown sources, so the board
        // is left alone.
        if (index >= 0)
        {
            board.setDirection(dir);
            board.selectAt(index, (byte) 3);
        }
    }


    /**
     * Selects the clue of a cell in a clue list.
     *
     * @param  direction   The direction to be shown.
     * @param  gridIndex  An index to a grid cell in that direction.
     **/
    public final void selectChoice(int direction, int gridIndex)
    {
        // cellDirections holds the item index of the word through the cell, 0 for none, so cells
        // outside a word select the header.
        clueChoices[direction].select( cellDirections[direction][gridIndex]);
    }


    /**
     * Enables or disables the Next menu item.
     **/
    public void setNextEnabled(boolean enable)
    {
        nextItem.setEnabled(enable);
    }


    /**
     * Adds a clue to a list and maintains the status display.
     *
     * @param listObject   Vector or array to be updated.
     * @param index       Index to the entry if &gt;= 0 or -1 for insertion at the end.
     * @param entry       Text to be added.
     * @param count       Current number of clues.
     * @return  The supplied count incremented by one.
     **/
    private int addEntry(Object listObject, int index, String entry, int count)
    {
        // Vectors get an insert at index, or an append for -1; arrays get a store at index, which
        // must be in range.
        if (listObject instanceof Vector)
        {
            Vector list = (Vector) listObject;
            list.insertElementAt(entry, index < 0 ? list.size() : index);
        }
        else
        {
            ((String[]) listObject)[index] = entry;
        }
        // The status shows 0 at the first clue and then every tenth count: 10, 20 and so on.
        if (count == 0)
        {
            openDialog.showStatus( "Clues", "0");
        }
        if ((++count % 10) == 0)
        {
            openDialog.showStatusCount(null, count);
        }
        return count;
    }


    /**
     * Reads the puzzle description from the supplied stream and prepares the user area.
     *
     * @param  stream      Source of file or network content.
     * @param  filePath    Location of the puzzle, checked for being a URL.
     * @param  shortName   Short name of the puzzle.
     * @param  openName    Name whose extension selects the file format.
     * @return  Empty string if the puzzle was read, else an error key.
     * @exception  IOException  If reading the content stream fails.
     **/
    public String loadPuzzle(DataInputStream stream, String filePath,
                             String shortName, String openName)
    throws IOException
    {
        // Clears the board first so a failed load leaves no stale puzzle in view.
        board.setPuzzle(0, 0, null, false);
        frame.setTitle("CrozzWord 1.4");

        // clueIndex is the running clue count returned by addEntry in most formats and sets the
        // size of clueTexts when the file supplies no text list.
        int clueIndex = 0, gridSize = 0, width = 0, height = 0,
            position = 0, cellTotal = 0, openLength = openName.length();
        String[][] clueLists = null;
        String title = "", author = "", rights = "", note = "", savedGrid = null;
        String solutionText = "";
        String[] clueTextList = null;
        boolean solvable;
        String text;
        StringBuffer buff = new StringBuffer(400);

        String[] cwExts = { ".cw3", ".cwk" };

        // Binary format with the magic text at bytes 2 to 12, width and height at 44 and 45, a
        // little-endian clue count at 46 and 47 (0x4C then 0x00 gives 76), and flags at 50 whose
        // bits 2 and 4 mark a missing solution. writePuzzle produces this layout.
        if (WidgetUtils.endsWithIgnoreCase(openName, ".puz", openLength))
        {
            byte[] storage;
            stream.readFully( storage = new byte[14]);
            if ( !(new String(storage, 2, 11)).equals(magicHeader))
            {
                return "*Puz!";
            }
            skipBytesFully( stream, 30);
            width = stream.readUnsignedByte();
            height = stream.readUnsignedByte();
            cellTotal = width * height;
            int numClues = stream.readUnsignedByte() + (stream.readUnsignedByte() << 8);
            if ((cellTotal <= 0) || (numClues <= 0))
            {
                return "*Puz_E";
            }
            stream.readFully( storage, 0, 4);
            solvable = (storage[2] & 6) == 0;
            stream.readFully( storage = new byte[cellTotal]);
            // Solution and saved user grid follow, one byte per cell; ':' cells are treated like
            // '.' blocks.
            solutionText = (new String( storage)).replace(':', '.');
            stream.readFully( storage);
            savedGrid = (new String( storage)).replace(':', '.');
            title = readString(stream, buff, -1, (byte) 0);
            author = readString(stream, buff, -1, (byte) 0);
            rights = readString(stream, buff, -1, (byte) 0);
            // Clues are read straight into the numbering-order list, so numbering later takes them
            // in file order.
            clueTextList = new String[numClues];

            while (clueIndex < numClues)
            {
                clueIndex = addEntry( clueTextList, clueIndex,
                                      readString(stream, buff, -1, (byte) 0),
                                      clueIndex);
            }
            // The note is read only when more than one byte remains.
            note = (stream.available() > 1) ? readString(stream, buff, -1, (byte) 0) : "";
        }
        else if (WidgetUtils.endsWithIgnoreCase(openName, ".ccj", openLength))
        {
            // Each set bit among the seven low bits of the first byte announces a length-prefixed
            // block to skip; bit 0x20 of the second byte announces picture blocks after the cell
            // data.
            byte cflags = stream.readByte();
            boolean cluePictures = (stream.readByte() & 0x20) != 0;
            if (cflags != 0)
            {
                for (int b = 0; b < 7; b++)
                {
                    if ((cflags & (1 << b)) != 0)
                    {
                        skipBytesFully( stream, stream.readUnsignedByte());
                    }
                }
            }
            skipBytesFully( stream, stream.readUnsignedShort() + 1);
            // Width and height are signed bytes and must be positive.
            width = stream.readByte();
            height = stream.readByte();
            if ((width <= 0) || (height <= 0))
            {
                return "*Puz!";
            }
            byte clueFlags = (byte) (stream.readByte() & 3);
            stream.readByte();
            skipBytesFully( stream, ((stream.readByte() & 3) != 0 ?
                                     stream.readUnsignedByte() : 0) + 20);
            byte[] storage;

            stream.readFully( storage = new byte[cellTotal = width * height] );
            if (clueFlags == 0)
            {
                skipBytesFully( stream, stream.readInt());
            }
            byte[] clueOffsets = new byte[cellTotal];
            stream.readFully( clueOffsets);
            solvable = stream.readBoolean();

            // Cells holding ' ' or '#' are blocks; every other cell consumes one solution byte
            // when solvable, or becomes '-' otherwise.
            for (int i = 0; i < cellTotal; i++)
            {
                char chr = (char) storage[i];

                if ((chr != ' ') && (chr != '#'))
                {
                    storage[i] = solvable ? stream.readByte() : (byte) '-';
                }
                else
                {
                    storage[i] = (byte) '.';
                }
            }
            solutionText = new String(storage);
            // A solution containing AAAA is treated as unsolvable.
            if (solvable && (solutionText.indexOf("AAAA") >= 0))
            {
                solvable = false;
            }
            int skipCount = 0;
            // Flag bits 8 and 0x10 of each cell each add 4 bytes of extra data to skip.
            for (int i = 0; i < cellTotal; i++)
            {
                byte clueFlag = clueOffsets[i];

                if ((clueFlag & 8) != 0)
                {
                    skipCount += 4;
                }
                if ((clueFlag & 0x10) != 0)
                {
                    skipCount += 4;
                }
            }
            skipBytesFully(stream, skipCount);

            if (cluePictures)
            {
                for (int i = width + height; i > 0; i--)
                {
                    skipBytesFully( stream, stream.readUnsignedByte());
                }
            }
            // A marker byte of 2 must follow before the clue lists.
            if (stream.readByte() != 2)
            {
                return "*Puz!";
            }
            skipBytesFully(stream, 15);
            clueLists = new String[2][];

            // Per direction: a length-prefixed name, a 4-byte count, then entries whose number
            // string (rejected when it contains '/') precedes a clue with a 2-byte length. Entries
            // flagged 0x80 first carry bytes each preceded by true, ended by false.
            for (int d = 0; d <= 1; d++)
            {
                readString( stream, buff, stream.readUnsignedByte(), (byte) 0);
                int count = stream.readInt();
                String[] list;
                clueLists[d] = list = new String[count];

                for (int n = 0; n < count; n++)
                {
                    byte entryFlags = stream.readByte();
                    stream.readByte();

                    if ((entryFlags & 0x80) != 0)
                    {
                        while (stream.readBoolean())
                        {
                            stream.readByte();
                        }
                    }
                    if (readString( stream, buff, stream.readUnsignedByte(), (byte) 0)
                        .indexOf('/') >= 0)
                    {
                        return "*Puz!";
                    }
                    clueIndex = addEntry( list, n, readString(
                        stream, buff, stream.readUnsignedShort(), (byte) 0), clueIndex );
                }
            }
            // No text list here, so numbering pulls clues from clueLists by direction.
            clueTextList = null;
        }
        else if (WidgetUtils.endsWithIgnoreCase(openName, ".cwe", openLength))
        {
            byte chr;

            width = stream.readByte();
            height = stream.readByte();
            skipBytesFully(stream, 6);

            // A true flag at this position rejects the file.
            if (stream.readBoolean())
            {
                return "*Puz!";
            }
            stream.readByte();

            // Wide files use two bytes per cell, of which only the first is read; byte values up
            // to 2 mark blocks.
            boolean wide = stream.readBoolean();
            skipBytesFully(stream, wide ? 53 : 5);
            solvable = true;
            int charSize = wide ? 2 : 1;
            cellTotal = width * height;
            byte[] bytes = new byte[cellTotal * charSize];
            stream.readFully( bytes);

            for (int i = 0; i < bytes.length; i += charSize)
            {
                chr = bytes[i];
                if (wide)
                {
                    buff.append((chr <= 2) ? '.' : (char) chr);
                }
                else if (chr <= 2)
                {
                    bytes[i] = (byte) '.';
                }
            }
            // solutionText must be taken before the readString calls below, which reset buff.
            solutionText = wide ? buff.toString() : new String(bytes);
            skipBytesFully(stream, cellTotal);
            title = readString(stream, buff, -1, (byte) 10);
            author = readString(stream, buff, -1, (byte) 10);
            rights = readString(stream, buff, -1, (byte) 10);
            readString(stream, buff, -1, (byte) 10);
            note = readString(stream, buff, -1, (byte) 10);
            clueLists = new String[2][];
            readString(stream, buff, -1, (byte) 10);
            Vector v = new Vector(50);

            for (int d = 0; d <= 1; d++)
            {
                // A direction's clue lines end at an empty line or one starting with a letter;
                // that line is consumed and dropped. Clue text starts at the fifth character.
                while (true)
                {
                    text = readString(stream, buff, -1, (byte) 10);
                    if ((text.length() == 0) || Character.isLetter( text.charAt(0)))
                    {
                        break;
                    }
                    clueIndex = addEntry(v, -1, text.substring(4), clueIndex);
                }
                clueLists[d] = WidgetUtils.toStringArray(v);
                v.setSize(0);
            }
            bytes = null;
        }
        else if (WidgetUtils.endsWithAny( openName, cwExts, openLength))
        {
            // Fixed-layout records; offset tracks the byte position so the fixed skips line up.
            // cw3 files pad the id to 6 bytes and the title to 20 and add a subtitle; cwk files
            // skip 3 bytes and shift later fields by idLen minus 3.
            boolean isCw3 = WidgetUtils.endsWithIgnoreCase(openName, ".cw3", openLength);
            int extra = 0;
            int recordLen = isCw3 ? 150 : 100;
            solvable = true;
            byte[] buf = new byte[50];

            if (isCw3)
            {
                extra = 20;
            }
            else
            {
                position = 3;
                skipBytesFully( stream, 3);
            }
            int idLen;
            stream.readFully(buf, 0, idLen = stream.readUnsignedByte());
            int offset = position + (idLen + 1);

            if (isCw3)
            {
                skipBytesFully(stream, 6 - offset);
                offset = 6;
            }
            else
            {
                extra = idLen - 3;
            }
            int titleLen;
            title = readString(stream, buff, titleLen = stream.readUnsignedByte(), (byte) 0);
            offset += (titleLen + 1);
            if (isCw3)
            {
                int fill;
                skipBytesFully(stream, fill = 20 - titleLen);
                offset += fill;
                int subLen;
                title += ": " + readString(stream, buff,
                                           subLen = stream.readUnsignedByte(), (byte) 0);
                offset += (subLen + 1);
            }
            // For cwk, 3 skipped bytes plus an id of 5 give offset 9, a 10-byte title gives 20, so
            // 25 bytes are skipped and the width sits at 45, that is 43 plus extra 2.
            skipBytesFully(stream, 43 + extra - offset);
            width = stream.readUnsignedByte();
            stream.readByte();
            height = stream.readUnsignedByte();
            stream.readByte();
            offset = 43 + extra;
            cellTotal = width * height;
            buff.setLength(0);

            // Each grid row occupies 50 bytes
            for (int y = 0; y < height; y++)
            {
                // Each grid row takes 50 bytes of which the first width count; letters are kept
                // and anything else is a block. The rest of the 50-row area is skipped after the
                // loop.
                stream.readFully(buf, 0, 50);
                for (int x = 0; x < width; x++)
                {
                    char c = (char) buf[x];
                    buff.append(Character.isLetter(c) ? c : '.');
                }
                offset += 50;
            }
            solutionText = buff.toString();
            offset += skipBytesFully(stream, (50 - height) * 50);
            clueLists = new String[2][];
            // Two bytes, then the across count, a pad byte and the down count, then 6201 bytes
            // skipped before the clues.
            stream.readUnsignedByte();
            stream.readByte();
            clueLists[0] = new String[stream.readUnsignedByte()];
            stream.readByte();
            clueLists[1] = new String[stream.readUnsignedByte()];
            offset += 6 + skipBytesFully(stream, 6201);

            for (int d = 0; d <= 1; d++)
            {
                String[] list = clueLists[d];

                for (int n = 0; n < list.length; n++)
                {
                    int entryLen;
                    // Each clue sits in a fixed record of 150 (cw3) or 100 (cwk) bytes: a length
                    // byte, the text, then padding that is skipped.
                    clueIndex = addEntry(list, n, readString(stream, buff,
                        entryLen = stream.readUnsignedByte(), (byte) 0).trim(), clueIndex);
                    skipBytesFully(stream, recordLen - entryLen);
                }
            }
            clueTextList = null;
        }
        else
        {
            // Text formats share these key tables, the clue vectors and buff, which collects grid
            // rows; cells is used instead when a format places words by position. replaceChar
            // names the format's block character, mapped to '.' at the end.
            String[] objectKeys       = { "author", "layout", "solution", "across",
                                          "down",   "end" };
            String[] paramKeysWiz  = { "TITLE", "HSIZE", "VSIZE",
                                       "SOLUTION", "H", "V" };
            String[] paramKeysTvg  = { "puzdt", "cols", "rows",
                                       "line", "across", "down" };
            String[] paramKeysGrd  = { "gridwidth", "gridheight", "across",
                                       "down", "solutions", "clue" };
            String[] paramKeysEcl  = { "CrosswordWidth", "CrosswordHeight",
                                       "LastHorizontalWord", "Words",
                                       "Word", "Clue", "WordX", "WordY"};
            String[] paramKeysCrp  = { "#size", "#across", "#down" };
            String[] texts = { ".txt", ".dat" };
            String[] tvg   = { ".wiz", ".tvg" };
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            byte searchState = 0;
            clueLists = new String[2][];
            Vector acrossClues   = new Vector(30);
            Vector downClues     = new Vector(30);
            Vector curClues      = acrossClues;
            Vector embedClues    = null;
            solvable             = true;
            String[] paramParts  = new String[] { null, null, null };
            int replaceChar = 0;
            char[] cells = null;

            // xp: a header of height, width, across count and down count, then one line per cell
            // whose first character is the letter, then the clue lines of each direction.
            if (WidgetUtils.endsWithIgnoreCase(openName, ".xp", openLength))
            {
                Vector header;
                if (((line = br.readLine()) == null) || ((header = WidgetUtils.parseFields(line, ",",
                    FileConstants.integerCodes, 4)).size() != 4))
                {
                    return "*Puz!";
                }
                width = WidgetUtils.intAt(header, 1);
                height = WidgetUtils.intAt(header, 0);
                int cellCount = width * height;

                for (int i = 0; i < cellCount; i++)
                {
                    if (((line = br.readLine()) == null) || (line.length() == 0))
                    {
                        return "*Puz!";
                    }
                    char chr = line.charAt(0);
                    buff.append(Character.isLetter(chr) ? chr : '.');
                }
                int tmpSize = WidgetUtils.intAt(header, 2);
                int tmpPos = WidgetUtils.intAt(header, 3);

                for (int dir = 0; dir <= 1; dir++)
                {
                    for (int n = 0; n < tmpSize; n++)
                    {
                        if (((line = br.readLine()) == null) || (line.length() < 4))
                        {
                            return "*Puz!";
                        }
                        // A one-digit leading number gets a leading 0 before findInsertPosition
                        // places the line; afterwards each line is cut after the first comma at or
                        // past index 3, so 05,12,Text becomes Text.
                        if (line.charAt(1) == ',')
                        {
                            line = '0' + line;
                        }
                        clueIndex = addEntry(curClues, WidgetUtils.findInsertPosition(
                                             curClues, line, 0, n), line, clueIndex);
                    }
                    for (int n = 0; n < tmpSize; n++)
                    {
                        line = WidgetUtils.stringAt(curClues, n);
                        curClues.setElementAt(
                            line.substring(line.indexOf(',', 3) + 1).trim(), n);
                    }
                    curClues = downClues;
                    tmpSize = tmpPos;
                }
            }
            else if (WidgetUtils.endsWithAny(openName, texts, openLength))
            {
                // Sections start at lines equal to author, layout, solution, across, down and end,
                // in that order; searchState counts the headers passed. Spaces mark blocks.
                int keyCount = objectKeys.length;
                replaceChar = 32;

                while ((line = br.readLine()) != null)
                {
                    if ((searchState < keyCount) && line.trim().equals(objectKeys[searchState]))
                    {
                        searchState++;
                        continue;
                    }
                    switch (searchState)
                    {
                        case 1:
                            // A line containing By splits into title and author; only the first
                            // such line counts.
                            int charIndex = line.indexOf(" By ");
                            if ((title.length() == 0) && (charIndex >= 0))
                            {
                                author = line.substring(charIndex + 4).trim();
                                title = line.substring(0, charIndex);
                            }
                            continue;
                        case 3:
                            if (width == 0)
                            {
                                width = line.length();
                            }
                            buff.append(line);
                            height++;
                            continue;
                        case 4:
                            break;
                        case 5:
                            curClues = downClues;
                            break;
                        default:
                            continue;
                    }
                    // Across and down clue lines keep the text after '|'.
                    clueIndex = addEntry(curClues, -1, WidgetUtils.substringAfter(
                        line, '|', -1), clueIndex);
                }
            }
            else if (WidgetUtils.endsWithAny(openName, tvg, openLength))
            {
                // Applet parameters are matched in order title, width, height, solution, across,
                // down. The first states need exact names (three for tvg, four for wiz), later
                // ones a prefix; a down name during across, or an across name during tvg rows,
                // moves the state on.
                boolean isTvg = WidgetUtils.endsWithIgnoreCase(openName, ".tvg", openLength);
                String[] paramKeys = isTvg ? paramKeysTvg : paramKeysWiz;
                int exactCount = isTvg ? 3 : 4;

                while ((position = readAppletParam( br, searchState, paramParts,
                                             position, !isTvg, false)) >= 0)
                {
                    line = paramParts[1];
                    if (isTvg)
                    {
                        line = line.toLowerCase();
                    }

                    if (searchState < exactCount)
                    {
                        if ( !line.equals(paramKeys[searchState]))
                        {
                            continue;
                        }
                    }
                    else if ( !line.startsWith(paramKeys[searchState]))
                    {
                        if ((isTvg && (searchState == 3) &&
                             line.startsWith(paramKeys[4])) || ((searchState == 4) &&
                             line.startsWith(paramKeys[5])))
                        {
                            searchState++;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    line = paramParts[2];
                    // A parameter without value is accepted only for the title.
                    if ((line == null) && (searchState > 0))
                    {
                        return "*Puz!";
                    }
                    switch (searchState)
                    {
                        case 0:
                            if (line != null)
                            {
                                title = line;
                            }
                            searchState++;
                            continue;
                        case 1:
                            width = WidgetUtils.parseIntOrZero( line);
                            searchState++;
                            continue;
                        case 2:
                            height = WidgetUtils.parseIntOrZero( line);
                            if (isTvg)
                            {
                                // tvg grids use '0' for blocks and spread rows over many line
                                // parameters, collected upper-cased in buff.
                                replaceChar = '0';
                            }
                            searchState++;
                            continue;
                        case 3:
                            if (isTvg)
                            {
                                buff.append( line.toUpperCase() );
                                continue;
                            }
                            solutionText = line;
                            searchState++;
                            continue;
                        case 4:
                            break;
                        case 5:
                            curClues = downClues;
                            break;
                        default:
                            continue;
                    }
                    text = line.trim();
                    if (isTvg)
                    {
                        text = WidgetUtils.replaceAll(text, "&quot;", "\"");
                    }
                    clueIndex = addEntry(curClues, -1, text, clueIndex);
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".ecl", openLength))
            {
                // Parameters give width, height, last across index, word count, then lists of
                // words, clues, columns and rows with wordCount entries each; the first
                // acrossCount words run across.
                char[] secret = "XEdhsuCdusyWshubiEclipseCrosswordGreenEclipseSoftware".toCharArray();
                int acrossCount = 0;
                int wordCount = 0;
                String[] clueWords = null;
                int[] wordX = null;

                while ((position = readAppletParam( br, searchState, paramParts,
                                             position, true, false)) >= 0)
                {
                    line = paramParts[1];
                    if ((searchState < 4) ? !line.equals(paramKeysEcl[searchState]) :
                        !line.startsWith(paramKeysEcl[searchState]))
                    {
                        continue;
                    }
                    line = paramParts[2];
                    switch (searchState)
                    {
                        case 0:
                            width = WidgetUtils.parseIntOrZero( line);
                            searchState++;
                            continue;
                        case 1:
                        {
                            height = WidgetUtils.parseIntOrZero( line);
                            int cellCount;
                            cells = WidgetUtils.fillChars(new char[cellCount = width * height],
                                                   0, 1, '.', cellCount);
                            searchState++;
                            continue;
                        }
                        case 2:
                            acrossCount = WidgetUtils.parseIntOrZero( line) + 1;
                            searchState++;
                            continue;
                        case 3:
                            wordCount = WidgetUtils.parseIntOrZero( line);
                            clueWords = new String[wordCount];
                            wordX = new int[wordCount];
                            searchState++;
                            continue;
                        case 4:
                            clueWords[clueIndex] = line;
                            if (++clueIndex >= wordCount)
                            {
                                clueIndex = 0;
                                searchState++;
                            }
                            continue;
                        case 5:
                            clueIndex = addEntry((clueIndex < acrossCount) ? acrossClues : downClues,
                                -1, line.trim().replace('\u2019', '\'').
                                replace('\u201C', '"'), clueIndex );
                            if (clueIndex >= wordCount)
                            {
                                clueIndex = 0;
                                searchState++;
                            }
                            continue;
                        case 6:
                            wordX[clueIndex] = WidgetUtils.parseIntOrZero( line);
                            if (++clueIndex >= wordCount)
                            {
                                clueIndex = 0;
                                searchState++;
                            }
                            continue;
                        case 7:
                        {
                            // Decodes the answer letters into the grid
                            int secretLength = secret.length;
                            // Each stored letter is shifted by the key character at the same
                            // position, cycling through the key, and mapped back into A to Z; a
                            // character that is not a capital letter rejects the file. Across
                            // words step 1 cell, down words a full row.
                            int step = (clueIndex < acrossCount) ? 1 : width;
                            int cell = WidgetUtils.parseIntOrZero( line) * width + wordX[clueIndex];
                            String word = clueWords[clueIndex];

                            for (int c = 0; c < word.length(); c++, cell += step)
                            {
                                char chr;
                                if ( !Character.isUpperCase(chr = word.charAt(c)))
                                {
                                    return "*Puz!";
                                }
                                cells[cell] = solvable ? (char) ((chr - secret[
                                    c % secretLength] + 130) % 26 + 65) : '-';
                            }
                            clueIndex++;
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".grd", openLength))
            {
                // grd: width and height, then across and down lists of triples whose second field
                // names the start cell and third the length; each word's cells are marked '-'.
                int acrossCount = 0;

                while ((position = readAppletParam( br, searchState, paramParts,
                                             position, false, false)) >= 0)
                {
                    line = paramParts[1];
                    if ((searchState < 5) ? !line.equals(paramKeysGrd[searchState]) :
                        !line.startsWith(paramKeysGrd[searchState]))
                    {
                        continue;
                    }
                    line = paramParts[2];
                    switch (searchState)
                    {
                        case 0:
                            width = WidgetUtils.parseIntOrZero( line);
                            searchState++;
                            continue;
                        case 1:
                            height = WidgetUtils.parseIntOrZero( line);
                            cells = new char[gridSize = width * height];
                            searchState++;
                            continue;
                        case 2:
                        case 3:
                        {
                            Vector used = WidgetUtils.parseFields(line, ",;",
                                FileConstants.emptyBytes, 45);
                            int usedSize = used.size();
                            int step;

                            if (searchState == 2)
                            {
                                step = 1;
                                acrossCount = usedSize / 3;
                            }
                            else
                            {
                                step = width;
                            }
                            for (int u = 0; u < usedSize; u += 3)
                            {
                                // A cell reference such as C5 means row 2 and column 4, so the
                                // word starts at 2 * width + 4.
                                int n = WidgetUtils.intAt(used, u + 2);
                                String cellRef = WidgetUtils.stringAt(used, u + 1);
                                WidgetUtils.fillChars(cells, (cellRef.charAt(0) - 'A') *
                                    width + WidgetUtils.parseIntOrZero( cellRef.substring(1)) - 1,
                                    step, '-', n);
                            }
                            searchState++;
                            continue;
                        }
                        case 4:
                        {
                            int charIndex = 0;
                            // The solutions text fills the marked cells in order; an empty text
                            // leaves them '-' and makes the puzzle unsolvable. Unmarked cells
                            // become blocks.
                            solvable = line.length() > 0;

                            for (int n = 0; n < gridSize; n++)
                            {
                                cells[n] = (cells[n] == '-') ?
                                    (solvable ? Character.toUpperCase( line.charAt(charIndex++))
                                              : '-') : '.';
                            }
                            searchState++;
                            continue;
                        }
                        case 5:
                        {
                            Vector clueDetails = WidgetUtils.parseFields(line, "|",
                                FileConstants.emptyBytes, 6);
                            int detailSize = clueDetails.size();
                            if (detailSize < 2)
                            {
                                return "*Puz!";
                            }
                            // The second-last '|' field is the clue, with '~' turned into a quote
                            // and backslashes removed; the last field is added in parentheses. The
                            // first acrossCount clues go across.
                            String clueText = WidgetUtils.stringAt(clueDetails, detailSize - 2).replace('~', '"');
                            text = WidgetUtils.replaceAll(clueText, "\\", "") +
                                " (" + WidgetUtils.stringAt(clueDetails, detailSize - 1) + ')';
                            clueIndex = addEntry((acrossClues.size() < acrossCount) ?
                                                 acrossClues : downClues, -1, text, clueIndex);
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase( openName, ".crpdat", openLength))
            {
                // crpdat: a #size line with width and height, that many grid rows, then #across
                // and #down sections whose digit-led lines keep the text after a tab. Spaces mark
                // blocks.
                String header = br.readLine();
                String sizeKey;

                if ((header == null) || !header.startsWith(sizeKey = paramKeysCrp[0]))
                {
                    return "*Puz!";
                }
                Vector st = WidgetUtils.parseFields(header.substring(sizeKey.length()),
                                             " ", FileConstants.integerCodes, 2);
                if (st.size() != 2)
                {
                    return "*Puz!";
                }
                width = WidgetUtils.intAt(st, 0);
                height = WidgetUtils.intAt(st, 1);
                replaceChar = 32;

                for (int i = 0; i < height; i++)
                {
                    buff.append(br.readLine());
                }
                line = br.readLine();
                for (int k = 1; k < 3; k++)
                {
                    if ((line == null) || !line.startsWith(paramKeysCrp[k]))
                    {
                        return "*Puz!";
                    }
                    while (((line = br.readLine()) != null) && (line.length() > 0) &&
                           Character.isDigit( line.charAt(0)))
                    {
                        clueIndex = addEntry(curClues, -1,
                            WidgetUtils.substringAfter(line, '\t', -1), clueIndex);
                    }
                    curClues = downClues;
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".cwd", openLength))
            {
                // cwd: after the header, '|'-separated lines are read by the first character of
                // their first field: A across clue, B grid row, D down clue, T title. '~' marks
                // blocks.
                if (((line = br.readLine()) == null) || !line.startsWith(">>CROSSWORD"))
                {
                    return "*Puz!";
                }
                replaceChar = 126;

                while ((line = br.readLine()) != null)
                {
                    Vector fields = WidgetUtils.parseFields(line, "|", FileConstants.emptyBytes, 3);
                    int len = fields.size();
                    if (len <= 1)
                    {
                        continue;
                    }
                    String prefix = WidgetUtils.stringAt(fields, 0);
                    line = WidgetUtils.stringAt(fields, len - 1);
                    switch (prefix.charAt(0))
                    {
                        case 'A':
                            break;
                        case 'B':
                            if (width == 0)
                            {
                                width = line.length();
                            }
                            buff.append( line);
                            height++;
                            continue;
                        case 'D':
                            curClues = downClues;
                            break;
                        case 'T':
                            title = line.trim();
                            continue;
                        default:
                            continue;
                    }
                    clueIndex = addEntry(curClues, -1, line, clueIndex);
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".cwa", openLength))
            {
                // cwa: after a first line starting with a web scheme, each line holds column, row,
                // orientation, word and clue. The grid spans the farthest word end: a 3-letter
                // across word at column 4 needs width at least 6.
                if (((line = br.readLine()) == null) || !line.startsWith("http://"))
                {
                    return "*Puz!";
                }
                Vector words = new Vector(20), columns = new Vector(20),
                       rows = new Vector(20), orients = new Vector(20);

                while ((line = br.readLine()) != null)
                {
                    if (line.length() == 0)
                    {
                        continue;
                    }
                    Vector used = WidgetUtils.parseFields(line, "|", FileConstants.emptyBytes, 5);
                    if (used.size() != 5)
                    {
                        return "*Puz!";
                    }
                    columns.addElement(line = WidgetUtils.stringAt(used, 0));
                    int column = WidgetUtils.parseIntOrZero( line);
                    rows.addElement(line = WidgetUtils.stringAt(used, 1));
                    int row = WidgetUtils.parseIntOrZero( line);
                    String orient;
                    orients.addElement(orient = WidgetUtils.stringAt(used, 2));
                    words.addElement(line = WidgetUtils.stringAt(used, 3));
                    int extent = line.length() - 1;
                    Vector target;
                    if (orient.equals("D"))
                    {
                        target = downClues;
                        height = Math.max(height, row + extent);
                    }
                    else
                    {
                        target = acrossClues;
                        width = Math.max(width, column + extent);
                    }
                    clueIndex = addEntry(target, -1,
                        WidgetUtils.stringAt(used, 4), clueIndex);
                }
                int cellCount;
                cells = WidgetUtils.fillChars(new char[cellCount = width * height],
                                       0, 1, '.', cellCount);

                // Words are written only after all lines are read, once the width is known;
                // columns and rows are 1-based.
                for (int n = 0; n < words.size(); n++)
                {
                    int column = WidgetUtils.intAt(columns, n) - 1;
                    WidgetUtils.writeChars(cells, (WidgetUtils.intAt(rows, n) - 1) * width + column,
                                    WidgetUtils.stringAt(orients, n).equals("A") ? 1 : width,
                                    WidgetUtils.stringAt(words, n));
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".shf", openLength))
            {
                // shf: lines starting with '{' open the next section; the second holds grid rows
                // with a letter on every second position, the third across and the fourth down
                // clues, text after the first blank. A trailing '|' is ignored and '#' marks
                // blocks.
                replaceChar = 35;
                author = openName.startsWith("Prem") ? "Donna Stone" : "Eugene Sheffer";

                while ((line = br.readLine()) != null)
                {
                    if (line.startsWith("{"))
                    {
                        searchState++;
                        position = 1;
                    }
                    int len = line.length();
                    if (line.endsWith("|"))
                    {
                        len--;
                    }
                    switch (searchState)
                    {
                        case 2:
                            if (width == 0)
                            {
                                width = (len - position) >> 1;
                            }
                            for (int c = position; c < len; c += 2)
                            {
                                buff.append( line.charAt(c));
                            }
                            position = 0;
                            height++;
                            continue;
                        case 3:
                            break;
                        case 4:
                            curClues = downClues;
                            break;
                        default:
                            continue;
                    }
                    clueIndex = addEntry(curClues, -1,
                                WidgetUtils.substringAfter(line, ' ', len).trim(), clueIndex);
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".zxw", openLength))
            {
                // zxw: an XW line, a WxH line, title, author, height lines skipped, the grid rows,
                // then across and down clue lines each ended by a line starting with ***; clue
                // text follows the first blank.
                if (((line = br.readLine()) == null) || !line.startsWith("XW"))
                {
                    return "*Puz!";
                }
                Vector st = WidgetUtils.parseFields(line = br.readLine(), "x",
                                             FileConstants.integerCodes, 2);
                if (st.size() != 2)
                {
                    return "*Puz!";
                }
                width = WidgetUtils.intAt(st, 0);
                height = WidgetUtils.intAt(st, 1);
                title = br.readLine();
                author = br.readLine();

                for (int i = 0; i < height; i++)
                {
                    br.readLine();
                }
                for (int i = 0; i < height; i++)
                {
                    buff.append(br.readLine());
                }
                for (int k = 0; k <= 1; k++)
                {
                    while (((line = br.readLine()) != null) && !line.startsWith("***"))
                    {
                        clueIndex = addEntry(curClues, -1,
                            WidgetUtils.substringAfter(line, ' ', -1), clueIndex);
                    }
                    curClues = downClues;
                }
            }
            else if (WidgetUtils.endsWithIgnoreCase(openName, ".web", openLength))
            {
                // web: a square grid whose side is on the first line, then a title with optional
                // by author, grid rows with '*' blocks, then clue lines until a line starting with
                // '<'.
                if (((line = br.readLine()) == null) || (line.length() == 0) ||
                    !Character.isDigit( line.charAt(0)))
                {
                    return "*Puz!";
                }
                width = height = WidgetUtils.parseIntOrZero( line);
                line = br.readLine();
                int charIndex = line.indexOf(" by ");
                if (charIndex >= 0)
                {
                    author = line.substring(charIndex + 4).trim();
                    title = line.substring(0, charIndex).trim();
                }
                else
                {
                    title = line.trim();
                }
                replaceChar = 42;

                for (int i = 0; i < height; i++)
                {
                    buff.append(br.readLine());
                }
                line = br.readLine();
                int prefix;

                // <ACROSS> introduces numbered lists whose first 4 characters are cut; any other
                // line starts one list in numbering order and is itself a clue unless it is
                // <NUMLESS>.
                if (line.startsWith("<ACROSS>"))
                {
                    prefix = 4;
                }
                else
                {
                    // Clues without numbers form a single list
                    prefix = 0;
                    Vector st = new Vector(40);
                    downClues = st;
                    acrossClues = st;
                    curClues = st;
                    embedClues = st;
                    clueLists = null;
                    if ( !line.startsWith("<NUMLESS>"))
                    {
                        clueIndex = addEntry(curClues, -1, line, clueIndex);
                    }
                }
                for (int k = 0; k <= 1; k++)
                {
                    while (((line = br.readLine()) != null) && !line.startsWith("<"))
                    {
                        if (line.length() <= prefix)
                        {
                            continue;
                        }
                        clueIndex = addEntry(curClues, -1, line.substring(prefix), clueIndex);
                    }
                    curClues = downClues;
                }
                if (embedClues != null)
                {
                    clueTextList = WidgetUtils.toStringArray(embedClues);
                }
            }
            else
            {
                return "*Fmt";
            }
            // Row text in buff wins over cells; replaceChar then turns the format's block
            // character into '.'.
            if (buff.length() > 0)
            {
                solutionText = buff.toString();
            }
            else if (cells != null)
            {
                solutionText = new String( cells);
                cells = null;
            }
            if (replaceChar != 0)
            {
                solutionText = solutionText.replace((char) replaceChar, '.');
            }
            cellTotal = width * height;
            // Rejects an empty size, no clues, or a solution whose length is not width times
            // height.
            if ((width == 0) || (height == 0) || (clueIndex == 0) ||
                (solutionText.length() != cellTotal) )
            {
                return "*Puz!";
            }
            // clueLists is null for the single-list web form, whose clues went into clueTextList.
            if (clueLists != null)
            {
                clueLists[0] = WidgetUtils.toStringArray(acrossClues);
                clueLists[1] = WidgetUtils.toStringArray(downClues);
            }
            acrossClues = downClues = curClues = embedClues = null;
        }

        // Removes empty rows at the top and bottom
        String emptyRow = new String(WidgetUtils.fillChars(new char[width], 0, 1, '.', width));
        int start = 0;

        // With width 5 and a first row of blocks, start becomes 5 and height drops by 1; trailing
        // empty rows shrink end the same way, and a saved grid is cut to match.
        while (solutionText.startsWith(emptyRow, start))
        {
            start += width;
            height--;
        }

        int end = cellTotal;

        while (solutionText.startsWith(emptyRow, end - width))
        {
            end -= width;
            height--;
        }

        if ((start > 0) || (end < cellTotal))
        {
            cellTotal = end - start;
            solutionText = solutionText.substring(start, end);
            if (savedGrid != null)
            {
                savedGrid = savedGrid.substring(start, end);
            }
        }

        gridWidth = width;
        gridHeight = height;
        hasSolution = solvable;
        puzzleTitle = title;
        puzzleAuthor = author;
        puzzleCopyright = rights;
        puzzleComment = note;
        gridCopy = null;
        grid = null;
        solution = null;
        // The user grid copies the solution with every non-block cell set to '-', unless the file
        // carried a saved grid.
        solution = solutionText.toCharArray();

        if (savedGrid == null)
        {
            System.arraycopy(solution, 0,
                    grid = new char[cellTotal], 0, cellTotal);
            for (int i = 0; i < cellTotal; i++)
            {
                if (grid[i] != '.')
                {
                    grid[i] = '-';
                }
            }
        }
        else
        {
            grid = savedGrid.toCharArray();
        }
        // Without a text list from the file, numbering fills a new array of clueIndex entries in
        // numbering order, the order writePuzzle writes them in.
        clueTexts = (clueTextList == null) ? new String[clueIndex] : clueTextList;
        // gridCopy is the load snapshot used by Save As and by clearing.
        System.arraycopy(grid, 0, gridCopy = new char[cellTotal], 0, cellTotal);
        // Down moves one row at a time, so its step is the grid width.
        directionSteps[1] = gridWidth;

        for (int dir = 0; dir <= 1; dir++)
        {
            // Each list restarts with a bracketed header item and a placeholder 0 in clueIndexes,
            // keeping Choice item i and clueIndexes entry i aligned.
            Choice choice = clueChoices[dir];
            WidgetUtils.resetChoice(choice, true, false);
            choice.add( bracket( directionNames[dir]));
            cellDirections[dir] = new byte[cellTotal];
            clueIndexes[dir].removeAllElements();
            clueIndexes[dir].addElement(new Integer(0));
        }
        int clueNumber = 1, clueTextIndex = 0;
        int[] positions = { 0, 0 };

        // Numbers cells in reading order: a non-block cell gets the next number when a word of two
        // or more cells starts there in either direction, across before down. In a 3 by 3 grid
        // without blocks, cell 0 is 1 across and down, cells 1 and 2 are 2 and 3 down, cells 3 and
        // 6 are 4 and 5 across.
        for (int gridIndex = 0; gridIndex < cellTotal; gridIndex++)
        {
            if (grid[gridIndex] != '.')
            {
                text = null;

                for (int dir = 0; dir <= 1; dir++)
                {
                    int step = directionSteps[dir];
                    byte[] clueNumbers = cellDirections[dir];
                    if (canStartWord(gridIndex, step, dir, true))
                    {
                        try
                        {
                            // Running out of clue texts throws ArrayIndexOutOfBoundsException,
                            // reported as a bad puzzle.
                            if (clueLists == null)
                            {
                                text = clueTexts[clueTextIndex++];
                            }
                            else
                            {
                                clueTexts[clueTextIndex++] = text = clueLists[dir][positions[dir]++];
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException ex)
                        {
                            return "*Puz!";
                        }
                        buff.setLength(0);
                        buff.append(directionLabels[dir]).append(clueNumber);
                        buff.append('.').append(' ').append(text);
                        clueChoices[dir].add(buff.toString());
                        // Records the item index for the word's start cell and the start cell
                        // itself; the index is kept as a byte.
                        clueNumbers[gridIndex] = (byte) clueIndexes[dir].size();
                        clueIndexes[dir].addElement(new Integer(gridIndex));
                    }
                    else
                    {
                        // Cells inside a word inherit the index of the previous cell in that
                        // direction; cells in the first column (across) or first row (down) that
                        // start no word get 0.
                        boolean predicate = ( dir == 0 ?
                                          ((gridIndex % gridWidth) > 0) :
                                          (gridIndex >= gridWidth));
                        clueNumbers[gridIndex] = predicate ?
                            clueNumbers[gridIndex - step] : (byte) 0;
                    }
                }
                if (text != null)
                {
                    clueNumber++;
                }
            }
        }

        acrossItem.setEnabled(true);
        saveRecItem.setEnabled(true);
        saveAsItem.setEnabled(true);
        cluesItem.setEnabled(true);
        // Windows CE enables individual items, other systems the submenus; Check and Reveal need a
        // solution.
        if (windowsCe)
        {
            clearLetterItem.setEnabled(true);
            clearWordItem.setEnabled(true);
            clearAllItem.setEnabled(true);
            checkLetterItem.setEnabled(hasSolution);
            checkWordItem.setEnabled(hasSolution);
            checkAllItem.setEnabled(hasSolution);
            revealLetterItem.setEnabled(hasSolution);
            revealWordItem.setEnabled(hasSolution);
            revealAllItem.setEnabled(hasSolution);
        }
        else
        {
            clearMenu.setEnabled(true);
            checkMenu.setEnabled(hasSolution);
            revealMenu.setEnabled(hasSolution);
        }
        inputItem.setState(inputMode = false);
        frame.setTitle(puzzleTitle.length() > 0 ?
            puzzleTitle : WidgetUtils.cleanName(openName));
        // solved is cleared and tested silently, so a saved grid that is already complete does not
        // trigger the congratulation later.
        solved = false;
        checkSolved( false);
        for (int c = 0; c <= 1; c++)
        {
            WidgetUtils.selectChoiceItem(clueChoices[c], true, true, 0);
        }
        // The last argument is true when filePath is a URL or openName does not end in .puz.
        board.setPuzzle( gridWidth, gridHeight, grid,
                         OpenPuzzleDialog.isUrl(filePath) ||
                             !WidgetUtils.endsWithIgnoreCase(openName, ".puz", -1));
        return "";   // no error
    }


    /**
     *  Obtains an applet parameter.
     *
     *  @param  br         Input from applet description.
     *  @param  skip       Parsing state; if positive, the applet end tag stops the search.
     *  @param  object     Target for line, name and value.
     *  @param  charIndex  Start position in line.
     *  @param  needValue  True if the tag is to be completed from following lines.
     *  @param  ignoreAndAddNotices  Flag passed on when reading lines.
     *  @return  Next position in line or -1 if no parameter was found.
     **/
    private int readAppletParam(BufferedReader br, int skip, String[] object,
                                int charIndex, boolean needValue, boolean ignoreAndAddNotices)
    throws IOException
    {
        String[] appStart = { "<PARAM ", "<param " };
        String[] appEnd = { "</APPLET>", "</applet>" };
        // object[0] carries the current line between calls; a charIndex of 0, or no line yet,
        // reads a new line first.
        String line = object[0];
        int paramStart;

        if ((charIndex == 0) || (line == null))
        {
            line = WidgetUtils.identity(br.readLine(), ignoreAndAddNotices);
            charIndex = 0;
        }
        // Searches for a PARAM tag from charIndex, reading further lines as needed; a positive
        // skip lets a closing APPLET tag end the search, and end of input returns -1.
        while (true)
        {
            if (line == null)
            {
                return -1;
            }
            else if ((paramStart = WidgetUtils.indexOfAny(line, appStart, charIndex)) >= 0)
            {
                break;
            }
            else if ((skip > 0) && (WidgetUtils.indexOfAny(line, appEnd, 0) >=  0))
            {
                return -1;
            }
            line = WidgetUtils.identity(br.readLine(), ignoreAndAddNotices);
            charIndex = 0;
        }
        paramStart += 7;
        // The tag is completed from following lines until its '>' appears; a blank is added first
        // when VALUE is not yet on the line, so joined text stays separated.
        if (needValue)
        {
            if (WidgetUtils.getParameter(line, "VALUE", paramStart, '>') == null)
            {
                line = line + ' ';
            }
            while (line.indexOf('>', paramStart) < 0)
            {
                String more = br.readLine();
                if (more == null)
                {
                    return -1;
                }
                line += WidgetUtils.identity(more, ignoreAndAddNotices);
            }
        }
        object[0] = line;
        String name;
        // Stores name and value in object[1] and object[2] and returns paramStart advanced by
        // NAME= plus the name and VALUE= plus the value, where the next call resumes on the same
        // line.
        object[1] = name = WidgetUtils.getParameter(line, "NAME", paramStart, ' ');
        int next = paramStart + (5 + name.length());
        String value;
        object[2] = value = WidgetUtils.getParameter(line, "VALUE", next, '>');
        if (value != null)
        {
            next += 6 + value.length();
        }
        return next;
    }


    /**
     * Saves the puzzle in the recent folder.
     **/
    public boolean saveToRecent()
    {
        // A non-null result from saveAs means the file was written.
        return openDialog.saveAs( recentDir, "") != null;
    }


    /**
     * Adds a file to the list of recent files.
     *
     * @param  filePath   The file name.
     **/
    public void addRecent(String filePath)
    {
        // Moves the name to the front: with a, b, c, adding c gives c, a, b; a name already first
        // stays, and a new one is inserted.
        int position = recentFiles.indexOf( filePath);
        if (position > 0)
        {
            recentFiles.removeElementAt( position);
        }
        if (position != 0)
        {
            recentFiles.insertElementAt(filePath, 0);
        }
        int filesLength = recentFiles.size();
        // The list keeps at most 8 names.
        if (filesLength > 8)
        {
            for (int r = filesLength - 1; r >= 8; r--)
            {
                recentFiles.removeElementAt(r);
            }
            filesLength = 8;
        }
        recentMenu.removeAll();
        StringBuffer buff = WidgetUtils.getBuffer();
        for (int r = 0; r < filesLength; r++)
        {
            String recentName = WidgetUtils.stringAt(recentFiles, r);
            recentMenu.add(recentName);
            buff.append(recentName).append(';');
        }
        // Stored as names each followed by ';' and saved at once.
        setPref("RECENT", buff.toString());
        savePrefs();
        recentMenu.setEnabled( true);
    }


    /**
    * Writes the puzzle as an Across Lite file.
    *
    * @param  stream  The output stream.
    * @exception  IOException  If the file cannot be written.
    **/
    public void writePuzzle(OutputStream stream)
    throws IOException
    {
        // The zero buffer supplies padding: 2 bytes, the magic text, then 31 bytes, so width and
        // height land at 44 and 45 where loadPuzzle reads them.
        byte[] bytes = new byte[32];
        stream.write(bytes, 0, 2);
        writeString(stream, magicHeader, -1);
        stream.write(bytes, 0, 31);
        stream.write( gridWidth);
        stream.write( gridHeight);

        // The clue count is written low byte first; write keeps the low 8 bits, so 300 clues give
        // 44 and 1. Width and height are likewise single bytes.
        int clueTextCount = clueTexts.length;
        stream.write( clueTextCount);
        stream.write( clueTextCount >> 8);
        stream.write(bytes, 0, 2);
        // 6 in the flag byte marks a puzzle without solution, which loadPuzzle reads back as
        // unsolvable.
        stream.write( hasSolution ? 0 : 6);
        stream.write(bytes, 0, 1);

        // Solution and grid follow as one byte per cell, then zero-terminated texts with the clues
        // in numbering order.
        writeString(stream, new String(solution), -1);
        writeString(stream, new String(grid), -1);
        writeString(stream, puzzleTitle, 0);
        writeString(stream, puzzleAuthor, 0);
        writeString(stream, puzzleCopyright, 0);

        for (int c = 0; c < clueTextCount; c++)
        {
            writeString(stream, clueTexts[c], 0);
        }
        writeString(stream, puzzleComment, 0);
        board.setModified( false);
    }


    /**
    * Outputs a string with an optional terminator.
    *
    * @param  stream  The output stream.
    * @param  value   The string to be written.
    * @param  end     Terminator byte or -1 for none.
    * @exception  IOException  If something goes wrong during writing.
    **/
    private void writeString(OutputStream stream, String value, int end)
    throws IOException
    {
        // Uses the platform charset; an empty value writes only the terminator, and an end of -1
        // writes none.
        if (value.length() > 0)
        {
            stream.write( value.getBytes());
        }
        if (end >= 0)
        {
            stream.write( end);
        }
    }


    /**
     * Skips a number of bytes.
     *
     * @param  stream    The data input stream.
     * @param  byteCount  Number of bytes to skip.
     * @return The requested number of bytes.
     **/
    private int skipBytesFully(DataInputStream stream, int byteCount)
    throws IOException
    {
        int skipTotal = byteCount,
            skipCount;

        // Skips what available reports, then reads one byte when more is needed so the loop always
        // progresses; at end of input readByte throws EOFException. Returns the requested count,
        // which callers add to their offsets.
        while (byteCount > 0)
        {
            if ((skipCount = stream.available()) > 0)
            {
                byteCount -= stream.skipBytes( Math.min( skipCount, byteCount));
            }
            if (byteCount > 0)
            {
                stream.readByte();
                byteCount--;
            }
        }
        return skipTotal;
    }


    /**
     * Reads a string of single byte characters.
     *
     * @param  stream      The data input stream.
     * @param  buff        Buffer for the string, its length zeroed before use.
     * @param  maxLength   Number of bytes to read, or negative to read up to the end byte.
     * @param  endByte     Byte marking the end of the string if maxLength is negative.
     * @return Read string, which may be empty.
     **/
    private String readString(DataInputStream stream, StringBuffer buff, int maxLength,
                              byte endByte)
    throws IOException
    {
        char chr;
        int chrValue;
        int charIndex;
        boolean cont = true;

        // A negative length reads up to 10000 bytes until endByte, which is consumed but not kept;
        // a given length reads exactly that many bytes, stopping only at end of input.
        if (maxLength < 0)
        {
            maxLength = 10000;
        }
        else
        {
            cont = false;
        }
        buff.setLength(0);
        for (int i = 0; i < maxLength; i++)
        {
            if ( ((chrValue = stream.read()) < 0) || (cont && (chrValue == endByte)) )
            {
                break;
            }
            chr = (char) chrValue;
            switch (chr)
            {
                case '\'':
                    // Two apostrophes become a double quote
                    charIndex = buff.length() - 1;
                    // For ''x'' the result is "x"; a third apostrophe in a row stays an
                    // apostrophe, since the previous character is then a double quote.
                    if ((charIndex >= 0) && (buff.charAt(charIndex) == '\''))
                    {
                        buff.setCharAt(charIndex, '"');
                        continue;
                    }
                    break;

                // The listed byte values map to the characters shown; the group below passes
                // unchanged.
                case '\u0082':
                    chr = '\u00e9';
                    break;

                case '\u0083':
                    chr = '\u00b0';
                    break;

                case '\u0085':
                    chr = '\u2026';
                    break;

                case '\u0091':
                case '\u0092':
                    chr = '\'';
                    break;

                case '\u0093':
                case '\u0094':
                    chr = '"';
                    break;

                case '\u0096':
                case '\u0097':
                    chr = '-';
                    break;

                case '\u00a0':
                case '\u00a9':
                case '\u00b0':
                case '\u00c9':
                case '\u00d7':
                case '\u00e1':
                case '\u00e8':
                case '\u00e9':
                case '\u00eb':
                case '\u00f3':
                    break;

                case '\u00a2':
                case '\u00db':
                    chr = '\u00f3';
                    break;

                case '\u00c8':
                    chr = '\u00e8';
                    break;

                case '\u00cc':
                    chr = '\u00ec';
                    break;

                default:
                    // Other values up to 0x1A are dropped, including tab and newline inside
                    // fixed-length fields.
                    if (chr <= '\u001a')
                    {
                        continue;
                    }
                    break;
            }
            buff.append( chr);
        }
        return buff.toString();
    }


    /**
     * Checks whether a word starts at a cell.
     *
     * @param  index      Puzzle grid index.
     * @param  step       Direction delta within the puzzle matrix.
     * @param  direction  0 for across, 1 for down.
     * @param  testEmpty  True if the word must also be longer than one cell.
     * @return <code>true</code> if a word starts at the cell.
     **/
    private boolean canStartWord(int index, int step, int direction,
                               boolean testEmpty)
    {
        // A word starts at the first column (across) or first row (down), or after a block; the
        // edge test comes first so index - step is never read outside the grid. testEmpty also
        // requires at least two cells.
        boolean start =
            ( (direction == 0) ? ((index % gridWidth) == 0) : (index < gridWidth) ) ||
            (grid[ (index - step) ] ==  '.');

        return testEmpty ? start && ! isWordEnd( index, step, direction) : start;
    }


    /**
     * Finds the first cell of the word containing a cell.
     *
     * @param  index      Puzzle grid index.
     * @param  direction  0 for across, 1 for down.
     * @return Index to cell at word start.
     **/
    public int wordStart(int index, int direction)
    {
        int step = directionSteps[direction];

        // Walks back one step at a time to the first cell of the word; the starting cell must not
        // be a block.
        for (; ! canStartWord( index, step, direction, false);
            index -= step) {}
        return index;
    }


    /**
     * True at the last column (across) or last row (down), or before a block; the edge test
     * protects index + step.
     */
    private boolean isWordEnd(int index, int step, int direction)
    {
        return (direction == 0 ? (index % gridWidth) == (gridWidth - 1) :
        (index / gridWidth) == (gridHeight - 1)) ||
        (grid[ index + step] ==  '.');
    }

    /**
     * Walks forward one step at a time to the last cell of the word.
     */
    public int wordEnd(int index, int direction)
    {
        int step = directionSteps[direction];

        for (; ! isWordEnd( index, step, direction);
            index += step) {}
        return index;
    }


    /**
     * Finds the nearest free cell.
     *
     * @param  index      Puzzle grid index.
     * @param  sliceStart  Slice start Puzzle grid index.
     * @param  sliceEnd    Slice end Puzzle grid index.
     * @param  direction   0 for across, 1 for down.
     * @return Number of steps or 1 if no cell could be found.
     **/
    public int findNearestFree(int index, int sliceStart, int sliceEnd, int direction)
    {
        // Without letter skipping the cursor always moves one step.
        if ( !skipLetters)
        {
            return 1;
        }
        int step = directionSteps[direction];
        int nearIndex = index + step, distance = 1;

        // Searches forward to sliceEnd, then from sliceStart up to the cell itself, returning a
        // step count that may be negative. With index 7, slice 5 to 9, step 1, cells 8, 9 and 5
        // filled and 6 empty, the result is -1.
        while (nearIndex <= sliceEnd)
        {
            if ( needsFill(nearIndex))
            {
                return distance;
            }
            nearIndex += step;
            distance++;
        }
        nearIndex = sliceStart;
        distance = (sliceStart - index) / step;

        while (nearIndex <= index)
        {
            if ( needsFill(nearIndex))
            {
                return distance;
            }
            nearIndex += step;
            distance++;
        }
        return 1;
    }


    /**
    * Checks whether a cell is to be visited in skip mode.
    *
    * @param  cellIndex   Puzzle grid index.
    * @return <code>true</code> if the cell is empty, has a wrong entry or is pencilled.
    **/
    public boolean needsFill(int cellIndex)
    {
        char chr = grid[ cellIndex];
        // Normally empty cells, '-' or ' ', need filling; in input mode with a solution, wrong
        // cells do; in pencil mode cells whose board flag bit 8 is set also do.
        if ( !inputMode && ((chr == '-') || (chr == ' ')) )
        {
            return true;
        }
        if (inputMode && hasSolution && (chr != solution[cellIndex]))
        {
            return true;
        }
        return pencilMode && (board.cellFlags[cellIndex] & 8) != 0;
    }


    /**
     * Gets the cell to continue with in a direction.
     *
     * @param  index       Puzzle grid index or negative for none.
     * @param  sliceStart  Clue list index used if no cell is given.
     * @param  direction   0 for across, 1 for down.
     * @return Puzzle grid index.
     **/
    public int nextCell(int index, int sliceStart, int direction)
    {
        int originalIndex = index, clueCount = clueIndexes[direction].size(),
            step = directionSteps[direction],
            wordStart = (index < 0) ? 0 : wordStart(index, direction),
            length = 0, gridLength = grid.length;

        // With no words in this direction, only the header placeholder is present, and the first
        // non-block cell from wordStart is returned.
        if (clueCount == 1)
        {
            for (int i = wordStart; i < gridLength; i++)
            {
                if (grid[i] != '.')
                {
                    return i;
                }
            }
        }
        // Without a current cell, the start of clue sliceStart is returned.
        if (index < 0)
        {
            return WidgetUtils.intAt(clueIndexes[direction], sliceStart);
        }
        do
        {
            // Takes the next clue, wrapping from the last to clue 1: with 4 clues (size 5) and the
            // cursor in clue 4, the next is clue 1.
            if ((length = cellDirections[direction][index] + 1) >= clueCount)
            {
                length = 1;
            }
            index = WidgetUtils.intAt(clueIndexes[direction], length);
            // Without word skipping the next word's start is the answer; with it, full words are
            // passed over, and coming back to the current word returns the original cell.
            if ( !skipWords)
            {
                return index;
            }
            if (index == wordStart)
            {
                return originalIndex;
            }
            for (int i = index; i < gridLength; i += step)
            {
                if (needsFill(i))
                {
                    return i;
                }
                if (isWordEnd( i, step, direction))
                {
                    break;
                }
            }
        }
        while (true);
    }


    /**
     * Returns clue text.
     *
     * @param  index   Position in the grid.
     * @return Clue text without direction and clue number or empty text.
     **/
    public String getClueText(int index)
    {
        for (int d = 0; d <= 1; d++)
        {
            // Only a cell starting a word has clue text, and the first such direction wins; an
            // out-of-range item index is reported with label, cell and index, and the search goes
            // on.
            if (canStartWord( index, directionSteps[d], d, true))
            {
                Choice choice = clueChoices[d];
                byte orient = cellDirections[d][index];
                int itemCount = choice.getItemCount();

                if ((orient >= 1) && (orient < itemCount))
                {
                    return WidgetUtils.substringTo(choice.getItem(orient), 1, '.', 0);
                }
                showErrorIfAny("Clue", directionLabels[d] + "@" + index + "=" + orient);
            }
        }
        return "";
    }


    /**
     * Provides a translated text for a message or a label.
     *
     * @param  key    Key to the strings resource.
     * @return Translated message.
     **/
    public String localize(String key)
    {
        if ((key == null) || (key.length() == 0))
        {
            return key;
        }
        String message;
        try
        {
            // A missing key gives ??_ plus the key, so absent translations show on screen instead
            // of failing; null and empty keys come back unchanged.
            message = (String) strings.getObject(key);
        }
        catch (MissingResourceException ex)
        {
            message = "??" + '_' + key;
        }
        return message;
    }


    /**
     * Encloses a translated message in angle brackets.
     *
     * @param  key   A resource key for the message.
     * @return Message enclosed in angle brackets.
     **/
    public String bracket(String key)
    {
        return '<' + localize(key) + '>';
    }


    /**
     * Provides a translated list of labels.
     *
     * @param  key        Key to the strings resource.
     * @param  bracketed  True if in angled brackets.
     * @return String array with messages.
     **/
    public String[] getStringArray(String key, boolean bracketed)
    {
        return WidgetUtils.toStringArray( getList(key, bracketed));
    }


    /**
     * The common code for string array retrieval.
     *
     * @param  key        Key to the strings resource.
     * @param  bracketed  True if in angled brackets.
     * @return String vector with messages.
     **/
    public Vector getList(String key, boolean bracketed)
    {
        // The resource text is split at commas; bracketed wraps each part in angle brackets, as
        // used for the clue list headers.
        Vector st = WidgetUtils.parseFields(localize(key), ",",
                                     FileConstants.emptyBytes, -1);
        int size;

        if (bracketed)
        {
            for (int s = (size = st.size()) - 1; s >= 0; s--)
            {
                st.setElementAt('<' + WidgetUtils.stringAt(st, s) +
                           '>', s);
            }
            return st;
        }
        return st;
    }


    /**
     * Presents a message and receives a response.
     *
     * @param  title   The dialog title.
     * @param  mark    The key in the resource bundle of the message.
     * @param  text    Resource key of the button labels.
     * @param  format  Preconfigured selectable choice buttons.
     * @return The zero-based number of the response button.
     **/
    public int askChoice(String title, String mark, String text,
                         boolean[] format)
    {
        // createDialog shows the dialog before its result is read, so the pressed button's index
        // must be set once setVisible returns.
        return createDialog(title, localize(mark),
                            getStringArray(text, false), format, (byte) 0, true).result;
    }


    /**
     * Shows a message for informational purposes only.
     *
     * @param   key        Resource key of the message.
     * @param  filePath  A detail augmenting the message.
     **/
    public void showError(String key, String filePath)
    {
        // Requires errorDialog, created by showStartup or showErrorIfAny.
        errorDialog.showMessage(key, filePath);
        errorDialog.setVisible(true);
    }


    /**
     * Shows a plain message for informational purposes only.
     *
     * @param   title  The dialog title.
     * @param   prefix   An optional common message prefix or a null.
     * @param   message    The message.
     **/
    public void showMessage(String title, String prefix, String message)
    {
        if (messageDialog == null)
        {
            messageDialog = new MessageDialog(this, "",
                "\n", null, null, (byte) -1);
        }
        messageDialog.showTitledMessage(title, prefix, message);
        messageDialog.setVisible(true);
    }


    /**
     * With wait the dialog is shown at once; otherwise the caller shows it later, as is done with
     * errorDialog.
     */
    public MessageDialog createDialog(String mark, String message,
         String[] buttons, boolean[] flags, byte state, boolean wait)
    {
        MessageDialog dialog = new MessageDialog(this, mark, message,
                                                 buttons, flags, state);
        if (wait)
        {
            dialog.setVisible(true);
        }
        return dialog;
    }


    /**
     * Simple error handling.
     *
     * @param  key   Key of the message resource or an empty string.
     * @param  filePath  A file path or other detail augmenting the message.
     * @return  <code>true</code> if an error has occurred and a message has been
     *      displayed.
     **/
    public boolean showErrorIfAny(String key, String filePath)
    {
        // An empty key means no error, so callers can pass their optional error tracking straight
        // through.
        if (key.length() == 0)
        {
            return false;
        }
        // Created here when an error arises before showStartup, for example from getPref during
        // initialize.
        if (errorDialog == null)
        {
            errorDialog = createDialog("Error", "", null, null, (byte) 0, false);
        }
        errorDialog.showError(key, filePath);
        errorDialog.setVisible(true);
        return true;
    }
}
