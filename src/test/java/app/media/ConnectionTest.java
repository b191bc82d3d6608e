/*
 * Drives PageLoader in the headless emulator against a ContentServer whose ports the OS picks,
 * connecting by socket or by HTTP. Each test checks both the screen the MIDlet shows and the
 * frames the server logged in its received list. serve starts a new server and brings the MIDlet
 * to the main menu (page -1). back stops the server and pops screens until page -1 is on top
 * again, so each test begins at the main menu. connect must run before any page is opened, since
 * it sets the server URLs of both lists and logs in.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.media.ixteza.PageLoader;
import server.ContentServer;

/** PageLoader against the content server stand-in on free loopback ports, over both transports. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
  /**
   * New for each test; received holds every frame in arrival order, so element 0 is the login
   * frame.
   */
  private ContentServer server;
  private PageLoader host;

  @Before
  public void serve() throws Exception {
    // Port 0 for both transports lets the OS pick free ports, read back through httpPort and
    // socketPort.
    server = new ContentServer(0, 0);
    server.start();
    Emu.mainMenu();
    // Read after mainMenu, because a launch in an earlier test may have replaced the MIDlet
    // instance.
    host = Emu.midlet();
  }

  @After
  public void back() throws Exception {
    server.stop();
    // At most four back commands, stopping as soon as page -1 is on top; waitTop then fails the
    // test if the main menu does not appear within 10 s.
    for (int i = 0; i < 4 && (Emu.top() == null || Emu.top().target != -1); i++) {
      Emu.loader().runCommand(-1, "0");
    }
    Emu.waitTop(-1);
  }

  /** Points the first server of each list at the stand-in and connects from the main menu. */
  private void connect(boolean http) throws Exception {
    // setUrl stores the URL in the list chosen by httpMode, so the flag is switched before each
    // call and only then set to the transport under test.
    host.httpMode = true;
    host.setUrl("http://127.0.0.1:" + server.httpPort() + "/");
    host.httpMode = false;
    host.setUrl("socket://127.0.0.1:" + server.socketPort());
    host.httpMode = http;
    Emu.choose(0);
    // After login, page 100 must be on top in mode 1, and the first logged frame must be the
    // login, prefixed "0:" and the MIDlet version.
    assertEquals(1, Emu.waitTop(100).mode);
    assertTrue(server.received.firstElement().startsWith("0:" + host.version + "|"));
  }

  /** Opens the row of the stand-in's page list whose id is page. */
  private void open(int page) throws Exception {
    // Rows count from 0 while the server's page ids count from 1, so page 14 is row 13.
    Emu.choose(page - 1);
  }

  @Test
  public void a_loginOverSocketShowsStartPage() throws Exception {
    connect(false);
    assertTrue(host.getConnection() instanceof Network);
    // Over the socket, the second frame is the start-page request, prefixed "1:1|".
    assertTrue(server.received.get(1).startsWith("1:1|"));
  }

  @Test
  public void b_loginOverHttpShowsStartPage() throws Exception {
    connect(true);
    assertTrue(host.getConnection() instanceof HttpConnection);
  }

  @Test
  public void c_requestSendsDataAndGetsReplyAndBinaryData() throws Exception {
    connect(true);
    // Sends "x" with three bytes; reply page 750 reports the byte count at the end of its text.
    Emu.loader().dispatch(250, 250, "x", new byte[] { 1, 2, 3 }, null);
    assertTrue(Emu.waitTop(750).text.endsWith("3 bytes"));
    StringBuffer page = new StringBuffer("200|6");
    // request returns 111 and writes the reply into page; getData then holds the binary part,
    // whose first four bytes read RIFF.
    assertEquals(111, host.getConnection().request(11, page, null));
    assertTrue(page.toString().indexOf("|107|") > 0);
    assertEquals("RIFF", new String((byte[]) host.getConnection().getData(), 0, 4, "US-ASCII"));
  }

  @Test
  public void d_socketPushArrivesThroughSendPayload() throws Exception {
    connect(false);
    // Page 14 makes the server push page 440 and then 441 with no further request; waitTop fails
    // if either never reaches the top.
    open(14);
    Emu.waitTop(440);
    Emu.waitTop(441);
  }

  @Test
  public void e_serverErrorFrameShowsItsText() throws Exception {
    connect(false);
    open(16);
    // An error frame opens notice -117, with the server's message as its text.
    assertEquals("Stand-in server error", Emu.waitTop(-117).text);
  }

  @Test
  public void g_storedAccountAndCredentialsLogInSilentlyOnNextStart() throws Exception {
    connect(false);
    open(12);
    Emu.waitTop(421);
    // Command -500 leaves the MIDlet after page 12 stored an account; launch starts it again on
    // the same record stores.
    Emu.loader().runCommand(-500, "0");
    try {
      Emu.launch();
      // FIRE passes the start screen, and the login must then go out with the stored user and
      // password.
      Emu.key(Emu.FIRE);
      Emu.waitTop(100);
      assertTrue(server.received.contains("0:" + host.version + "|demo|demo|secret"));
    } finally {
      // Writes back empty credentials and settings so later tests do not log in as demo; host is
      // re-read because the launch replaced the MIDlet.
      Config.putSetting("", "");
      Config.save("", "", "");
      host = Emu.midlet();
    }
  }

  @Test
  public void f_fasterEnabledServerIsChosen() throws Exception {
    // A second server, so the test can tell from the received counts which server took each
    // request.
    ContentServer other = new ContentServer(0, 0);
    other.start();
    try {
      HttpConnection http = new HttpConnection();
      // A separate HttpConnection tied to the running MIDlet, with its own table: one list of two
      // URLs and an empty second list.
      http.init(host, new String[150]);
      boolean[][] enabled = { { true, true }, {} };
      http.setServers(new String[][] { { "http://127.0.0.1:" + server.httpPort() + "/",
          "http://127.0.0.1:" + other.httpPort() + "/" }, {} }, enabled, true);
      // Timings of 2000 for server 0 and 100 for server 1 make server 1 faster, so the first
      // request must go to other.
      host.resetTimings();
      host.recordTiming(0, 2000);
      host.recordTiming(1, 100);
      assertEquals(111, http.request(11, new StringBuffer("15|"), null));
      assertEquals(1, other.received.size());
      // With server 1 disabled, the second request must go to server, whose single frame this is
      // because this test never connected to it.
      enabled[0][1] = false;
      assertEquals(111, http.request(11, new StringBuffer("15|"), null));
      assertEquals(1, server.received.size());
    } finally {
      host.resetTimings();
      other.stop();
    }
  }

  @Test
  public void h_backgroundReplyDuringForegroundRequestIsShownAfterIt() throws Exception {
    connect(true);
    Loader ui = Emu.loader();
    // the login thread clears the flag a moment after its page is shown
    for (int i = 0; i < 50 && ui.requestPending; i++) {
      Thread.sleep(20);
    }
    // a foreground request is under way, as send() leaves it; its reply comes after the other's
    ui.requestPending = true;
    // Background request for page 110; the loop waits up to 5 s for the server to log it, then 300
    // ms more for its reply.
    host.schedule("250|bg", null, 110, 0);
    for (int i = 0; i < 50 && !server.received.lastElement().endsWith("250|bg"); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(300);
    // While a foreground request is marked pending, the background reply must not replace page 100
    // on top.
    assertEquals(100, Emu.top().target);
    // The foreground request is expected to put page 750 on top, with the held background page 751
    // directly beneath it.
    host.schedule("251|fg", null, 100, 0);
    Emu.waitTop(750);
    Vector stack = (Vector) Emu.get(ui, Loader.class, "stack");
    assertEquals(751, ((BaseScreen) stack.elementAt(stack.size() - 2)).target);
  }

  /** Waits up to 10 s for a frame to the stand-in containing part. */
  private void waitReceived(String part) throws Exception {
    // Polls every 100 ms, matching part anywhere in the joined text of all logged frames.
    for (int i = 0; i < 100 && server.received.toString().indexOf(part) < 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(part + " not in " + server.received, server.received.toString().indexOf(part) >= 0);
  }

  @Test
  public void i_pushedImageReplacesItsPlaceholderAndIsKept() throws Exception {
    connect(false);
    // Page 9 shows page 391, and the image for $star$ is pushed afterwards; loadImage returns a
    // placeholder until it arrives, polled for up to 10 s.
    open(9);
    Emu.waitTop(391);
    ImageCache shown = ImageCache.loadImage("$star$");
    for (int i = 0; i < 100 && shown.isPlaceholder(); i++) {
      Thread.sleep(100);
    }
    assertTrue(!shown.isPlaceholder());
    // as after a restart: the image comes back from the record store
    ImageCache.clearCache();
    assertTrue(!ImageCache.loadImage("$star$").isPlaceholder());
  }

  @Test
  public void j_sizeChangeIsReported() throws Exception {
    connect(false);
    Loader ui = Emu.loader();
    Field width = Loader.class.getDeclaredField("screenWidth");
    width.setAccessible(true);
    // Setting the stored width to 1 makes it differ from the canvas, and the Loader is expected to
    // send the real size as 536|width=height.
    width.setInt(ui, 1);
    Canvas c = (Canvas) Emu.get(ui, Loader.class, "canvas");
    waitReceived("536|" + c.getWidth() + "=" + c.getHeight());
  }
}
