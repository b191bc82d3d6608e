package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ixteza.BrowserMidlet;
import server.ContentServer;

/** Tree B's connections against the content server stand-in on free loopback ports. */
public class ConnectionTest {
  private static final int LEFT = -6, UP = 50, DOWN = 56;
  private static BrowserMidlet midlet;
  private static MainController controller;
  private static AppCanvas canvas;
  private ContentServer server;

  @Before
  public void serve() throws Exception {
    server = new ContentServer(0, 0);
    server.start();
    if (midlet == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ixteza.BrowserMidlet"});
      midlet = (BrowserMidlet) MIDletBridge.getCurrentMIDlet();
      Field f = MainController.class.getDeclaredField("instance");
      f.setAccessible(true);
      controller = (MainController) f.get(null);
      f = MainController.class.getDeclaredField("canvas");
      f.setAccessible(true);
      canvas = (AppCanvas) f.get(controller);
      waitFor(-25);
      key(LEFT);
    }
    waitFor(-1);
  }

  @After
  public void back() throws Exception {
    server.stop();
    stack().removeAllElements();
    controller.runAction(-1, "0");
  }

  private static Vector stack() throws Exception {
    Field f = MainController.class.getDeclaredField("itemStack");
    f.setAccessible(true);
    return (Vector) f.get(controller);
  }

  private static Widget top() throws Exception {
    Vector stack = stack();
    return stack.isEmpty() ? null : (Widget) stack.lastElement();
  }

  private static Widget waitFor(int owner) throws Exception {
    for (int i = 0; i < 200; i++) {
      Widget top = top();
      if (top != null && top.owner == owner) {
        Thread.sleep(100);
        return top;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("page " + owner + " not shown; top is " + (top() == null ? "none" : "" + top().owner));
  }

  private static void key(int code) throws Exception {
    canvas.keyPressed(code);
    Thread.sleep(60);
  }

  /** Chooses row n of the list on top with the left soft key. */
  private static void choose(int n) throws Exception {
    while (top().selected > n) {
      key(UP);
    }
    while (top().selected < n) {
      key(DOWN);
    }
    key(LEFT);
  }

  /** Points the first server of both lists at the stand-in, connects and waits for its page list. */
  private void connect(boolean http) throws Exception {
    connect(http, server.socketPort());
  }

  private void connect(boolean http, int socketPort) throws Exception {
    midlet.httpMode = true;
    midlet.setCurrentUrl("http://127.0.0.1:" + server.httpPort() + "/");
    midlet.httpMode = false;
    midlet.setCurrentUrl("socket://127.0.0.1:" + socketPort);
    midlet.httpMode = http;
    choose(0);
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
    connect(false, 1);
    assertTrue(midlet.getProtocolHandler() instanceof SoundManager);
    midlet.httpMode = false;
  }

  @Test
  public void replyBringsBinaryData() throws Exception {
    connect(false);
    EffectPlayer handler = midlet.getProtocolHandler();
    StringBuffer page = new StringBuffer("200|6");
    assertEquals(111, handler.request(11, page, new byte[] {1, 2, 3}));
    assertTrue(page.toString().indexOf("|107|") > 0);
    assertEquals("RIFF", new String((byte[]) handler.getData(), 0, 4, "US-ASCII"));
    handler.setData(null);
  }

  @Test
  public void socketPushIsShownAfterTheReply() throws Exception {
    connect(false);
    choose(13);
    waitFor(440);
    waitFor(441);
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
    assertTrue(midlet.getProtocolHandler() instanceof SoundManager);
    choose(15);
    assertTrue(((TextWidget) waitFor(-117)).text.indexOf("Stand-in server error") >= 0);
  }

  @Test
  public void loginPicksTheFasterEnabledServer() throws Exception {
    ContentServer other = new ContentServer(0, 0);
    other.start();
    try {
      SoundManager http = new SoundManager();
      http.init(midlet, new String[150]);
      boolean[][] enabled = {{true, true}, {}};
      http.setUrls(new String[][] {{"http://127.0.0.1:" + server.httpPort() + "/",
          "http://127.0.0.1:" + other.httpPort() + "/"}, {}}, enabled, true);
      midlet.resetTimings();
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
