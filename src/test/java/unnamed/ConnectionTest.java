/*
 * Runs the MIDlet once per class in the headless emulator and, for each test, a new ContentServer,
 * then drives login, requests, pushes and errors over the socket and HTTP transports. Each test
 * checks the page on top of the widget stack or the frames the server logged. The midlet,
 * controller and canvas from Emu are static and shared by every test. Each test therefore starts
 * from page -1 and relies on the teardown to empty the stack and stop its server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.*;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ContentServer;

/** Tree B's connections against the content server stand-in on free loopback ports. */
public class ConnectionTest {
  private ContentServer server;

  @BeforeClass
  public static void startOnce() throws Exception {
    // The record stores stay on this device for the whole class, so data saved in one test is
    // still there in the next test and after restart().
    Emu.start("memory");
    key(LEFT);
  }

  @AfterClass
  public static void end() {
    Emu.stop();
  }

  @Before
  public void serve() throws Exception {
    // Port 0 for both lets the system pick free loopback ports, which the tests read back through
    // socketPort() and httpPort().
    server = new ContentServer(0, 0);
    server.start();
    waitFor(-1);
  }

  @After
  public void back() throws Exception {
    server.stop();
    // Emptying the stack and running action -1 puts the controller back where serve() expects page
    // -1 on top.
    stack().removeAllElements();
    controller.runAction(-1, "0");
  }

  /** Points the first server of both lists at the stand-in, connects and waits for its page list. */
  private void connect(boolean http) throws Exception {
    connect(http, server.socketPort());
  }

  /**
   * setCurrentUrl fills the server list of the transport that httpMode selects, so httpMode is
   * toggled to point the first entry of both lists at this server. The requested mode is then set
   * before row 0 is chosen to log in.
   */
  private void connect(boolean http, int socketPort) throws Exception {
    midlet.httpMode = true;
    midlet.setCurrentUrl("http://127.0.0.1:" + server.httpPort() + "/");
    midlet.httpMode = false;
    midlet.setCurrentUrl("socket://127.0.0.1:" + socketPort);
    midlet.httpMode = http;
    choose(0);
    // The home script carries id 100 twice, kind 33 and then kind 1; the kind-1 entry is expected
    // on top.
    assertEquals(1, waitFor(100).screenType);
    assertTrue(server.received.firstElement().startsWith("0:" + midlet.version + "|"));
  }

  @Test
  public void loginOverSocketShowsStartPage() throws Exception {
    connect(false);
    assertTrue(midlet.getProtocolHandler() instanceof SocketHandler);
  }

  @Test
  public void loginFallsBackToHttpWhenNoSocketAnswers() throws Exception {
    // Nothing listens on loopback port 1, so the socket login fails and the client must reach the
    // HTTP port instead.
    connect(false, 1);
    assertTrue(midlet.getProtocolHandler() instanceof HttpHandler);
    midlet.httpMode = false;
  }

  @Test
  public void replyBringsBinaryData() throws Exception {
    connect(false);
    ProtocolHandler handler = midlet.getProtocolHandler();
    StringBuffer page = new StringBuffer("200|6");
    // "200|6" asks for demo 6, whose reply text holds action kind 107 and whose data part is a
    // WAV. 111 is the result expected from a request that got its reply.
    assertEquals(111, handler.request(11, page, new byte[] {1, 2, 3}));
    assertTrue(page.toString().indexOf("|107|") > 0);
    assertEquals("RIFF", new String((byte[]) handler.getData(), 0, 4, "US-ASCII"));
    handler.setData(null);
  }

  @Test
  public void socketPushIsShownAfterTheReply() throws Exception {
    connect(false);
    // Row 13 is page 14: notice 440 comes at once, and notice 441 is pushed about two seconds
    // later.
    choose(13);
    waitFor(440);
    waitFor(441);
  }

  /** Waits up to 10 s for a frame whose text contains part. */
  private void waitReceived(String part) throws Exception {
    // 100 waits of 100 ms give up to 10 s; received.toString() joins every logged frame, so part
    // may match anywhere.
    for (int i = 0; i < 100 && server.received.toString().indexOf(part) < 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(part + " not in " + server.received, server.received.toString().indexOf(part) >= 0);
  }

  @Test
  public void pushedImageReplacesItsPlaceholderAndIsKept() throws Exception {
    connect(false);
    // Row 8 opens list 391, whose $star$ entry makes the client ask with code 530. The server
    // pushes that image, and the loop waits until the placeholder is replaced.
    choose(8);
    waitFor(391);
    waitReceived("530|$star$");
    for (int i = 0; i < 100 && AnimatedSprite.get("$star$").isPlaceholder(); i++) {
      Thread.sleep(100);
    }
    // as after a restart: the sprite comes back from the record store
    AnimatedSprite.clearCache();
    assertTrue(!AnimatedSprite.get("$star$").isPlaceholder());
  }

  @Test
  public void sizeChangeIsReported() throws Exception {
    connect(false);
    Field width = MainController.class.getDeclaredField("canvasWidth");
    width.setAccessible(true);
    // A canvas width of 1 no longer matches the real canvas, and the client is expected to send
    // the real size as 536|w=h.
    width.setInt(controller, 1);
    waitReceived("536|" + canvas.getWidth() + "=" + canvas.getHeight());
  }

  @Test
  public void backgroundReplyIsShownAfterTheForegroundOne() throws Exception {
    connect(true);
    while (top().selected > 0) {
      key(UP);
    }
    // Row 0 asks for demo 1, whose last entry is notice 305. The request with state 110 is sent
    // before that reply arrives, and its code 250 comes back as notice 700 + 50 = 750, which must
    // sit above 305.
    canvas.keyPressed(LEFT);
    // a timer request (state 110) sent while the page list is being fetched
    midlet.startRequest("250|bg", null, 110, 0);
    Widget background = waitFor(750);
    assertEquals(305, ((Widget) stack().elementAt(stack().indexOf(background) - 1)).owner);
  }

  @Test
  public void dataSentJustBeforeAnotherRequestGoesWithItsOwnRequest() throws Exception {
    connect(true);
    midlet.sendData(250, "x", new byte[] {1, 2, 3});
    midlet.startRequest("15|", null, 110, 0);
    // The notice for code 250 ends with "with 3 bytes" only if the upload travelled with that
    // request and not with the "15|" one.
    assertTrue(((TextWidget) waitFor(750)).text.endsWith("3 bytes"));
  }

  @Test
  public void connectInMode6EndsItsRequest() throws Exception {
    midlet.connect("", 6);
    Thread.sleep(300);
    assertTrue(!controller.paused);
  }

  @Test
  public void imageFromAUrlIsFetchedOnceAndKept() throws Exception {
    String url = "http://127.0.0.1:" + server.httpPort() + "/img/globe.png";
    AnimatedSprite first = AnimatedSprite.get(url);
    // A second get for the same URL must return the same sprite object, not fetch it again.
    assertTrue(first == AnimatedSprite.get(url));
  }

  @Test
  public void brokenSocketLinkShowsTheErrorNotice() throws Exception {
    connect(false);
    Field in = SocketHandler.class.getDeclaredField("in");
    in.setAccessible(true);
    ((InputStream) in.get(midlet.getProtocolHandler())).close();
    assertEquals(2, waitFor(-117).screenType);
  }

  @Test
  public void httpServerErrorFrameShowsItsText() throws Exception {
    connect(true);
    assertTrue(midlet.getProtocolHandler() instanceof HttpHandler);
    // Row 15 is page 16, which the server answers with an error frame (kind 2) and its text.
    choose(15);
    assertTrue(((TextWidget) waitFor(-117)).text.indexOf("Stand-in server error") >= 0);
  }

  @Test
  public void storedAccountAndCredentialsLogInSilentlyOnNextStart() throws Exception {
    connect(false);
    choose(11);
    waitFor(421);
    controller.runAction(-500, "0");
    try {
      restart();
      key(FIRE);
      waitFor(100);
      // The login text is version|account|login|password, so demo|demo|secret shows that the
      // stored account and credentials were used.
      assertTrue(server.received.contains("0:" + midlet.version + "|demo|demo|secret"));
    } finally {
      // The stored values are cleared even on failure, because the record stores outlive this
      // test.
      Settings.saveLogin("", "");
      Settings.saveAccount("", "", "");
    }
  }

  @Test
  public void loginPicksTheFasterEnabledServer() throws Exception {
    ContentServer other = new ContentServer(0, 0);
    other.start();
    try {
      HttpHandler http = new HttpHandler();
      http.init(midlet, new String[150]);
      boolean[][] enabled = {{true, true}, {}};
      http.setUrls(new String[][] {{"http://127.0.0.1:" + server.httpPort() + "/",
          "http://127.0.0.1:" + other.httpPort() + "/"}, {}}, enabled, true);
      midlet.resetTimings();
      // Server 1 is recorded as faster (100 against 2000), so the first login must reach the other
      // server. Once server 1 is disabled, the second login goes to server 0.
      midlet.recordResponseTime(0, 2000);
      midlet.recordResponseTime(1, 100);
      assertEquals(111, http.login("", "v", new StringBuffer(), "", false));
      assertEquals(1, other.received.size());
      enabled[0][1] = false;
      assertEquals(111, http.login("", "v", new StringBuffer(), "", false));
      assertEquals(1, server.received.size());
    } finally {
      midlet.resetTimings();
      other.stop();
    }
  }
}
