/*
 * Runs an HttpServer on a free local port and makes it the HTTP proxy, so the program's request to
 * any host reaches it, and it records each full request URL in requests. The handler serves a
 * catalog page for /puzzles.htm, the .web bytes for paths ending in .web, and garden.puz for every
 * other path. It holds /slow until release is counted down, and it redirects /redirect.puz to
 * /kept.puz with a cookie that kept.puz requires. The tests share word and the open dialog, run in
 * name order, and use settle to wait for each request to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Choice;
import java.awt.Dialog;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 and 4: URLs and web sites, served through a proxy on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebTest {
    static CrozzWord word;
    static OpenPuzzleDialog open;
    /**
     * A Vector because the server thread adds entries while the test thread reads them.
     */
    static final List<String> requests = new Vector<>();
    /**
     * Counted down once, in e, to free the held /slow request.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws Exception {
        byte[] puz = Files.readAllBytes(App.resource("formats/garden.puz").toPath());
        byte[] web = Files.readAllBytes(App.resource("formats/garden.web").toPath());
        byte[] page = ("<HTML><BODY>\n<A HREF=\"garden.puz\">Garden puzzle</A><BR>\n"
            + "<A HREF=\"/files/other.web\">Other</A>\n<A HREF=\"notes.txt\">Notes</A>\n</BODY></HTML>\n").getBytes();
        // Port 0 lets the system pick a free port; the chosen port is read back for the proxy
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Through a proxy the request URI is the absolute URL, so the host is recorded too.
            requests.add(ex.getRequestURI().toString());
            if (path.startsWith("/slow")) {
                try {
                    // A /slow request waits until release is counted down or 20 seconds pass, then
                    // it is answered as usual.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // answer now
                }
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (path.equals("/redirect.puz")) {
                ex.getResponseHeaders().add("Location", "/kept.puz");
                ex.getResponseHeaders().add("Set-Cookie", "KEPT=1; path=/");
                // A length of -1 sends the 302 with no body.
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            } else if (path.equals("/kept.puz") && (cookie == null || !cookie.contains("KEPT=1"))) {
                ex.sendResponseHeaders(403, -1);
                ex.close();
                return;
            }
            // For example, /daily/260202.puz gets the puz bytes and /files/other.web gets the web
            // bytes.
            byte[] body = path.equals("/puzzles.htm") ? page : path.endsWith(".web") ? web : puz;
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set before App.start so the program's HTTP connections go through the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        word = App.start(null, "http://www.crozzword.example/start/garden.puz");
        open = word.openDialog;
    }

    static Choice choice(String name) {
        return (Choice) App.get(open, name);
    }

    static void site(String name) throws Exception {
        App.click(App.menu("File", "Open"));
        App.choose(choice("catChoice"), "Web");
        App.choose(choice("hostChoice"), "crozzword.example");
        App.choose(choice("siteChoice"), name);
        settle();
    }

    /** Wait until the request that runs with the progress dialog is done. */
    static void settle() throws Exception {
        App.waitFor(() -> !open.progressDialog.isShowing());
        App.idle();
    }

    /**
     * Every path except /puzzles.htm serves Garden data, so each opened URL must give the title
     * Garden.
     */
    static void openChosen(String url) throws Exception {
        App.click(App.button(open, "Open"));
        settle();
        assertTrue(url, requests.contains(url));
        assertEquals("Garden", word.getTitle());
    }

    @Test
    public void a_urlOnTheCommandLineLoads() throws Exception {
        App.waitFor(() -> word.getTitle().equals("Garden"));
        settle();
        assertTrue(requests.contains("http://www.crozzword.example/start/garden.puz"));
    }

    @Test
    public void b_catalogPageListsAndOpensItsPuzzles() throws Exception {
        site("Puzzle page");
        // Link texts become the entries; the notes.txt link is left out, and /files/other.web
        // resolves against the catalog's host.
        assertEquals("Garden puzzle|Other", App.items(choice("fileChoice")));
        App.choose(choice("fileChoice"), "Other");
        openChosen("http://www.crozzword.example/files/other.web");
    }

    @Test
    public void c_dateLinkFillsTheDateAndLoadsThatDay() throws Exception {
        site("Daily");
        // Steps back to the latest weekday: from a Saturday one day, from a Sunday two days.
        Calendar day = Calendar.getInstance();
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DATE, -1);
        }
        assertEquals(new SimpleDateFormat("yyyy").format(day.getTime()), choice("yearChoice").getSelectedItem());
        assertEquals(new SimpleDateFormat("MM").format(day.getTime()), choice("monthChoice").getSelectedItem());
        assertEquals(new SimpleDateFormat("dd").format(day.getTime()), choice("dayChoice").getSelectedItem());
        Choice days = choice("dayChoice");
        // Every day offered for this month must fall on a weekday.
        for (int i = 0; i < days.getItemCount(); ++i) {
            Calendar c = (Calendar) day.clone();
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(days.getItem(i)));
            assertTrue(days.getItem(i), c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        }
        // For example, 2 Feb 2026 gives daily/260202.puz.
        SimpleDateFormat file = new SimpleDateFormat("'http://www.crozzword.example/daily/'yyMMdd'.puz'");
        openChosen(file.format(day.getTime()));
        do {
            day.add(Calendar.DATE, -1);
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        // Next loads the weekday before the one opened, skipping a weekend.
        App.click(App.menu("File", "Next"));
        settle();
        assertTrue(requests.contains(file.format(day.getTime())));

        site("Daily");
        // In February 2026 the 1st is a Sunday and the 28th a Saturday, so 02 is chosen first and
        // the list ends at 27; Next from Monday 260202 goes back to Friday 260130.
        App.choose(choice("yearChoice"), "2026");
        App.choose(choice("monthChoice"), "02");
        assertEquals("02", choice("dayChoice").getSelectedItem());
        assertTrue(App.items(choice("dayChoice")).endsWith("|26|27"));
        openChosen("http://www.crozzword.example/daily/260202.puz");
        App.click(App.menu("File", "Next"));
        settle();
        assertTrue(requests.contains("http://www.crozzword.example/daily/260130.puz"));
    }

    @Test
    public void d_numberedSequenceListsItsEntries() throws Exception {
        site("Numbered");
        // The Numbered site lists entries 1 to 12, and entry n is fetched from seq/puzzlen.puz.
        assertEquals("1|2|3|4|5|6|7|8|9|10|11|12", App.items(choice("fileChoice")));
        App.choose(choice("fileChoice"), "12");
        openChosen("http://www.crozzword.example/seq/puzzle12.puz");
    }

    @Test
    public void e_stopAndUnreachableHost() throws Exception {
        // The array is kept to check by identity that no new puzzle replaced it.
        char[] shown = word.solution;
        App.later(() -> open.readPuzzle("http://www.crozzword.example/slow.puz", ""));
        Dialog progress = App.dialog("Opening");
        // The request thread is taken while the /slow request is held on the server.
        Thread request = (Thread) App.get(open, "requestThread");
        App.click(App.button(progress, "Stop"));
        App.waitFor(() -> !progress.isShowing());
        // Freeing the held answer only after Stop lets the request thread end, and the solution
        // must still be the same array.
        release.countDown();
        App.waitFor(() -> !request.isAlive());
        assertTrue(shown == word.solution);

        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/x.puz";
        App.later(() -> open.readPuzzle(url, ""));
        assertEquals("Error: Cannot read from the host|" + url, App.dismiss("Error"));
        assertFalse(App.showing("Error"));
    }

    @Test
    public void f_redirectKeepsTheCookieItSets() throws Exception {
        char[] shown = word.solution;
        // If the redirect to /kept.puz does not carry the KEPT cookie, the handler answers 403; a
        // new solution array shows the puzzle was read.
        App.later(() -> open.readPuzzle("http://www.nytimes.com/redirect.puz", ""));
        settle();
        assertTrue(requests.contains("http://www.nytimes.com/kept.puz"));
        assertTrue(shown != word.solution);
    }
}
