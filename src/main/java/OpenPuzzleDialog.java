/*
 * Runs a dialog where the user picks a puzzle source through linked choices (category, host, site,
 * then a file or a date), and then opens, exports or saves puzzles. Sources can be local
 * directories, ZIP archives, class-path resources, remote pages, or sequences generated from date
 * and number patterns. Catalog pages are parsed into three parallel static vectors that
 * selectCategory turns into host and site lists for one category. selectPage calls loadPuzzle to
 * fill the file list or the date pickers, and loadNext then reads the chosen puzzle. Network and
 * file work goes through runTask to a RequestThread, and the public methods openSource,
 * parseLinks, copyTo, checkLogin, loadPuzzleFile and finishTask read or close the shared fields
 * sourceStream, outStream and zip.
 */
import java.awt.Button;
import java.awt.Choice;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class OpenPuzzleDialog extends BaseDialog implements ItemListener, ActionListener {
  /**
   * Stays -1 until loadLists finds a category list; after that it is the size of category 1's URL
   * vector. parseLinks uses it as the insert position for entries added while in local mode.
   */
  private int catCount = -1;
  /**
   * Size of category 2's label vector right after the built-in catalog is read; updateCatalog uses
   * it as a size limit and resetCatalog truncates back to it.
   */
  private int favLimit;
  /**
   * The element at index i of catUrls holds the label vector of category catNames[i], and the
   * element at index i of catDescs holds the URL vector of the same category. Inside each
   * category, a label and its URL share an index, and index 0 holds a prompt placeholder.
   */
  private static Vector catNames      = new Vector(16);
  /**
   * Snapshot of the category names taken after the built-in catalog; updateCatalog only refreshes
   * categories listed here at index 2 or above.
   */
  private static Vector catNamesCopy;
  private static Vector catUrls       = new Vector(16);
  private static Vector catDescs      = new Vector(16);
  /**
   * parseLinks fills these from a "$Update" category: updateUrls gets the link labels and
   * updatePrefixes gets the matching URLs. updateCatalog picks a prefix by the label stored in the
   * UPDATECAT preference, and showStatus shortens messages that start with one of them.
   */
  public  static Vector updateUrls    = new Vector(3);
  public  static Vector updatePrefixes= new Vector(3);
  /**
   * defaultCat is category name 2; parseLinks starts appending there when a catalog is re-read.
   */
  private static String hostLabel, siteLabel, defaultCat;
  /**
   * Stays null unless category 1 has more than three URLs, in which case it holds the fourth one;
   * chooseSaveFile uses it as a fallback starting directory.
   */
  private static String extraCat = null;
  /**
   * Localized category names. A catalog category named catLocation switches parseLinks into local
   * mode, and the one named catNewsName gets the login step in updateCatalog.
   */
  private static String catLocation, catNewsName;
  private static Vector fileList, siteList, dateList;
  /**
   * The four date-pattern keys, parsed in loadLists, that may prefix a name override in a date
   * source; their index picks which DateFormatSymbols array is replaced.
   */
  private static Vector monthNames;
  private static String yearList[], monthList[], dayList[];
  /**
   * parseLinks skips any link containing one of these suffixes. updateCatalog replaces the entry
   * with null once the rights cookie is present or the login task succeeds.
   */
  private static String premiumSuffixes[] = {".nytimes.com/premium"};

  /**
   * categoryIndex indexes catNames, hostIndex indexes hostNames, pageIndex indexes the site list
   * of the current host, and puzzleIndex indexes fileEntries.
   */
  private int  categoryIndex = 0,
               hostIndex = 0,
               pageIndex = 0,
               puzzleIndex = 0;
  /**
   * currentSource is the directory, archive path, page URL or date pattern set by loadPuzzle.
   * currentUrl is the last puzzle URL that loaded without error. baseUrl is the base for resolving
   * relative file links.
   */
  private String currentSource, currentUrl, baseUrl;
  /**
   * startDate and endDate bound the date range of a date source; currentDate is the selected day,
   * and loadNext and the export loop move it backward.
   */
  private GregorianCalendar startDate, endDate, currentDate;

  /**
   * Set in loadPuzzle when the source starts with a quote, which SimpleDateFormat reads as literal
   * text in loadNext.
   */
  private boolean dateMode = false;
  /**
   * selectCategory makes this true only for category 1; parseLinks also sets it while it reads the
   * catalog-location category.
   */
  private boolean localMode = true;
  /**
   * Detected once in the constructor; updateCatalog offers the login only when it is true.
   */
  public  static boolean useSsl = false;

  private Vector hostNames, siteNames, siteUrls;
  private Vector fileLabels, fileEntries, dateParams;
  private DateFormatSymbols dateSymbols;

  /**
   * dirFilter lists puzzle files; the variant built with true is used for the open dialog of
   * registered users so archives can be picked too.
   */
  private PuzzleFileFilter dirFilter = new PuzzleFileFilter(false);
  private PuzzleFileFilter dirFilterWithZip = new PuzzleFileFilter(true);

  private Choice catChoice, hostChoice, siteChoice,
                 fileChoice, yearChoice, monthChoice, dayChoice;
  private Button openButton, prefsButton;
  private Button closeButton = null;
  public  Button regButton, saveAsButton;
  private FileDialog openDialog = null, saveDialog = null;
  private Button updateButton = null, helpButton = null,
                 nextButton = null, loginButton = null,
                 favButton = null, copyButton = null;
  private TextField countField;

  /**
   * Reused across tasks until it is marked oneShot (after Stop); runTask then creates a fresh
   * thread with the next requestCount.
   */
  private RequestThread requestThread = null;
  public  MessageDialog progressDialog;
  private int requestCount = 0;
  /**
   * openSource sets inputStream. sourceStream is the stream that parseLinks, checkLogin, copyTo
   * and loadPuzzleFile read, and finishTask closes it.
   */
  public  InputStream inputStream = null, sourceStream = null;
  private OutputStream outStream = null;
  /**
   * Non-null only while a Save As export writes into a ZIP archive; loadPuzzleFile then adds each
   * puzzle as an entry.
   */
  private ZipOutputStream zipOut = null;
  private ZipFile zip = null;
  /**
   * True only inside the Save As export loop; it makes loadPuzzleFile write each loaded puzzle to
   * the chosen target.
   */
  private boolean zipMode = false;
  /**
   * Cookie name to value, collected by readCookies from hosts whose redirects are followed by
   * hand, and sent back by buildCookieHeader.
   */
  public  Properties cookies = null;


  /**
   * Adds a new top-level entry to three parallel vectors at the same index, so a name and its two
   * sub-vectors stay aligned. Each sub-vector is seeded with one first element (a label in csub, a
   * URL in ssub). A negative linit appends the entry; otherwise WidgetUtils.findInsertPosition
   * picks the index within the range linit to size.
   */
  private static void insertEntry(Vector catv, String cname,
                                  Vector urlv, Vector csub,
                                  String surl,
                                  Vector newv, Vector ssub,
                                  String sdesc,
                                  int linit) {
    int size = catv.size();
    int i = linit < 0 ? size
              : WidgetUtils.findInsertPosition(catv, cname,
                                               linit, size);

    // The sub-vectors are inserted before they are filled, so the same objects end up in urlv and
    // newv.
    catv.insertElementAt(cname, i);
    urlv.insertElementAt(csub, i);
    newv.insertElementAt(ssub, i);
    csub.addElement(surl);
    ssub.addElement(sdesc);
  }

  /**
   * Two-vector form of insertEntry: it keeps a label and its URL at the same index. A negative
   * linit appends, and otherwise the position comes from findInsertPosition starting at linit.
   */
  private static void insertPair(Vector listv, String desc,
                                 Vector urlv,
                                 String url, int linit) {
    int size = listv.size();
    int i = linit < 0 ? size
            : WidgetUtils.findInsertPosition(listv, desc,
                                             linit, size);
    listv.insertElementAt(desc, i);
    urlv.insertElementAt(url, i);
  }

  /**
   * Builds the static catalog. It resolves the localized labels, adds the placeholder category at
   * index 0, reads the built-in cat/init.htm, and then, if any category was read, derives
   * catCount, extraCat, defaultCat and favLimit, snapshots the names, and reads an extra catalog
   * from the SITE_ADD preference. catNames is not empty when extractLinks runs, so parseLinks
   * works in catalog mode.
   */
  private void loadLists() {
    hostLabel    = word.bracket("Sel_Host");
    siteLabel    = word.bracket("Sel_Site");
    fileList     = word.getList("Files", true);
    siteList     = word.getList("Sites", true);
    dateList     = word.getList("Sel_Date", true);
    yearList     = word.getStringArray("Year", true);
    monthList    = word.getStringArray("Month", true);
    dayList      = word.getStringArray("Day", true);
    // Yields the keys at indices 0 to 3 that loadPuzzle's switch maps to short months, months,
    // short weekdays and weekdays.
    monthNames   = WidgetUtils.parseFields("MMM,MMMM,EEE,EEEE",
                                ",", FileConstants.emptyBytes, 4);

    // Index 0 is the prompt entry: its label vector holds the host prompt, and its URL vector
    // holds "", so selecting it loads nothing.
    insertEntry(catNames, word.bracket("Sel_LR"), catUrls, new Vector(1),
                word.bracket("Dir_Host"), catDescs, new Vector(1), "", -1);
    catLocation = word.localize("CatLoc");
    catNewsName = word.localize("CatNews");

    extractLinks("cat/init.htm", catNames, catUrls, catDescs,
                 FileConstants.puzzleExtensions);
    // A size of 1 means only the placeholder is left, so nothing was parsed from the built-in
    // catalog.
    if (catNames.size() <= 1) {
      word.showErrorIfAny("*Cat_I", "");
    } else {
      Vector vcats = WidgetUtils.vectorAt(catDescs, 1);
      catCount = vcats.size();
      if (catCount > 3) {
        extraCat = WidgetUtils.stringAt(vcats, 3);
      }
      defaultCat = WidgetUtils.stringAt(catNames, 2);
      favLimit = WidgetUtils.vectorAt(catUrls, 2).size();
      catNamesCopy = (Vector)catNames.clone();

      // An empty preference, or one that is only the scheme, fails the length test, so no request
      // is made.
      String catAddUrl = word.getPref("SITE_ADD");
      if (catAddUrl.length() > "http://".length()) {
        extractLinks(catAddUrl, catNames, catUrls, catDescs,
                     FileConstants.puzzleExtensions);
      }
    }
  }

  public OpenPuzzleDialog(CrozzWord word) {
    super(word, "Open_Puz");
    // Created before loadLists because openSource, reached through the catalog tasks, reports
    // through showStatus, which writes to this dialog.
    progressDialog = word.createDialog("Open&", "", word.getStringArray("Stop", false),
                                       FileConstants.allEnabled, (byte)1, false);
    loadLists();
    setLayout(new GridBagLayout());

    Insets small = new Insets(0,0,2,0), big = null;
    Font ft = word.generalFont;
    boolean reg = word.registered;
    byte y, x = 0, w = 3;

    // Rows 0 to 3 hold the category, host, site and file choices at full width (w = 3). The next
    // row holds year, month and day side by side, followed by the export count row, the button
    // row, and an optional Close row.
    y = 0;
    catChoice = WidgetUtils.createChoice(this, catNames, 0, ft);
    WidgetUtils.addToGridBag(this, catChoice, x, y++, w, 1, 1, 0, small);
    hostChoice = WidgetUtils.createChoice(this,
                                          WidgetUtils.vectorAt(catUrls,
                                                               categoryIndex),
                                          -1, ft);
    WidgetUtils.addToGridBag(this, hostChoice, x, y++, w, 1, 1, 0, small);
    siteChoice = WidgetUtils.createChoice(this, siteList, -1, ft);
    WidgetUtils.addToGridBag(this, siteChoice, x, y++, w, 1, 1, 0, small);
    fileChoice = WidgetUtils.createChoice(this, fileList, -1, ft);
    WidgetUtils.addToGridBag(this, fileChoice, x, y++, w, 1, 1, 0, small);
    yearChoice = WidgetUtils.createArrayChoice(this, yearList, -1, ft);
    WidgetUtils.addToGridBag(this, yearChoice, x, y, 1, 1, 1, 0, small);
    monthChoice = WidgetUtils.createArrayChoice(this, monthList, -1, ft);
    WidgetUtils.addToGridBag(this, monthChoice, x+1, y, 1, 1, 1, 0, small);
    dayChoice = WidgetUtils.createArrayChoice(this, dayList, -1, ft);
    WidgetUtils.addToGridBag(this, dayChoice, x+2, y++, 1, 1, 1, 0, small);

    //number of puzzles to export
    WidgetUtils.addToGridBag(this, WidgetUtils.createLabel(word, "Count", true, ft),
                             x, y, 1, 1, 0, 0, small);
    countField = WidgetUtils.createTextField(null, word, "", 3,
                                             (char)0, true, ft);
    WidgetUtils.addToGridBag(this, countField, x+1, y, 1, 1, 0, 0, small);
    saveAsButton = WidgetUtils.createButton(this, word, "SaveAs",
                                            false, ft);
    WidgetUtils.addToGridBag(this, saveAsButton, x+2, y++, 1, 1, 0, 0, small);

    regButton = WidgetUtils.createButton(this, word, "Reg", !reg, ft);
    WidgetUtils.addToGridBag(this, regButton, x, y, 1, 1, 0, 0, big);
    openButton = WidgetUtils.createButton(this, word, "Open", false, ft);
    WidgetUtils.addToGridBag(this, openButton, x+1, y, 1, 1, 0, 0, big);
    prefsButton = WidgetUtils.createButton(this, word, "Prefs", true, ft);
    WidgetUtils.addToGridBag(this, prefsButton, x+2, y++, 1, 1, 0, 0, big);
    if (word.epocPlatform) {
      closeButton = WidgetUtils.createButton(this, word, "Close", true, ft);
      WidgetUtils.addToGridBag(this, closeButton, x, y++, 1, 1, 0, 0, big);
    }

    positionDialog(true, false, -1);

    //check whether SSL is supported...
    try {
      // On the epoc platform, SSL counts as available when the handler class loads. Elsewhere the
      // provider is registered and the protocol handler property is checked, set if needed, and
      // checked again. Any exception leaves useSsl unchanged.
      if (word.epocPlatform) {
        Class.forName("com.symbian.net.www.protocol.https.Handler");
        useSsl = true;
      } else {
        Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
        useSsl = word.getSystemProperty("java.protocol.handler.pkgs", "")
                 .equals("com.sun.net.ssl.internal.www.protocol");

        if (!useSsl) {
          Properties ps = System.getProperties();
          ps.put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
          System.setProperties(ps);
          //try again...
          useSsl = word.getSystemProperty("java.protocol.handler.pkgs", "")
                   .equals("com.sun.net.ssl.internal.www.protocol");
        }
      }
    } catch (Exception e) {}

    // The first empty cookie set; openSource dereferences cookies for some hosts, so it must exist
    // before any request.
    resetCookies(true);

    // Unregistered users start in category 1 at the host named "Samples", if there is one. The
    // local categoryIndex here shadows the field and holds a host index.
    if (!reg) {
      selectCategory(1, true);
      int categoryIndex = hostNames.indexOf("Samples");
      if (categoryIndex >= 0) {
        selectHost(categoryIndex, 0, true);
      }
    }
  }

  /**
   * Returns true when the task counts as failed or stopped. Non-HTTP tasks leave result at 99 and
   * so return false. HTTP tasks block on the modal progress dialog, and its result decides: 0 (the
   * Stop button) or less means failure, and finishTask's clean-finish path sets 99.
   */
  public boolean runTask(String task, Object[] params, boolean isHttp) {
    //initialize (or create new when reusing for another task) and run thread
    int result = 99;
    // A thread marked oneShot is discarded, so a stopped request cannot take the next task.
    if (requestThread == null || requestThread.oneShot) {
      requestThread = new RequestThread(this, requestCount++);
    }
    requestThread.submit(task, params, isHttp);

    if (isHttp) {
      progressDialog.setButton(0, true, 0, "Stop");
      progressDialog.setVisible(true);
      result = progressDialog.result;
      // After Stop, the thread is retired and the shared streams are closed at once, without
      // waiting for the thread.
      if (result == 0) {
        requestThread.oneShot = true;
        finishTask(null, null, false); //close connection
      }
    }
    return result <= 0;
  }

  /**
   * Closes and clears sourceStream, zip and outStream, ignoring close errors, so repeated calls
   * are harmless. A null error means cleanup only. Without retry, the error is shown through word.
   * With retry, an empty error closes the progress dialog with result 99, and a non-empty one
   * keeps the dialog open to show the error (with Close on the epoc platform and the Stop button
   * disabled elsewhere).
   */
  public void finishTask(String error, String excerpt, boolean retry) {
    if (sourceStream != null) {
      try {
        sourceStream.close();
      } catch (IOException e) {}
      sourceStream = null;
    }
    if (zip != null) {
      try {
        zip.close();
      } catch (IOException e) {}
      zip = null;
    }
    if (outStream != null) {
      try {
        outStream.close();
      } catch (IOException e) {}
      outStream = null;
    }
    if (error == null) {
      return;
    }

    if (!retry) {
      word.showErrorIfAny(error, excerpt);
    } else if (error.length() == 0) {
      progressDialog.setButton(0, true, 99, null);
      progressDialog.close();
    } else {
      if (word.epocPlatform) {
        progressDialog.setButton(0, true, -1, "Close");
      } else {
        progressDialog.setButton(0, false, -1, null);
      }
      progressDialog.showError(error, excerpt);
    }
  }

  /**
   * When text starts with a known update prefix, only that prefix plus "..." is shown. For
   * example, a catalog URL that begins with prefix P is displayed as P followed by "...".
   */
  public void showStatus(String caption, String text) {
    //shorten update status messages
    if (text != null && text.startsWith("http://")) {
      String prefix;
      for (int i = 0; i < updatePrefixes.size(); ++i) {
        prefix = WidgetUtils.stringAt(updatePrefixes, i);
        if (text.startsWith(prefix)) {
          text = prefix+"...";
          break;
        }
      }
    }
    progressDialog.showMessage(caption, text);
  }

  public void showStatusCount(String caption, int traffic) {
    progressDialog.showMessage(caption, Integer.toString(traffic));
  }

  public void applyFont(Font ft) {
    if (ft == null) {
      return;
    }
    super.applyFont(ft);
    progressDialog.applyFont(ft);
  }

  /**
   * Opens inputStream for a URL, an archive entry, a class-path resource or a local file, and
   * returns an error key or "". For a URL ending in a directory separator, item names the file
   * inside it. For an archive, item names the entry, and the archive stays open in the zip field
   * until finishTask.
   */
  public String openSource(String url, String item) {
    String err = ""; //no error
    // A suffix starting "#." is dropped before opening; for example, "page.htm#.puz" opens
    // "page.htm". A match at index 0 is left alone.
    int suffixPos = url.indexOf("#.");
    if (suffixPos > 0) { //cut off the page suffix
      url = url.substring(0, suffixPos);
    }
    showStatus("Open&", url);
    inputStream = null;

    try {
      if (isUrl(url)) {
        URLConnection conn = new URL(url).openConnection();

        // The cast covers both http and https connections; ftp connections are read directly.
        if (!url.startsWith("ftp://")) {
          HttpURLConnection http = (HttpURLConnection)conn;
          // Hosts containing this domain have redirects followed here, so that cookies from each
          // hop are stored and sent with the next request.
          if (url.indexOf(".nytimes.com") < 0) {
            http.setInstanceFollowRedirects(true);
          } else {
            //redirects are followed manually to keep the cookies
            http.setInstanceFollowRedirects(false);
            if (!cookies.isEmpty()) {
              http.setRequestProperty("Cookie", buildCookieHeader(cookies));
            }
            http.connect();
            readCookies(http, cookies);

            //recursive call to handle 302 response...
            String location;
            // On a 302 with a Location header, the target is resolved against the current URL and
            // opened recursively, carrying the collected cookies.
            if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP &&
                (location = http.getHeaderField("Location")) != null) {
              showStatus(null, location);
              return openSource(resolveUrl(url, location), null);
            }
          }
          inputStream = http.getInputStream();
        } else {
          inputStream = conn.getInputStream();
        }
      } else if (WidgetUtils.endsWithIgnoreCase(url, FileConstants.zipExtension, -1)) {
        // The entry is looked up by name in item.
        zip = new ZipFile(url);
        inputStream = zip.getInputStream(zip.getEntry(item));
      } else {
        //built-in catalog and sample files are read from the class path
        boolean builtin = url.startsWith("cat/") ||
                          url.startsWith("samples/");

        // Paths under cat/ and samples/ are read as class-path resources, which gives null
        // (reported as "*Conn") when absent.
        inputStream = builtin ? getClass().getResourceAsStream(url)
                        : new FileInputStream(url.endsWith(word.fileSeparator) ?
                                              new File(url, item) :
                                              new File(url));
      }

      if (inputStream == null) {
        err = "*Conn";
      }
    } catch (MalformedURLException e) {
      err = "*Host!";
    } catch (ZipException e) {
      err = "*Zip_Op";
      if (zip != null) {
        try {
          zip.close();
        } catch (IOException ex1) {}
      }
      zip = null;
    } catch (IOException e) {
      err = "*Host_I";
    }
    return err;
  }

  /**
   * Replaces the cookie set with a new empty one; existing connections keep no reference to the
   * old set.
   */
  public final void resetCookies(boolean all) {
    cookies = new Properties();
  }

  /**
   * Joins all cookies into a single Cookie header value, each followed by a path attribute. For
   * cookies A=1 and B=2 it gives A=1; $Path="/"; B=2; $Path="/", in the Properties enumeration
   * order.
   */
  private String buildCookieHeader(Properties pp) {
    int i = 0;
    StringBuffer sb = WidgetUtils.getBuffer();

    for (Enumeration en = pp.propertyNames(); en.hasMoreElements(); ++i) {
      if (i > 0) {
        sb.append(';');
        sb.append(' ');
      }
      String key = (String)en.nextElement();
      sb.append(key);
      sb.append('=');
      sb.append(pp.getProperty(key));
      sb.append(';');
      sb.append(" $Path=\"/\"");
    }
    return sb.toString();
  }

  /**
   * Streams sourceStream into the file. outStream is left open in the field for finishTask to
   * close, and an I/O failure is reported as "*Copy_IO".
   */
  public String copyTo(String sourceUrl, String cookieAndPost, File file) {
    String error = ""; //no error
    showStatus("Copy&", null);

    try {
      outStream = new FileOutputStream(file);
      copyStream(sourceStream, outStream);
    } catch (IOException e) {
      error = "*Copy_IO";
    }
    return error;
  }

  /**
   * Copies in 1 KB chunks until end of stream; zero-length reads write nothing, and neither stream
   * is closed here.
   */
  public void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] data = new byte[1024];
    for (int i; (i = in.read(data)) != -1; ) {
      if (i > 0) {
        out.write(data, 0, i);
      }
    }
  }

  /**
   * Prepares the file list or date pickers for a selected site URL and returns an error key or "".
   * It handles an archive (copied to the temp directory first when remote), an open-file dialog
   * for "/", a local directory, a quoted date pattern, or a remote page or generated sequence to
   * parse for links.
   */
  private String loadPuzzle(String url) {
    currentSource = url;
    // A leading quote marks a SimpleDateFormat pattern; an empty URL is not a date source.
    dateMode = url.length() > 0 && url.charAt(0) == '\'';
    String err = ""; //no error
    String zipEntries;

    dateParams = null;
    int zipPos = currentSource.indexOf("|");

    // With zipPos as the end bound, an archive name followed by "|..." still counts as an archive.
    if (WidgetUtils.endsWithIgnoreCase(url, FileConstants.zipExtension, zipPos)) {
      ZipFile zip = null;
      Vector ignore = FileConstants.emptyVector;

      // The comma-separated ignore list starts three characters after the '|', and the URL is cut
      // back to the archive name.
      if (zipPos > 0) {
        //entries to skip are listed after the archive name
        ignore = WidgetUtils.parseFields(url.substring(zipPos+3),
                                     ",", FileConstants.emptyBytes, 3);
        currentSource = url = url.substring(0, zipPos);
      }

      //copy a remote archive before reading its entries...
      try {
        // A remote archive is copied to the temp directory under its base name through the
        // copyFile task, and the entries are then read from the local copy.
        if (isUrl(url)) {
          File file = new File(word.tmpDir, baseName(url, "/"));

          if (runTask("copyFile", new Object[]{url, "", file}, true)) {
            return "*Copy_IO";
          }
          currentSource = file.getAbsolutePath();
        }
        // This local zip shadows the field; the finally block closes it, so only the entry names
        // remain afterwards.
        zip = new ZipFile(currentSource);
        fileLabels = new Vector(20);
        fileEntries = new Vector(20);
        for (Enumeration en = zip.entries(); en.hasMoreElements(); ) {
          zipEntries = ((ZipEntry)en.nextElement()).getName();
          // Labels are entry names up to the first '.', so "puzzles/a.puz" is listed as
          // "puzzles/a".
          if (dirFilter.accept(null, zipEntries) && !ignore.contains(zipEntries)) {
            fileEntries.addElement(zipEntries);
            fileLabels.addElement(WidgetUtils.substringTo(zipEntries, 0, '.', 0));
          }
        }
      } catch (ZipException e) {
        err = "*Zip_E";
      } catch (IOException e) {
        err = "*Zip_IO";
      } finally {
        if (zip != null) {
          try {
            zip.close();
          } catch (IOException e) {}
        }
      }
      return err;
    } //end of ZIP check
    else if (localMode) { //local filesystem?
      // A source of "/" means the user picks a file. Registered users can also pick an archive,
      // and the title gets the archive extension appended after a comma.
      if (currentSource.equals("/")) {
        if (openDialog == null) {
          openDialog = new FileDialog(word, word.localize("Open.Puz"), FileDialog.LOAD);
        }
        if (word.registered) {
          openDialog.setFilenameFilter(dirFilterWithZip);
          zipEntries = openDialog.getTitle();
          openDialog.setTitle(WidgetUtils.ensureSuffix(zipEntries,
                                new StringBuffer().append(',').append(FileConstants.zipExtension).toString()));
        } else {
          openDialog.setFilenameFilter(dirFilter);
        }
        openDialog.setVisible(true);
        word.timestamp = System.currentTimeMillis();
        // getFile returns null on cancel, which ends the load with no error.
        zipEntries = openDialog.getFile();
        if (zipEntries == null) {
          return "";
        }
        currentSource = openDialog.getDirectory();

        // A chosen archive is reloaded as its full path, so the ZIP branch above lists its
        // entries.
        if (WidgetUtils.endsWithIgnoreCase(zipEntries, FileConstants.zipExtension, -1)) {
          return loadPuzzle(new StringBuffer().append(currentSource).
                                    append(zipEntries).toString());
        }
        // The directory is listed, and puzzleIndex becomes the position of the chosen file. If the
        // file does not pass the directory filter, the directory error (if any) is returned and
        // nothing is opened.
        err = loadDirectory(currentSource, zipEntries);
        if (err.length() > 0 | !fileEntries.contains(zipEntries)) {
          return err; //could not load puzzle file
        }

        // The dialog is closed before reading; loadNext returns true on failure, which maps to
        // "*Puz_Op".
        savePrefs();
        if (loadNext(0)) {
          err = "*Puz_Op";
        }
        return err;
      }
      else if (currentSource.endsWith(word.fileSeparator)) {
        // A path ending in a separator is listed as a directory, with the first file selected.
        return loadDirectory(currentSource, null);
      }
    } //end of localMode section

    // Date source layout: a pattern, then "|D:" with the date parameters, then optional
    // "|KEY:values" name overrides. dateList is used as a placeholder file list, so the file
    // choice and Open button are enabled.
    if (dateMode) {
      fileLabels = fileEntries = dateList;
      zipPos = currentSource.indexOf("|");

      String dateFormat;
      Vector fNames = WidgetUtils.parseFields(currentSource.substring(zipPos+1), "|", //url=date sequence
                                      FileConstants.emptyBytes, 2);

      dateFormat = WidgetUtils.stringAt(fNames, 0); //DateFormat sequence
      // The first field after the pattern must be a 'D' entry, and its parameters start two
      // characters in, after the key and its separator.
      if (dateFormat.charAt(0) != 'D') {
        return "*Param";
      }

      // Index 1 is the start date and index 2 the end date, so fewer than three values cannot
      // describe a range.
      dateParams = WidgetUtils.parseFields(dateFormat.substring(2), ",",
                                           FileConstants.dateCodes, 5);
      if (dateParams.size() < 3) {
        return "*Param";
      }

      currentSource = currentSource.substring(0, zipPos);
      startDate = WidgetUtils.calendarAt(dateParams, 1);
      endDate = WidgetUtils.calendarAt(dateParams, 2);
      // Only a proper range fills the date choices, starting at the end date (the latest day).
      if (!startDate.after(endDate)) {
        setDateFrom(endDate);
      }
      //optional overrides of month and weekday names
      dateSymbols = null;
      // A single field means there are no overrides, so loadNext formats with the default US
      // symbols.
      int overrideCount = fNames.size();
      if (overrideCount == 1) {
        return "";
      }

      dateSymbols = new DateFormatSymbols(Locale.US);
      Vector dateStrings;
      String[] fullNames;
      String dateStr;
      int key, count;

      for (int j = 1; j < overrideCount; ++j) {
        zipEntries = WidgetUtils.stringAt(fNames, j);
        zipPos = zipEntries.indexOf(':');
        // The key before ':' must be one of the four monthNames entries. An unknown key drops all
        // overrides and fails with "*Param".
        switch (key = monthNames.indexOf(zipEntries.substring(0, zipPos))) {
          case 0: fullNames = dateSymbols.getShortMonths();
                  break;
          case 1: fullNames = dateSymbols.getMonths();
                  break;
          case 2: fullNames = dateSymbols.getShortWeekdays();
                  break;
          case 3: fullNames = dateSymbols.getWeekdays();
                  break;
          default: //key not found in monthNames
                   dateSymbols = null;
                   return "*Param";
        }
        dateStrings = WidgetUtils.parseFields(zipEntries.substring(zipPos+1),
                                      ",", FileConstants.emptyBytes, 12);
        // Extra values beyond the array length are ignored, and "~" keeps the default name. For
        // example, "MMM:~,Fev" keeps the first short month name and replaces the second.
        count = Math.min(fullNames.length, dateStrings.size());
        for (int k = 0; k < count; ++k) {
          dateStr = WidgetUtils.stringAt(dateStrings, k);
          if (!dateStr.equals("~")) { //use original symbol if '~'
            fullNames[k] = dateStr;
          }
        }
        switch (key) {
          case 0: dateSymbols.setShortMonths(fullNames);
                  break;
          case 1: dateSymbols.setMonths(fullNames);
                  break;
          case 2: dateSymbols.setShortWeekdays(fullNames);
                  break;
          case 3: dateSymbols.setWeekdays(fullNames);
                  break;
        }
      }
    }
    else { //remote or catalog page: http://, ftp://...
      // Any other source is parsed as a link page or generated sequence, with an empty catalog
      // vector so extractLinks runs in list mode into fresh vectors.
      extractLinks(currentSource, FileConstants.emptyVector, fileLabels = new Vector(50),
                   fileEntries = new Vector(50), FileConstants.primaryExtensions);
    }
    return "";
  }

  /**
   * Only the three schemes count; a null or other string gives false.
   */
  public static boolean isUrl(String url) {
    return (url != null &&
            (url.startsWith("http://") ||
             url.startsWith("ftp://") ||
             url.startsWith("https://")));
  }

  /**
   * Rights are judged only by the presence of a cookie named ERIGHTS.
   */
  private final boolean hasRights() {
    return cookies.containsKey("ERIGHTS");
  }

  /**
   * Reads the page in sourceStream. It succeeds ("") only when the rights cookie is already held
   * and a line contains the premium page title; otherwise it returns "*Log!", or "*Log_IO" on a
   * read error.
   */
  public String checkLogin(String header, String logOrRights) {
    String err = "*Log!";
    boolean rights = hasRights();
    try {
      BufferedReader dis = new BufferedReader(new InputStreamReader(sourceStream));
      showStatus("Check&", word.localize("NYTR"));
      for (String line; (line = dis.readLine()) != null; ) {
        if (rights && line.indexOf("<title>The New York Times: Premium") >= 0) {
          err = "";
          break;
        }
      }
    } catch (IOException e) {
      err = "*Log_IO";
    }
    return err;
  }

  /**
   * Header index 0 is the status line for HTTP connections, so the scan starts at 1 and stops at
   * the first missing key (with at most 199 headers). For "Set-Cookie: A=1; Path=/", splitting on
   * '=' and ';' stores A as 1. A later cookie with the same name replaces the earlier value.
   */
  private void readCookies(URLConnection conn, Properties cs){
    String key;

    for (int i = 1; i < 200; ++i) {
      if ((key = conn.getHeaderFieldKey(i)) == null) {
        break;
      }
      if (key.equalsIgnoreCase("Set-Cookie")) {
        StringTokenizer st =
          new StringTokenizer(conn.getHeaderField(i), "=;");
        if (st.hasMoreElements()) {
          cs.put(st.nextToken().trim(), st.nextToken().trim());
        }
      }
    }
  }

  /**
   * Expands a list of sequence fields, separated by '|', into label and URL pairs by formatting
   * fPattern, and tSize when given, with MessageFormat. Field j fills placeholder {j}. Each field
   * starts with a key letter found in "SIDCMBX!", followed by values parsed with that key's code
   * table. An unknown key, a missing table or an empty field adds nothing at all.
   */
  private void addDateEntries(String formatList, Vector tTexts,
                              String tSize, Vector tUrls,
                              String fPattern, int linit) {
    //expands date, number, letter and text sequences into links
    Vector dateFormats = WidgetUtils.parseFields(formatList, "|",
                                         FileConstants.emptyBytes, 3);
    String fLabel = null, formatStr = null;
    int fSize = dateFormats.size();
    int i, range, maxRange = 0;

    if (fSize == 0) {
      return;
    }
    char dataKey, formatKeys[] = new char[fSize];
    Vector curDn, curDv;
    byte[] codeTable;

    // The first pass turns every field into a value vector and records the longest range. The
    // second pass builds one entry per step of that range.
    for (int j = 0; j < fSize; ++j) {
      formatStr = WidgetUtils.stringAt(dateFormats, j);
      dataKey = formatStr.charAt(0); //first character identifies the entry
      formatKeys[j] = dataKey;
      i = "SIDCMBX!".indexOf(dataKey);

      if (i < 0 || (codeTable = FileConstants.codeTable[i]) == null) {
        return;
      }

      curDn = WidgetUtils.parseFields(formatStr.substring(2), ",",
                                      codeTable, 5);
      range = curDn.size();
      if (range == 0) {
        return;
      }

      numbering: {
        switch (dataKey) {
          // The vector holds the first issue text at index 0, a step parameter at 1, and a start
          // and end date at 2 and 3. The number of steps from end back to start gives the issue
          // count. For example, first issue 100 over 5 dates gives the vector [104, 100], so the
          // second pass counts down from 104.
          case 'B': { //issue numbers counted along a date range
            String firstIssue = WidgetUtils.stringAt(curDn, 0);
            int firstNumber = WidgetUtils.parseIntOrZero(firstIssue);
            startDate = WidgetUtils.calendarAt(curDn, 2);
            currentDate = WidgetUtils.calendarAt(curDn, 3);
            for (range = 1; currentDate.after(startDate); ++range) {
              WidgetUtils.adjustDate(currentDate, -1, true, curDn, 1);
            }
            int lastIssue = firstNumber + range - 1;
            curDn.setElementAt(new Integer(lastIssue), 0);
            curDn.setElementAt(new Integer(firstNumber), 1);
            curDn.setSize(2);
            // A plain number up to 999 needs no pattern. A leading zero or a larger number is
            // rewritten as an 'I' field so the padding code below applies.
            if (firstIssue.charAt(0) != '0' && lastIssue <= 999) {
              break numbering;
            }
            //needs a number format like an 'I' entry
            formatStr = new StringBuffer().append("I:").
                     append(lastIssue).append(",").
                     append(firstIssue).toString();
            break;
          }
          case 'C': {
            char firstLetter = ((Character)curDn.elementAt(0)).charValue();
            // The inclusive letter span; for example, 'A' to 'E' gives a range of 5.
            range = ((Character)curDn.elementAt(1)).charValue() - firstLetter + 1;
            break numbering;
          }
          case 'D': {
            startDate = WidgetUtils.calendarAt(curDn, 1);
            currentDate = WidgetUtils.calendarAt(curDn, 2);
            // Dates are inserted at index 0 while stepping back from the end date, so the vector
            // runs from the earliest date to the latest.
            curDv = new Vector(40);
            curDv.insertElementAt(currentDate.getTime(), 0);
            for (range = 1; currentDate.after(startDate); ++range) {
              WidgetUtils.adjustDate(currentDate, -1, true, curDn, 0);
              curDv.insertElementAt(currentDate.getTime(), 0);
            }
            curDn = curDv;
            break numbering;
          }
          case 'I':
            break;
          default:
            break numbering;
        }

        //number range: add zero padding or digit grouping to the patterns
        int startVal = WidgetUtils.intAt(curDn, 0),
            endVal = WidgetUtils.intAt(curDn, 1);
        // The first and last values are taken as text from formatStr so their written width can be
        // kept. If the range is reversed, both the numbers and the texts are swapped.
        int k = formatStr.indexOf(",", 2);
        String firstStr = formatStr.substring(2, k), lastStr;
        int lastStart = k + 1;
        k = formatStr.indexOf(",", lastStart);
        if (k < 0) {
          k = formatStr.length();
        }
        if (startVal > endVal) {
          lastStr = firstStr;
          firstStr = formatStr.substring(lastStart, k);
          int swap = startVal;
          startVal = endVal;
          endVal = swap;
        } else {
          lastStr = formatStr.substring(lastStart, k);
        }
        range = endVal - startVal + 1;
        int width;
        String padding;
        // A first value with leading zeros sets a zero-padded width; for example, "001" gives
        // {j,number,000}, so 7 is written as "007". Otherwise values above 999 get a '#' pattern
        // of the last value's width, because the default number format would write 1234 as
        // "1,234".
        if (firstStr.charAt(0) == '0' && (width = firstStr.length()) > 1) {
          padding = "000000";
        } else {
          if (endVal <= 999) {
            break numbering;
          }
          padding = "######";
          width = lastStr.length();
        }
        String plain = new StringBuffer().append("{").
                       append(j).append('}').toString();
        formatStr = new StringBuffer().append("{").append(j).
                 append(",number,").append(padding.substring(0, width)).
                 append('}').toString();
        // The plain placeholder is replaced in both the URL pattern and the label pattern, so they
        // format identically.
        fPattern = WidgetUtils.replaceAll(fPattern, plain, formatStr);
        if (tSize != null) {
          tSize = WidgetUtils.replaceAll(tSize, plain, formatStr);
        }
      }
      maxRange = Math.max(maxRange, range);
      dateFormats.setElementAt(curDn, j);
    }
    MessageFormat mft = new MessageFormat(fPattern);
    MessageFormat mfs = tSize != null ? new MessageFormat(tSize) : null;
    Object pattern[] = new Object[fSize];
    Object value = null;
    int first, last;

    for (int n = 0; n < maxRange; ++n) {
      for (int m = 0; m < fSize; ++m) {
        curDv = WidgetUtils.vectorAt(dateFormats, m);
        range = curDv.size();
        switch (dataKey = formatKeys[m]) {
        case 'B':
        case 'I':
          first = WidgetUtils.intAt(curDv, 0);
          last = WidgetUtils.intAt(curDv, 1);
          value = new Integer(first > last ? first-n : first+n);
          if (range > 2 && curDv.indexOf(value,2) > 0) {
            value = null; //excluded value
          }
          break;
        case 'C':
          first = ((Character)curDv.elementAt(0)).charValue();
          value = new Character((char)(first+n));
          if (range > 2 && curDv.indexOf(value,2) > 0) {
            value = null; //excluded value
          }
          break;
        case 'D':
          value = curDv.elementAt(n);
          break;
        // For example, with values a and b over four steps, 'M' gives a, b, a, b and 'S' gives a,
        // b, b, b. A "~" supplies empty text, and "0" is used as the name source for the label.
        case 'M':
        case 'S':
          //'M' repeats its values, 'S' stays on the last one
          formatStr = WidgetUtils.stringAt(curDv,
                                   dataKey == 'M' ? n%range
                                                  : Math.min(n,range-1));
          if (formatStr.equals("~")) {
            value = "";
            formatStr = "0";
          } else {
            value = formatStr;
          }
          break;
        default:
          break;
        }
        if (value == null) {
          break;
        }
        pattern[m] = value;
        // Without a label pattern, the label is field 0's value: a cleaned name for text, or
        // toString for numbers, letters and dates.
        if (m == 0) {
          fLabel = value instanceof String ? WidgetUtils.cleanName(formatStr)
                                           : value.toString();
        }
      }
      if (value != null) {
        insertPair(tTexts, mfs != null ? mfs.format(pattern) : fLabel,
                   tUrls, mft.format(pattern), linit);
      }
    }
  }

  private void extractLinks(String pageUrl, Vector catv,
                            Vector tTexts, Vector tUrls,
                            String[] fExtensions) {
    int b1, bTokens;
    if (catv.isEmpty() && (bTokens = pageUrl.indexOf("|")) > 0 &&
        (b1 = pageUrl.indexOf('{')) >= 0 && b1 < bTokens) {
      //generated sequence instead of a page to read
      b1 = pageUrl.lastIndexOf("/", b1) + 1;
      baseUrl = pageUrl.substring(0, b1);

      addDateEntries(pageUrl.substring(bTokens+1), tTexts, null,
                     tUrls, pageUrl.substring(b1, bTokens), -1);
    } else {
      runTask("extractLinks2",
        new Object[]{pageUrl, "", catv, tTexts, tUrls, fExtensions},
        isUrl(pageUrl));
    }
  }

  /**
   * Scans an HTML page in sourceStream line by line and returns an error key or "". In catalog
   * mode (catv not empty), <DT> headings name categories, and the links that follow are added to
   * that category's label and URL vectors. In list mode (catv empty), the links go directly into
   * listv and tUrls. Only links that end in one of fExtensions, directory links in catalog mode,
   * "#" links in catalog mode, or sequence links are kept.
   */
  public String parseLinks(String pageUrl, String item, Vector catv,
                           Vector listv, Vector tUrls,
                           String[] fExtensions) {
    int i = 0, b1, b2, bTokens;
    boolean update = false;
    Vector listu = null,
           listc = null;

    boolean catsLoaded = !catv.isEmpty(); //cats loaded? (append flag on)
    String currentCat = "";
    String err = "";

    // Only the placeholder means the initial load (update), where new categories are appended.
    // Otherwise links that appear before the first heading go into defaultCat.
    if (catsLoaded) {
      if (catv.size() == 1) {
        update = true;
      } else {
        i = catv.indexOf(defaultCat);
        listu = WidgetUtils.vectorAt(listv, i);
        listc = WidgetUtils.vectorAt(tUrls, i);
      }
    } else {
      listu = listv;
      listc = tUrls;
    }

    String[] hrefTags = { "<A HREF", "<a href", "<A href", "<a HREF" },
             endATags = { "</A>", "</a>" },
             baseTags = { "<BASE HREF", "<base href", "<base HREF", "<BASE href" },
             descTags = { "<DT>", "<dt>" },
             endTags  = { "</TD>", "</td>" },
             bodyTags = { "</HTML>", "</html>" };

    String text, url;
    baseUrl = pageUrl;

    try {
      BufferedReader dis = new BufferedReader(new InputStreamReader(sourceStream));
      showStatus("Extract&", "0");
      for (String dLine, line; (line = dis.readLine()) != null; ) {
        if (line.length() == 0) {
          continue;
        }
        String urlS;
        b1 = WidgetUtils.indexOfAny(line, baseTags, 0);
        if (b1 >= 0 && (urlS = WidgetUtils.substringBetween(line, b1, '"', '"')) != null) {
          baseUrl = urlS; //BASE tag changes the base of relative links
        }

        bTokens = 0;
        while (true) {
          if (catsLoaded) {
            i = WidgetUtils.indexOfAny(line, descTags, bTokens);
          }
          b1 = WidgetUtils.indexOfAny(line, hrefTags, bTokens);
          // A heading that comes before the next link switches the current category; its text runs
          // from after the 4-character tag up to the next '<'.
          if (catsLoaded && i >= 0 && (i < b1 || b1 < 0)) { //<DT> starts a category
            i += 4;
            int nextTag = line.indexOf('<', i);
            currentCat = line.substring(i, nextTag < 0 ? line.length() : nextTag).trim();
            localMode = currentCat.equals(catLocation);

            //save before changing
            if (listu != null) {
              // Vectors that are finished are trimmed before the lists are switched.
              listu.trimToSize();
              listc.trimToSize();
            }
            i = catv.indexOf(currentCat);
            if (i >= 0) {
              listu = WidgetUtils.vectorAt(listv, i);
              listc = WidgetUtils.vectorAt(tUrls, i);
            } else if (currentCat.equals("$Update")) {
              listu = updateUrls;
              listc = updatePrefixes;
            } else {
              // A new category gets a placeholder label: the directory prompt for the second
              // category of the initial load, and the host prompt otherwise. During the initial
              // load the first two categories are appended; later ones are placed from index 3 on.
              i = catv.size();
              insertEntry(catv, currentCat, listv,
                          listu = new Vector(20),
                          update && i == 1 ? word.bracket("Sel_Dir") : hostLabel,
                          tUrls, listc = new Vector(20),
                          "", update && i < 3 ? -1 : 3);
            }
          }

          // A line with no further quoted href ends the scan of that line; a closing HTML tag ends
          // the whole page.
          if ((urlS = WidgetUtils.substringBetween(line, b1, '"', '"')) == null) {
            if (WidgetUtils.indexOfAny(line, bodyTags, 0) >= 0) {
              return err;
            }
            break;
          }
          b2 = b1 + urlS.length();
          url = urlS.trim();

          // In catalog mode, relative links are made absolute against the page or its BASE tag;
          // "#" links point inside the catalog and are kept as written.
          if (catsLoaded && !url.startsWith("#")) {
            url = resolveUrl(baseUrl, url);
          }

          // The link text starts after the opening tag's '>' and ends at </A>, or else </TD>. The
          // next search on this line starts there.
          bTokens = b1 = line.indexOf('>', b2) + 1; //1st char after tag
          b2 = WidgetUtils.indexOfAny(line, endATags, b1);
          if (b2 < 0) {
            b2 = WidgetUtils.indexOfAny(line, endTags, b1);
          }
          if (b2 < 0) {
            // When the text continues on the next line, an image there gives the label "??";
            // otherwise the two lines are joined and searched again.
            dLine = dis.readLine().trim(); //link text continues on the next line
            if (dLine.regionMatches(true, 0, "<IMG", 0, 4)) {
              b1 = 0;
              line = "??";
              b2 = line.length();
            } else {
              line = new StringBuffer().append(line).append(dLine).toString();
              b2 = WidgetUtils.indexOfAny(line, endATags, b1);
            }
          }
          // In local mode, entries after the first two placeholders are directory paths. "$CW"
          // means the data directory and "$DOCS" a Documents directory (prefixed with the data
          // directory's first path segment at macLevel 9). A path that does not exist is not
          // listed.
          if (catsLoaded && localMode && listc.size() >= 3) {
            if (url.equals("$CW")) {
              url = word.dataDir;
            } else if (url.equals("$DOCS")) {
              url = new StringBuffer().append(word.fileSeparator).
                    append("Documents").append(word.fileSeparator).toString();

              if (word.macLevel == 9) {
                url = new StringBuffer().append(
                        word.dataDir.substring(0, word.dataDir.indexOf('/', 1))).
                        append(url).toString();
              }
            }
            if (!(new File(url)).exists()) {
              continue; //don't list directory that was not found
            }
          }

          if (url.startsWith("#")) {
            if (!catsLoaded) {
              continue;
            }
          } else {
            // Skips links already listed by URL, and links to the premium area while its suffix is
            // still set.
            if (listc.contains(url) ||
                WidgetUtils.indexOfAny(url, premiumSuffixes, 0) >= 0) {
              continue;
            }
            int urlEnd = url.indexOf("|");

            if (urlEnd < 0) {
              urlEnd = url.length();
            } else {
              //sequence link: "|" followed by its type
              char date1stChar = '\0';
              // A sequence link must have a known key letter after '|'. Unless it is a quoted
              // local date pattern or an 'X' link, it must also contain a '{' placeholder.
              i = urlEnd + 1 >= url.length() ? -1 :
                  "SIDCMBX!".indexOf(date1stChar = url.charAt(urlEnd + 1));
              boolean bLocal = url.charAt(0) == '\'';
              if (i < 0 || !bLocal && date1stChar != 'X' && url.indexOf('{', 0) < 0) {
                continue;
              }
              // For D and B links, the first parameter must be a name in FileConstants.dayNames or
              // end in "2", or the link is skipped. Quoted local patterns have closing quotes
              // before the '|' that are left out of the extension check.
              if (date1stChar == 'D' || date1stChar == 'B') {
                urlS = WidgetUtils.substringBetween(url, urlEnd + 1,
                                                    date1stChar == 'D' ? ':' : ',', ',');
                if (FileConstants.dayNames.indexOf(urlS) < 0 &&
                    !urlS.endsWith("2")) {
                  continue;
                }
                if (bLocal) {
                  while (url.charAt(urlEnd-1) == '\'') {
                    --urlEnd;
                  }
                }
              }
            }
            // A trailing "?tqskip1=1" is left out of the extension check, so "x.puz?tqskip1=1" is
            // accepted.
            if (WidgetUtils.endsWithIgnoreCase(url, "?tqskip1=1", urlEnd)) {
              urlEnd -= "?tqskip1=1".length();
            }
            if (!WidgetUtils.endsWithAny(url, fExtensions, urlEnd) &&
                (!catsLoaded || !url.endsWith(word.fileSeparator))) {
              continue; //listed extensions only
            }
          }

          // In catalog mode, a label that already exists keeps its place and takes the newer link,
          // so a later catalog can replace an entry's URL.
          text = WidgetUtils.unquote(line.substring(b1, b2).trim(), 0, -1);
          if (catsLoaded) {
            i = listu.indexOf(text);
            if (i >= 0) { //same label: replace its link
              listc.setElementAt(url, i);
            } else {
              // The insertion start is catCount for local entries, the end for update entries, and
              // index 1 otherwise. A "|!:" link is expanded by addDateEntries, with the link text
              // as the label pattern.
              i = localMode ? catCount :
                  currentCat.equals("$Update") ? -1 : 1;
              int dateFlag = url.indexOf("|!:");
              if (dateFlag > 0) {
                addDateEntries(url.substring(dateFlag+3), listu, text, listc,
                               url.substring(0, dateFlag), i);
              } else {
                insertPair(listu, text, listc, url, i);
              }
            }
          } else {
            // In list mode, labels that look like file names are cleaned and appended in page
            // order.
            if (WidgetUtils.endsWithAny(text, fExtensions, -1)) {
              text = WidgetUtils.cleanName(text);
            }
            insertPair(listu, text, listc, url, -1);
          }
          // Progress is shown at each multiple of 10 URLs in the current list.
          int size = listc.size();
          if (size % 10 == 0) {
            showStatus(null, Integer.toString(size));
          }
        }
      }
      return err;
    } catch (IOException e) {
      err = "*Host_I";
    }
    return err;
  }

  /**
   * Splits the calendar into its year, month (0 to 11) and day and refills the three date choices
   * for it.
   */
  private void setDateFrom(GregorianCalendar gdc) {
    updateDateChoices(gdc.get(GregorianCalendar.YEAR),
                      gdc.get(GregorianCalendar.MONTH),
                      gdc.get(GregorianCalendar.DAY_OF_MONTH));
  }

  /**
   * Refills the year, month and day choices so they only offer values inside startDate to endDate,
   * and sets currentDate to the requested day clamped into that range. Months are passed 0-based
   * but listed 1-based.
   */
  private void updateDateChoices(int year, int month, int day) {
    //month: basic range 0..11
    int firstYear = startDate.get(GregorianCalendar.YEAR);
    int firstMonth = startDate.get(GregorianCalendar.MONTH);
    int lastYear = endDate.get(GregorianCalendar.YEAR);
    int lastMonth = endDate.get(GregorianCalendar.MONTH);
    int rangeStart, rangeEnd;

    WidgetUtils.fillChoiceRange(yearChoice, firstYear, lastYear,
                        1, 4, year - firstYear);

    // Month bounds are clipped only in the first and last years. For example, if the start is in
    // March of the first year and month 0 of that year is requested, the month becomes 2, and the
    // choice lists 3 to 12 with index 0 selected.
    rangeStart = year == firstYear ? firstMonth : 0;
    if (month < rangeStart) {
      month = rangeStart;
    }
    rangeEnd = year == lastYear ? lastMonth : 11;
    WidgetUtils.fillChoiceRange(monthChoice, rangeStart + 1, rangeEnd + 1, 1, 2, month - rangeStart);

    //day ranges (1..lastDay)
    rangeStart = year == firstYear && month == firstMonth ?
                 startDate.get(GregorianCalendar.DAY_OF_MONTH) : 1;
    if (year == lastYear && month == lastMonth) {
      rangeEnd = endDate.get(GregorianCalendar.DAY_OF_MONTH);
    } else {
      rangeEnd = WidgetUtils.daysInMonth(currentDate, month, year);
    }

    // gdc is moved forward and endGdc backward with adjustDate under dateParams; they give the
    // first and last days offered in this month.
    GregorianCalendar gdc = WidgetUtils.createCalendar(year, month, rangeStart);
    WidgetUtils.adjustDate(gdc, 1, false, dateParams, 0);
    int firstDay = gdc.get(GregorianCalendar.DAY_OF_MONTH);

    GregorianCalendar endGdc = WidgetUtils.createCalendar(year, month, rangeEnd);
    WidgetUtils.adjustDate(endGdc, -1, false, dateParams, 0);

    // The requested day is clamped into the offered days and then adjusted backward, so a request
    // for the 31st in a 30-day month lands on the last offered day.
    currentDate = WidgetUtils.createCalendar(year, month,
        Math.min(endGdc.get(GregorianCalendar.DAY_OF_MONTH), Math.max(firstDay, day)));
    WidgetUtils.adjustDate(currentDate, -1, false, dateParams, 0);
    day = currentDate.get(GregorianCalendar.DAY_OF_MONTH);

    // The choice is hidden while it is rebuilt, and the do-while adds at least the first day.
    dayChoice.setVisible(false);
    dayChoice.removeAll();

    do {
      dayChoice.add(WidgetUtils.padNumber(gdc.get(GregorianCalendar.DAY_OF_MONTH), 2));
      WidgetUtils.adjustDate(gdc, 1, true, dateParams, 0);
    } while (!gdc.after(endGdc));

    dayChoice.select(WidgetUtils.padNumber(day, 2));

    dayChoice.setVisible(true);
    openButton.setEnabled(true);
    saveAsButton.setEnabled(word.registered);
  }

  /**
   * Makes href absolute against a remote source page. An empty href gives source back. An already
   * absolute href, or a source that is not a URL, gives href unchanged.
   */
  private String resolveUrl(String source, String href) {
    if (href.length() == 0) {
      return source;
    }
    if (isUrl(href) || !isUrl(source)) { //already absolute or not a remote page
      return href;
    }

    String prefix = "";
    int lastPos;
    if (href.charAt(0) == '\'') { //keep leading quotes of sequence links
      lastPos = href.charAt(1) == '\'' && href.indexOf("|!:") > 0 ? 2 : 1;
      if (href.startsWith("http://", lastPos)) {
        return href;
      }
      prefix = href.substring(0, lastPos);
      href = href.substring(lastPos);
    }

    // The search starts at index 8, past the scheme, so lastPos ends the host part; a
    // root-relative href is appended after the host.
    lastPos = source.indexOf("/", 8); //end of the host part
    if (href.startsWith("/")) {
      //root reference - keep only the host
    } else { //relative to the page directory
      // A relative href is appended after the page's directory. "./" is dropped, and a single
      // "../" goes up one level: source ending /a/b/p.htm with ../x.puz gives a result ending
      // /a/x.puz.
      lastPos = source.lastIndexOf("/");
      if (href.startsWith("./")) {
        href = href.substring(2);
      } else if (href.startsWith("../")) {
        lastPos = source.lastIndexOf("/", lastPos-1);
        href = href.substring(3);
      }
      ++lastPos;
    }
    return new StringBuffer().append(prefix).append(source.substring(0, lastPos)).append(href).toString();
  }

  /**
   * Gives the file name part of a path or URL. A null separator means the local file separator for
   * relative local paths outside an archive source, and "/" otherwise.
   */
  private String baseName(String partialUrl, String separator) {
    if (separator == null) {
      separator = !isUrl(partialUrl) && !partialUrl.startsWith("/") &&
                  !WidgetUtils.endsWithIgnoreCase(currentSource, FileConstants.zipExtension, -1) ?
                  word.fileSeparator : "/";
    }
    String item = WidgetUtils.replaceAll(partialUrl, "?tqskip1=1", "");
    int lastPos = item.lastIndexOf(separator) + 1;
    int queryPos = item.lastIndexOf('?');
    // With a query, the name is taken after the last '=' (or after '?'). For example,
    // "get?id=7&f=abc.puz" gives "abc.puz". '#' characters are removed, and only the last path
    // segment is kept.
    if (queryPos >= 0) { //name taken from the last query value
      lastPos = item.lastIndexOf('=');
      lastPos = lastPos < 0 ? queryPos + 1 : lastPos + 1;
    }
    String name = WidgetUtils.replaceAll(item.substring(lastPos), "#", "");
    //keep only the last path segment of the name
    return name.substring(Math.max(name.lastIndexOf('/'),
                                   name.lastIndexOf(word.fileSeparator)) + 1);
  }

  /**
   * Asks for a save file name and returns it, or null on cancel or when the directory cannot be
   * created. The dialog remembers its directory between calls. Its first directory is the local
   * source, the open dialog's directory, extraCat, or the temp directory, tried in that order.
   */
  private String chooseSaveFile(String file, boolean toZip) {
    String separator = word.fileSeparator, newFile;
    String title = word.localize("Save.Puz");

    if (saveDialog == null) {
      saveDialog = new FileDialog(word, "", FileDialog.SAVE);
      String init = localMode ? currentSource :
                    openDialog != null ? openDialog.getDirectory() :
                    extraCat != null ? extraCat :
                    word.tmpDir;
      saveDialog.setDirectory(init);
    }
    saveDialog.setTitle(toZip ? new StringBuffer().append(title).
                        append(',').append(FileConstants.zipExtension).toString() : title);
    saveDialog.setFile(file);
    saveDialog.setVisible(true);
    word.timestamp = System.currentTimeMillis();
    word.board.requestFocus();

    file = saveDialog.getFile();
    if (file == null) {
      return null;
    }
    // On Windows CE, a name ending in '.' gets the puz extension.
    if (word.windowsCe && file.endsWith(".")) {
      file = new StringBuffer().append(file.substring(0, file.length()-1)).append(".puz").toString();
    }
    //move a directory part of the typed name to the directory
    int borderPos, slashPos = 0;

    // A directory part typed into the name moves into the dialog directory. For example, directory
    // "/d/" and name "sub/x.puz" become directory "/d/sub/" and name "x.puz".
    borderPos = file.lastIndexOf(separator);
    newFile = saveDialog.getDirectory();
    if (borderPos > 0) {
      if (newFile.endsWith(separator)) {
        if (file.startsWith(separator)) {
          ++slashPos;
        }
      } else if (!file.startsWith(separator)) {
        newFile = new StringBuffer().append(newFile).append(separator).toString();
      }
      newFile = new StringBuffer().append(newFile).append(
                file.substring(slashPos, ++borderPos)).toString();
      file = file.substring(borderPos);
    }
    File dir = new File(newFile);
    // exists is checked again after mkdirs, so a directory created at the same moment still
    // counts.
    if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
      word.showErrorIfAny("*Dir_C", newFile);
      return null;
    }
    saveDialog.setDirectory(newFile);
    return file;
  }

  /**
   * Writes the current puzzle as a .puz file named after currentUrl and returns the new name, or
   * null on cancel or error. A null directory asks the user.
   */
  public String saveAs(String directory, String fileExt) {
    String newFile = null;
    String oldFile = baseName(currentUrl, null);
    // i marks where the old extension started, and fileExt is inserted there. For example,
    // "abc.txt" with "_v" becomes "abc.puz", then "abc_v.puz". Nothing is inserted when fileExt
    // followed by '.' is already in the name.
    int i = oldFile.lastIndexOf('.');
    if (i < 0) {
      i = oldFile.length();
    }

    //force .puz extension
    if (!WidgetUtils.endsWithIgnoreCase(oldFile, ".puz", -1)) {
      newFile = new StringBuffer().append(oldFile.substring(0, i)).append(".puz").toString();
    } else {
      newFile = oldFile;
    }

    //insert fileExt before the extension unless already there
    if (fileExt.length() > 0 &&
        newFile.lastIndexOf(new StringBuffer().append(fileExt).append('.').toString()) < 0) {
      newFile = new StringBuffer().append(newFile.substring(0, i)).
                append(fileExt).append(newFile.substring(i)).toString();

    }
    if (directory == null) {
      newFile = chooseSaveFile(newFile, false);
      if (newFile == null) {
        return null;
      }
      directory = saveDialog.getDirectory();
    }

    String err = "";
    try {
      outStream = new FileOutputStream(new File(directory, newFile));
      word.writePuzzle(outStream);
    } catch (IOException e) {
      err = "*Puz_O";
    } finally {
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException e) {}
      }
    }
    // The stream is closed in finally before errors are checked; a reported error ends the save.
    if (word.showErrorIfAny(err, newFile)) {
      return null;
    }
    if (directory.equals(word.recentDir)) {
      word.addRecent(newFile);
    }
    // Saving into the directory being listed reloads that listing so the new file appears and is
    // selected.
    if (localMode && directory.equals(currentSource)) {
      if (word.showErrorIfAny(loadDirectory(directory, newFile), currentSource)) {
        return null;
      }
      WidgetUtils.fillChoice(fileChoice, fileLabels, puzzleIndex);
    }
    return newFile;
  }

  /**
   * Lists the puzzle files of a directory into fileEntries (names) and fileLabels (cleaned names).
   * puzzleIndex becomes file's position, or 0 when file is null or not found. A missing or
   * unreadable directory empties both lists and returns "*Dir!".
   */
  private String loadDirectory(String directory, String file) {
    puzzleIndex = file == null ? 0 : -1;
    File dir = new File(directory);
    String[] files;

    if (dir.exists() && (files = dir.list(dirFilter)) != null) {
      int fileCount = files.length;
      fileLabels = new Vector(fileCount);
      fileEntries = new Vector(fileCount);
      puzzleIndex = 0;
      for (int i = 0; i < fileCount; ++i) {
        String name;
        fileEntries.addElement(name = files[i]);
        fileLabels.addElement(WidgetUtils.cleanName(name));
        if (file != null && name.equals(file)) {
          puzzleIndex = i;
        }
      }
      return "";
    }
    fileLabels = fileEntries = FileConstants.emptyVector;
    return "*Dir!";
  }

  /**
   * Reads the current or next puzzle and returns true on failure. In list mode, advance moves the
   * selection by that many entries. In date mode, an advance of 1 steps one scheduled day back.
   * The Next control is enabled only while another file or an earlier date remains.
   */
  public boolean loadNext(int advance) {
    String source = currentSource, url = "";

    if (!dateMode) {
      int fileCount = fileEntries.size();
      // An index past the end (including an empty list) fails before any read.
      if (puzzleIndex >= fileCount) {
        return true;
      }
      if (advance != 0) {
        fileChoice.select(puzzleIndex += advance);
      }
      word.setNextEnabled(puzzleIndex < fileCount - 1);
      url = WidgetUtils.stringAt(fileEntries, puzzleIndex);

      // Local directories and archives keep the directory or archive as the source and pass the
      // entry as item; samples and remote pages are resolved against baseUrl instead.
      if (localMode) {
        if (source.startsWith("samples/")) {
          source = new StringBuffer().append(baseUrl).append(url).toString();
        }
      }
      else if (!WidgetUtils.endsWithIgnoreCase(currentSource, FileConstants.zipExtension, -1)) {
        source = resolveUrl(baseUrl, url);
      }
    } //end of file check
    else {
      if (advance == 1) {
        WidgetUtils.adjustDate(currentDate, -1, true, dateParams, 0);
        setDateFrom(currentDate);
      }
      Date gdc = currentDate.getTime();
      word.setNextEnabled(currentDate.after(startDate));

      //the source is a date pattern
      SimpleDateFormat sdf = dateSymbols == null ? new SimpleDateFormat(currentSource, Locale.US)
                                                 : new SimpleDateFormat(currentSource, dateSymbols);
      // The source is the date formatted with currentSource as a SimpleDateFormat pattern (quoted
      // text stays literal, with any name overrides applied); '*' characters are then removed.
      source = WidgetUtils.replaceAll(sdf.format(gdc), "*", "");
    }
    return readPuzzle(source, url);
  }

  public boolean readPuzzle(String pageUrl, String item) {
    return runTask("readPuzzle", new String[]{pageUrl, item}, isUrl(pageUrl));
  }

  /**
   * Loads one puzzle from sourceStream and returns an error key or "". During export (zipMode), a
   * .puz file is copied byte for byte without parsing, and other formats are parsed and rewritten
   * as .puz. The output goes to a separate file in the save directory, or to a new entry of
   * zipOut.
   */
  public String loadPuzzleFile(String partial, String item) {
    String err = "", url;
    try {
      url = resolveUrl(partial, item);
      String name = baseName(url, null), ext = ".puz";
      boolean pFile = WidgetUtils.endsWithIgnoreCase(name, ".puz", -1);

      // Outside export, every file is parsed, and currentUrl changes only on success.
      if (!zipMode || !pFile) {
        showStatus("Read&", null);
        err = word.loadPuzzle(new DataInputStream(sourceStream), partial, url, name);
        if (err.length() == 0) {
          currentUrl = url;
        }
      }

      if (err.length() == 0 && zipMode) {
        if (!pFile) {
          name = new StringBuffer().append(WidgetUtils.substringTo(
                   name, 0, '.', 0)).append(ext).toString();
        }
        // A separate output file is left in outStream for finishTask to close.
        if (zipOut == null) {
          outStream = new FileOutputStream(new File(saveDialog.getDirectory(), name));
          if (pFile) {
            copyStream(sourceStream, outStream);
          } else {
            word.writePuzzle(outStream);
          }
        } else {
          zipOut.putNextEntry(new ZipEntry(name));
          if (pFile) {
            copyStream(sourceStream, zipOut);
          } else {
            word.writePuzzle(zipOut);
          }
          zipOut.closeEntry();
        }
      }
    } catch (ZipException e) {
      err = "*Zip_IO";
    } catch (IOException e) {
      err = "*Puz_Op";
    }
    return err;
  }

  /**
   * Re-reads a category's update page from the update server. It only does so for categories from
   * the original catalog at index 2 or above whose label list is still at most favLimit long
   * (category 2) or 7 long (others), so a category that already grew is not fetched again.
   */
  private void updateCatalog(int categoryIndex) {
    String category = WidgetUtils.stringAt(catNames, categoryIndex);
    if (catNamesCopy.indexOf(category) < 2 ||
        WidgetUtils.vectorAt(catUrls, categoryIndex).size() >
        (categoryIndex == 2 ? favLimit : 7)) {
      return;
    }

    StringBuffer sb = WidgetUtils.getBuffer();
    if (category.equals(catNewsName)) {
      String user = word.getPref("NYT_USER"),
             password = word.getPref("NYT_PASSWORD");
      // For the news category, a rights cookie alone unlocks premium links. With a stored user and
      // password, the user chooses: 0 logs in, 2 cancels the update, and any other choice updates
      // without logging in.
      if (hasRights()) {
        premiumSuffixes[0] = null;
      } else if (user.length() > 0 && password.length() > 0) {
        int i = word.askChoice("Update",
                   useSsl ? "Log?" : "*JSSE!",
                   "LogB", new boolean[]{useSsl, true, true});

        if (i == 0) {
          // The puzzle page is fetched first to collect its cookies. The login request then sends
          // the encoded credentials, and its success unlocks premium links.
          if (!runTask("getInputStream",
                       new String[]{"http://query.nytimes.com/premium/xword/puzzles.html", ""}, true)) {
            finishTask(null, null, false);
            sb.append("https://www.nytimes.com/auth/login?is_continue=true&SAVEOPTION=YES&OQ=&log=Log+In&URI=");
            sb.append("http://query.nytimes.com/premium/xword/puzzles.html");
            sb.append("&USERID=");
            sb.append(URLEncoder.encode(user));
            sb.append("&PASSWORD=");
            sb.append(URLEncoder.encode(password));

            if (!runTask("login", new String[]{sb.toString(), ""}, true)) {
              premiumSuffixes[0] = null;
            }
            // The buffer is cleared so that the update URL built next does not contain the login
            // URL.
            sb.setLength(0);
          }
        } else if (i == 2) {
          return;
        }
      }
    } /**** end of login section ****/

    // The prefix is picked by the UPDATECAT preference, with the first prefix as fallback. Only
    // letters and digits of the category name are kept, so "Daily Puzzles!" becomes
    // DailyPuzzles.htm.
    int urlIndex = updateUrls.indexOf(word.getPref("UPDATECAT"));
    sb.append(WidgetUtils.stringAt(updatePrefixes, urlIndex < 0 ? 0 : urlIndex));
    sb.append("crozzword/cat/");
    for (int i = 0, j = category.length(); i < j; ++i) {
      char ch;
      if (!Character.isLetterOrDigit(ch = category.charAt(i))) {
        continue; //eliminate punctuation chars for category name
      }
      sb.append(ch);
    }
    sb.append(".htm");

    extractLinks(sb.toString(), catNames, catUrls, catDescs,
                 FileConstants.puzzleExtensions);
    // Favorites saved by addFavorite are read again after the favorites category is updated.
    if (categoryIndex == 2 &&
        new File(word.dataDir, "cat_fav.htm").exists()) {
      extractLinks(new StringBuffer().append(word.dataDir).
                   append("cat_fav.htm").toString(),
                   catNames, catUrls, catDescs,
                   FileConstants.puzzleExtensions);
    }
    // The category choice is refilled because parsing may have added categories.
    WidgetUtils.fillChoice(catChoice, catNames, categoryIndex);
  }

  /**
   * Deletes the favorites file and cuts category 2's lists back to their size before any favorites
   * were added.
   */
  public void resetCatalog() {
    new File(word.dataDir, "cat_fav.htm").delete();
    WidgetUtils.vectorAt(catUrls, 2).setSize(favLimit); //reset lists
    WidgetUtils.vectorAt(catDescs, 2).setSize(favLimit);
    if (categoryIndex == 2) {
      selectCategory(categoryIndex, false); //redisplay
    }
  }

  public String buildFragment(int length) {
    String fragment = "";
    // The cases fall through, so each level adds its part in front of the previous ones: 2 gives
    // "#cat#host#site", 1 gives "#cat#host", and 0 gives "#cat".
    switch(length) {
      case 2: fragment = new StringBuffer().append("#").append(
                         WidgetUtils.nestedStringAt(
                                                siteNames, hostIndex, pageIndex)
                         ).append(fragment).toString();
      case 1: fragment = new StringBuffer().append("#").append(
                         WidgetUtils.stringAt(hostNames, hostIndex)
                         ).append(fragment).toString();
      case 0: fragment = new StringBuffer().append("#").append(
                         WidgetUtils.stringAt(catNames, categoryIndex)
                         ).append(fragment).toString();
              break;
    }
    return fragment;
  }

  /**
   * Adds the current host to category 2 as label "cat: host~" with the catalog link "#cat#host"
   * and appends it as an HTML link to cat_fav.htm. A match found above index 0 means it is already
   * there.
   */
  public void addFavorite() {
    word.addFavItem.setEnabled(false);
    String cat = WidgetUtils.stringAt(catNames, categoryIndex);
    String pg = WidgetUtils.stringAt(
                      hostNames, hostIndex),
           catPage = new StringBuffer().append(cat).append(": ").
                     append(pg).append('~').toString();

    Vector catv = WidgetUtils.vectorAt(catUrls, 2);
    if (catv.indexOf(catPage) > 0) { //Already added
      return;
    }
    String url = new StringBuffer().append("#").append(cat).
                 append("#").append(pg).toString();
    String err = "";
    // Inserted from index 1, after the prompt, before the file is written; a write error is
    // reported but the entry remains.
    insertPair(catv, catPage, WidgetUtils.vectorAt(catDescs, 2), url, 1);
    DataOutputStream out = null;

    try {
      out = new DataOutputStream(new FileOutputStream(
                     new StringBuffer().append(word.dataDir).
                     append("cat_fav.htm").toString(), true));
      word.writeField(out, "", word.htmlLink("href", url, catPage, true), true);
    } catch (FileNotFoundException e) {
      err = "*Fav_C";
    } catch (IOException e) {
      err = "*Fav_O";
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {}
      }
    }
    word.showErrorIfAny(err, "cat_fav.htm");
  }

  /**
   * The dialog is closed before preferences are saved, and both Open and Close go through here.
   */
  private void savePrefs() {
    close();
    word.savePrefs();
  }

  /**
   * Does nothing until a source has been loaded and Open is enabled.
   */
  public void confirm() {
    if (openButton.isEnabled()) {
      savePrefs();
      loadNext(0);
    }
  }

  public void actionPerformed(ActionEvent event) {
    Object item = event.getSource();

    if (item == openButton) {
      confirm();
    }
    else if (item == prefsButton) {
      word.handlePrefs();
    }
    else if (item == saveAsButton) {
      // Export count: 10000 when the field is empty. A non-numeric entry reads as 0 and exports
      // nothing. List sources are capped at the files from the selection to the end.
      int count = 10000;
      boolean listMode = localMode || !dateMode;
      String value = countField.getText();
      if (value.length() > 0) {
        count = WidgetUtils.parseIntOrZero(value);
      }
      if (listMode) {
        count = Math.min(count, fileEntries.size()-puzzleIndex);
      }
      if (count == 0) {
        return;
      }

      // The chosen name decides the format: a name with the archive extension writes one ZIP file,
      // and any other name writes separate files next to it.
      String fname = chooseSaveFile("", true);
      if (fname == null) {
        return;
      }
      String directory = saveDialog.getDirectory();
      String err = "";
      zipMode = true;
      try {
        if (WidgetUtils.endsWithIgnoreCase(fname, FileConstants.zipExtension, -1)) {
          zipOut = new ZipOutputStream(new FileOutputStream(new File(directory, fname)));
        }
        // The first pass reads the selected puzzle, and later passes advance by one. Date sources
        // stop when currentDate reaches startDate, and the first failed read stops with
        // "*Copy_IO".
        for (boolean first = false; count > 0 && (listMode ? true : currentDate.after(startDate)); ) {
          if (loadNext(first ? 1 : 0)) {
            err = "*Copy_IO";
            break;
          } else {
            first = true;
          }
          --count;
        }
      } catch (IOException e) {
        err = "*Zip_Op";
      } finally {
        // Export state is cleared in finally, so later opens do not write files.
        zipMode = false;
        if (zipOut != null) {
          try {
            zipOut.close();
          } catch (IOException e) {}
        }
        zipOut = null;
      }
      word.showErrorIfAny(err, new StringBuffer().append(directory).append(fname).toString());
    }
    else if (item == regButton) {
      word.showRegistration();
    }
    else if (item == closeButton) {
      savePrefs();
    }
  }

  /**
   * Opens on category 2 each time it is shown.
   */
  public void showDialog() {
    selectCategory(2, true);
    setVisible(true);
  }

  /**
   * Makes categoryIndex current and rebuilds hostNames, siteNames and siteUrls from its label and
   * URL vectors. Labels "host: site" are grouped under consecutive hosts; for example, "Daily:
   * Mon" and "Daily: Tue" give host "Daily" with sites Mon and Tue. Index 0 of every list is a
   * prompt.
   */
  private void selectCategory(int categoryIndex, boolean showSelection) {
    //rebuild flat list of 'hosts'
    if (showSelection) {
      catChoice.select(categoryIndex);
    }
    // Registered users get the update step for categories 2 and up before the lists are built.
    if (word.registered && categoryIndex >= 2) {
      updateCatalog(categoryIndex);
    }

    this.categoryIndex = categoryIndex;
    localMode = this.categoryIndex == 1;
    dateMode = false;
    Vector allv = WidgetUtils.vectorAt(catUrls, this.categoryIndex),
           tech = WidgetUtils.vectorAt(catDescs, this.categoryIndex);

    int catCount = allv.size();
    hostNames = new Vector(catCount);
    siteNames = new Vector(catCount);
    siteUrls = new Vector(catCount);
    Vector curv, curt;
    insertEntry(hostNames, hostLabel, siteNames,
                curv = new Vector(1),
                siteLabel, siteUrls, curt = new Vector(1), "", -1);

    String line, url, nextCat, curCat = "";
    int colon;
    for (int i = 1; i < catCount; ++i) {
      line = WidgetUtils.stringAt(allv, i);
      url = WidgetUtils.stringAt(tech, i);
      //"host: site" entries are grouped by host
      colon = line.indexOf(':');
      if (colon < 0) {
        nextCat = line;
      } else {
        nextCat = line.substring(0, colon);
        line = line.substring(colon+1).trim();
      }
      if (!nextCat.equals(curCat)) {
        // A host with only its prompt and one site drops the prompt so that site is chosen
        // directly, except in category 2.
        if (this.categoryIndex != 2 && curt.size() == 2) {
          //remove site-selection item from single-site host
          curv.removeElementAt(0);
          curt.removeElementAt(0);
        }
        curv.trimToSize();
        curt.trimToSize();

        curCat = nextCat;
        insertEntry(hostNames, curCat, siteNames,
                    curv = new Vector(5), siteLabel, siteUrls,
                    curt = new Vector(5), "", -1);
        insertPair(curv, line, curt, url, -1);

        // In the local category, each directory after the first two entries also lists its
        // subdirectories and, for registered users, its archives. Subdirectories already in the
        // catalog are skipped.
        if (this.categoryIndex == 1 && i > 2) { //list contents of local directories
          String[] files = new File(url).list();
          if (files != null) {
            for (int j = 0; j < files.length; ++j) {
              String file = files[j], dUrl;
              //archives are listed like directories
              if (word.registered && WidgetUtils.endsWithIgnoreCase(file, FileConstants.zipExtension, -1)) {
                dUrl = new StringBuffer().append(
                       WidgetUtils.ensureSuffix(url, word.fileSeparator)).
                       append(file).toString();
              } else {
                File temp = new File(url, file);
                if (!temp.isDirectory() ||
                    tech.contains(dUrl = WidgetUtils.ensureSuffix(temp.getAbsolutePath(),
                                                                  word.fileSeparator))) {
                  continue;
                }
              }
              insertPair(curv, file, curt, dUrl, -1);
            }
          }
        }
      }
      else {
        insertPair(curv, line, curt, url, -1);
      }
    }

    if (this.categoryIndex != 2 && curt.size() == 2) {
      //remove site-selection item from single-site host
      curv.removeElementAt(0);
      curt.removeElementAt(0);
    }
    curv.trimToSize();
    curt.trimToSize();
    hostNames.trimToSize();
    siteNames.trimToSize();
    siteUrls.trimToSize();

    // Category 0 has no host selection; the site lists are then reset to the first host.
    WidgetUtils.fillChoice(hostChoice, hostNames, this.categoryIndex == 0 ? -1 : 0);
    selectHost(0, 0, false);
    if (word.macLevel == 10) {
      repaint();
    }
  }

  /**
   * Shows the sites of the host at hostIndex, loads the site at pageIndex, and enables adding a
   * favorite only for registered users, in categories above 2, with a real host selected.
   */
  private void selectHost(int hostIndex, int pageIndex, boolean showSelection) {
    if (showSelection) {
      hostChoice.select(hostIndex);
    }
    this.hostIndex = hostIndex;

    WidgetUtils.fillChoice(siteChoice, WidgetUtils.vectorAt(siteNames, this.hostIndex), pageIndex);
    selectPage(pageIndex);

    word.addFavItem.setEnabled(word.registered &&
                          categoryIndex > 2 && this.hostIndex > 0);
  }

  /**
   * Follows a catalog link such as "#News#Daily#Mon". It returns false when the category is
   * unknown or is the prompt at index 0. An unknown host keeps the category's first host, and an
   * unknown site falls back to index 0.
   */
  public boolean selectPath(String line) {
    //line format: #category[#host[#site]]
    String categoryName = "", hostName = "", hrefStr = "";
    int b1 = 1, b2;

    b2 = line.indexOf("#", b1);
    if (b2 < 0) {
      categoryName = line.substring(b1);
    } else {
      categoryName = line.substring(b1, b2);
      b1 = b2+1;
      b2 = line.indexOf("#", b1);
      if (b2 < 0) {
        hostName = line.substring(b1);
      } else {
        hostName = line.substring(b1, b2);
        hrefStr = line.substring(b2+1);
      }
    }
    int categoryIndex = catNames.indexOf(categoryName);
    if (categoryIndex <= 0) {
      return false;
    }
    selectCategory(categoryIndex, true);

    int hostIndex;
    if (hostName.length() > 0 &&
        (hostIndex = hostNames.indexOf(hostName)) > 0) {
      int pageIndex = hrefStr.length() > 0 ?
        WidgetUtils.vectorAt(siteNames, hostIndex).indexOf(hrefStr) : 0;
      if (pageIndex < 0) {
        pageIndex = 0;
      }
      selectHost(hostIndex, pageIndex, true);
    }
    setVisible(true);

    return true;
  }

  /**
   * Loads the site at pageIndex of the current host. A "#" link jumps to another catalog entry; if
   * that fails, it is handled like any other URL. The file and date choices are reset before
   * loading, and Open and Save As are enabled only when loading produced labels.
   */
  private void selectPage(int pageIndex) {
    this.pageIndex = pageIndex;
    String url = WidgetUtils.nestedStringAt(siteUrls, hostIndex, pageIndex);
    if (url.startsWith("#")) { //link to another catalog entry
      word.addFavItem.setEnabled(false);
      word.exportItem.setEnabled(false);
      if (selectPath(url)) {
        return;
      }
    }
    fileLabels = fileEntries = FileConstants.emptyVector;
    puzzleIndex = 0;
    currentSource = "";

    word.exportItem.setEnabled(word.registered);
    openButton.setEnabled(false);
    saveAsButton.setEnabled(false);
    WidgetUtils.fillChoice(fileChoice, fileList, -1);
    WidgetUtils.fillArrayChoice(yearChoice, yearList, -1);
    WidgetUtils.fillArrayChoice(monthChoice, monthList, -1);
    WidgetUtils.fillArrayChoice(dayChoice, dayList, -1);
    // The prompt entry has an empty URL, so it only clears the choices.
    if (url.length() == 0) {
      return;
    }

    String err = loadPuzzle(url);
    if (!fileLabels.isEmpty()) {
      WidgetUtils.fillChoice(fileChoice, fileLabels, puzzleIndex);
      openButton.setEnabled(true);
      saveAsButton.setEnabled(word.registered);
    }
    word.showErrorIfAny(err, currentSource);
  }

  /**
   * Handles a change in any of the choices. The date choices hold numeric text: a new year resets
   * to January 1, a new month resets to day 1 (both clamped by updateDateChoices), and a new day
   * only sets the day.
   */
  public void itemStateChanged(ItemEvent event) {
    Choice source = (Choice)event.getSource();
    int index = source.getSelectedIndex();

    if (source == fileChoice) {
      puzzleIndex = index;
    }
    else if (source == yearChoice || source == monthChoice || source == dayChoice) {
      int value = Integer.parseInt(source.getSelectedItem());
      if (source == yearChoice) {
        updateDateChoices(value, 0, 1);
      } else {
        if (source == monthChoice) {
          updateDateChoices(currentDate.get(GregorianCalendar.YEAR),
                            value-1, 1);
        } else {
          currentDate.set(GregorianCalendar.DAY_OF_MONTH, value);
        }
      }
    }
    else if (source == siteChoice) {
      selectPage(index);
    }
    else if (source == hostChoice) {
      selectHost(index, 0, false);
    }
    else if (source == catChoice) {
      selectCategory(index, false);
    }
  }

  /**
   * Writes the current selection as named fields. Local sources give Cat, Host, optional Dir, and
   * File. Remote sources give Cat, Host, Site and URL, then either Date (date mode) or Desc and
   * File.
   */
  public void writeState(OutputStream out, boolean full) throws IOException {
    if (hostIndex <= 0) {
      return; //nothing to save when no host is selected
    }

    word.writeField(out, "Cat", WidgetUtils.stringAt(catNames, categoryIndex), full);
    word.writeField(out, "Host", WidgetUtils.stringAt(hostNames, hostIndex), full);

    String source = currentSource, temp;
    String fileValue;
    if (localMode) {
      if (source.indexOf(word.fileSeparator) >= 0) {
        word.writeField(out, "Dir", source, full);
      }
      fileValue = puzzleIndex < fileEntries.size() ?
                  WidgetUtils.stringAt(fileEntries, puzzleIndex) : "";
    } else {
      word.writeField(out, "Site", WidgetUtils.nestedStringAt(siteNames, hostIndex, pageIndex), full);
      // Archive sources use the catalog URL of the selected site. Others use the last loaded
      // puzzle URL, or the source when nothing has loaded yet.
      temp = WidgetUtils.endsWithIgnoreCase(source, FileConstants.zipExtension, -1) ?
             WidgetUtils.nestedStringAt(siteUrls, hostIndex, pageIndex) :
             currentUrl == null ? currentSource : currentUrl;

      //site address without the leading quote of date links
      String siteUrl = temp.substring(dateMode && temp.charAt(0) == '\'' ? 1 : 0,
                                      temp.indexOf("/", 8)+1);
      // siteUrl is the scheme and host up to the first '/' after index 8, with a date pattern's
      // leading quote removed.
      word.writeField(out, "URL", word.htmlLink("href", siteUrl, siteUrl, full), full);

      if (dateMode) {
        word.writeField(out, "Date",
                        FileConstants.defaultDateFormat.format(currentDate.getTime()), full);
        return;
      }
      word.writeField(out, "Desc", WidgetUtils.stringAt(fileLabels, puzzleIndex), full);
      fileValue = baseName(temp, null);
    }

    word.writeField(out, "File", fileValue, full);
  }
}
