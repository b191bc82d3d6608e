package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ixteza.BrowserMidlet;

/**
 * Runs tree B's MIDlet in MicroEmulator's headless device and drives it with key presses.
 */
public class BrowserMidletTest {
  private static final int LEFT = -6, RIGHT = -7, DOWN = 56;
  private BrowserMidlet midlet;
  private AppCanvas canvas;
  private MainController controller;

  /** Drops the record stores the MIDlet keeps (MicroEmulator's file store under user.home). */
  @Before
  public void cleanStores() {
    File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
    new File(suite, "Settings.rs").delete();
    new File(suite, "CachedObjects.rs").delete();
  }

  @After
  public void stop() {
    if (midlet != null && controller.running) {
      midlet.destroyApp(true);
    }
  }

  /** Starts the MIDlet and waits for the start screen. */
  private void start() throws Exception {
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "ixteza.BrowserMidlet"});
    midlet = (BrowserMidlet) MIDletBridge.getCurrentMIDlet();
    controller = (MainController) field("instance").get(null);
    canvas = (AppCanvas) field("canvas").get(controller);
    waitFor(-25);
  }

  private static Field field(String name) throws Exception {
    Field f = MainController.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private Widget top() throws Exception {
    Vector stack = (Vector) field("itemStack").get(controller);
    return stack.isEmpty() ? null : (Widget) stack.lastElement();
  }

  /** Waits until the top widget is the one with this page id. */
  private Widget waitFor(int owner) throws Exception {
    for (int i = 0; i < 200; i++) {
      Widget top = top();
      if (top != null && top.owner == owner) {
        Thread.sleep(100);
        return top;
      }
      Thread.sleep(50);
    }
    fail("page " + owner + " not shown; top is " + (top() == null ? "none" : "" + top().owner));
    return null;
  }

  private static void fail(String message) {
    org.junit.Assert.fail(message);
  }

  private void key(int code) throws Exception {
    canvas.keyPressed(code);
    Thread.sleep(60);
  }

  /** Chooses row n (from the first) of the list on top with the left soft key. */
  private void choose(int n) throws Exception {
    while (top().selected > n) {
      key(50);
    }
    while (top().selected < n) {
      key(DOWN);
    }
    key(LEFT);
  }

  private void mainMenu() throws Exception {
    key(LEFT);
    waitFor(-1);
  }

  @Test
  public void startScreenGivesWayToMainMenu() throws Exception {
    start();
    assertEquals(25, top().screenType);
    mainMenu();
    assertEquals(1, top().screenType);
  }

  @Test
  public void helpAndAboutOpenAndClose() throws Exception {
    start();
    mainMenu();
    choose(2);
    waitFor(-51);
    key(LEFT);
    waitFor(-1);
    choose(3);
    waitFor(-52);
    key(LEFT);
    waitFor(-1);
  }

  @Test
  public void settingsRowsActAndReopenOnTheirRow() throws Exception {
    start();
    mainMenu();
    choose(1);
    assertEquals(0, waitFor(-3).selected);
    boolean sound = BrowserMidlet.reportingEnabled;
    int size = midlet.maxRetries;
    int face = midlet.maxDelay;
    boolean rtl = BrowserMidlet.verbose;
    boolean partial = midlet.compressed;
    boolean http = midlet.httpMode;
    int[] toggles = {0, 1, 2, 3, 4, 6, 7};
    for (int i = 0; i < toggles.length; i++) {
      Widget before = top();
      choose(toggles[i]);
      for (int t = 0; t < 100 && top() == before; t++) {
        Thread.sleep(50);
      }
      Widget settings = waitFor(-3);
      assertEquals("settings row " + toggles[i], toggles[i], settings.selected);
    }
    assertEquals(!sound, BrowserMidlet.reportingEnabled);
    assertEquals((size + 1) % 3, midlet.maxRetries);
    assertEquals((face + 1) % 3, midlet.maxDelay);
    assertEquals(!rtl, BrowserMidlet.verbose);
    assertEquals(!partial, midlet.compressed);
    assertEquals(!http, midlet.httpMode);
    choose(8);
    waitFor(-17);
    key(RIGHT);
    assertEquals(8, waitFor(-3).selected);
  }

  /** Opens the URL editor from the settings, enters url and accepts it. */
  private void editUrl(String url) throws Exception {
    choose(9);
    ((InputWidget) waitFor(-18)).setText(url);
    key(RIGHT);
    assertEquals(9, waitFor(-3).selected);
  }

  @Test
  public void serverUrlEdit() throws Exception {
    start();
    mainMenu();
    choose(1);
    waitFor(-3);
    editUrl("socket://127.0.0.1:7999");
    assertEquals("socket://127.0.0.1:7999", midlet.getCurrentUrl());
    editUrl("ftp://x");
    assertEquals("socket://127.0.0.1:7999", midlet.getCurrentUrl());
  }

  @Test
  public void connectWithNoServerShowsTheErrorNotice() throws Exception {
    start();
    mainMenu();
    // Both server lists point at a closed loopback port.
    choose(1);
    waitFor(-3);
    editUrl("socket://127.0.0.1:1");
    choose(7);
    waitFor(-3);
    editUrl("http://127.0.0.1:1/");
    key(RIGHT);
    waitFor(-1);
    choose(0);
    Widget notice = waitFor(-117);
    assertEquals(2, notice.screenType);
    key(LEFT);
    waitFor(-1);
  }

  @Test
  public void exitAndRestartKeepTheSettings() throws Exception {
    start();
    mainMenu();
    choose(1);
    waitFor(-3);
    choose(6);
    waitFor(-3);
    choose(2);
    waitFor(-3);
    boolean partial = midlet.compressed;
    int size = midlet.maxRetries;
    key(RIGHT);
    waitFor(-1);
    choose(4);
    for (int t = 0; t < 100 && controller.running; t++) {
      Thread.sleep(50);
    }
    assertTrue(!controller.running);
    // The host drops and re-creates every registered class's static state between runs.
    Static registry = new Static();
    for (int id = 0; id <= 13; id++) {
      registry.clears(id);
      registry.cinitclones(id);
    }
    start();
    assertEquals(partial, midlet.compressed);
    assertEquals(size, midlet.maxRetries);
  }

  @Test
  public void counterCipherDrawsFromSha1() {
    CounterCipher cipher = new CounterCipher(new Sha1Sink());
    cipher.writeHeader(5L);
    byte[] out = new byte[20];
    cipher.nextBytes(out);
    // SHA-1(01 00.. (8 bytes) | 20 zero bytes | SHA-1(05 00.. (8 bytes) | 20 zero bytes))
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < out.length; i++) {
      hex.append(Integer.toHexString((out[i] & 0xFF) | 0x100).substring(1));
    }
    assertEquals("9439432ecc3d5f3ad9b8f816e62ab46e99eb1d74", hex.toString());
  }

  @Test
  public void recordCacheKeepsPushedEntryAndReportsMissingKey() throws Exception {
    start();
    RecordCache.importEntries("x$k1$y=7=3600=title=author=~1~2~255");
    CacheEntry entry = RecordCache.get("$k1$");
    assertNotNull(entry);
    assertEquals("title", entry.title);
    assertEquals(3, entry.data.length);
    assertEquals((byte) 255, entry.data[2]);
    assertNull(RecordCache.get("$k2$"));
    assertEquals("$k2$", RecordCache.drainPendingKeys());
  }
}
