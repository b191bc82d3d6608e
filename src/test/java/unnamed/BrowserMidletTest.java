/*
 * Runs BrowserMidlet in the headless emulator through this package's Emu helpers, starting it in
 * each test and stopping it afterwards. cleanStores deletes the record store files before each
 * test, so every start begins with default settings and an empty cache. Tests reach the main menu
 * (-1), settings (-3) and input screens with key presses. Asserts read the MIDlet's fields and the
 * top screen's screenType.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ixteza.BrowserMidlet;

/**
 * Runs tree B's MIDlet in MicroEmulator's headless device and drives it with key presses.
 */
public class BrowserMidletTest {
  /** Drops the record stores the MIDlet keeps (MicroEmulator's file store under user.home). */
  @Before
  public void cleanStores() {
    // Deleting Settings.rs and CachedObjects.rs before any start means no stored settings or cache
    // entries carry over between tests.
    File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
    new File(suite, "Settings.rs").delete();
    new File(suite, "CachedObjects.rs").delete();
  }

  @After
  public void stop() {
    Emu.stop();
  }

  @Test
  public void startScreenWaitsForAnyKeyThenGivesWayToMainMenu() throws Exception {
    start("file");
    // After 2.5 s, the start screen (type 25) must still be on top; any key, here DOWN, then leads
    // to the main menu.
    Thread.sleep(2500);
    assertEquals(25, top().screenType);
    key(DOWN);
    assertEquals(1, waitFor(-1).screenType);
  }

  @Test
  public void helpAndAboutOpenAndClose() throws Exception {
    start("file");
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
    start("file");
    mainMenu();
    choose(1);
    assertEquals(0, waitFor(-3).selected);
    // Values before toggling, compared after each of the seven rows has been chosen once.
    boolean sound = BrowserMidlet.soundEnabled;
    int size = midlet.fontSize;
    int face = midlet.fontFace;
    boolean rtl = BrowserMidlet.rightToLeft;
    boolean partial = midlet.partialRepaint;
    boolean http = midlet.httpMode;
    // Row 5 is skipped; each chosen row must reopen settings on that row.
    int[] toggles = {0, 1, 2, 3, 4, 6, 7};
    for (int i = 0; i < toggles.length; i++) {
      Widget before = top();
      choose(toggles[i]);
      // Waiting up to 5 s for the top screen to change keeps waitFor from matching the old
      // settings screen before it is replaced.
      for (int t = 0; t < 100 && top() == before; t++) {
        Thread.sleep(50);
      }
      Widget settings = waitFor(-3);
      assertEquals("settings row " + toggles[i], toggles[i], settings.selected);
    }
    assertEquals(!sound, BrowserMidlet.soundEnabled);
    // Two rows step font size and face through three values, so each ends at (old + 1) % 3.
    assertEquals((size + 1) % 3, midlet.fontSize);
    assertEquals((face + 1) % 3, midlet.fontFace);
    assertEquals(!rtl, BrowserMidlet.rightToLeft);
    assertEquals(!partial, midlet.partialRepaint);
    assertEquals(!http, midlet.httpMode);
    // Row 8 opens page -17, and the right key returns to settings on row 8.
    choose(8);
    waitFor(-17);
    key(RIGHT);
    assertEquals(8, waitFor(-3).selected);
  }

  /** Opens the URL editor from the settings, enters url and accepts it. */
  private void editUrl(String url) throws Exception {
    // Row 9 opens the URL input -18, and the right key accepts the text.
    choose(9);
    ((InputWidget) waitFor(-18)).setText(url);
    key(RIGHT);
    assertEquals(9, waitFor(-3).selected);
  }

  @Test
  public void serverUrlEditAcceptsAnHttpUrlAndIgnoresABadOne() throws Exception {
    start("file");
    mainMenu();
    choose(1);
    waitFor(-3);
    // Row 7 switches to HTTP mode, so the edited URL belongs to the HTTP list; the ftp URL is
    // rejected and the http one stays current.
    choose(7);
    waitFor(-3);
    editUrl("http://127.0.0.1:7999/");
    assertEquals("http://127.0.0.1:7999/", midlet.getCurrentUrl());
    editUrl("ftp://x");
    assertEquals("http://127.0.0.1:7999/", midlet.getCurrentUrl());
  }

  @Test
  public void connectWithNoServerShowsTheErrorNotice() throws Exception {
    start("file");
    mainMenu();
    // Both server lists point at a closed loopback port.
    midlet.setCurrentUrl("socket://127.0.0.1:1");
    // setCurrentUrl writes to the list of the current mode, so the socket URL is set before
    // httpMode is switched on.
    midlet.httpMode = true;
    midlet.setCurrentUrl("http://127.0.0.1:1/");
    choose(0);
    Widget notice = waitFor(-117);
    // The error notice is screen type 2, and the left key closes it back to the menu.
    assertEquals(2, notice.screenType);
    key(LEFT);
    waitFor(-1);
  }

  @Test
  public void exitAndRestartKeepTheSettings() throws Exception {
    start("file");
    mainMenu();
    choose(1);
    waitFor(-3);
    // Rows 6 and 2 flip partial repaint and step the font size; their new values are read so the
    // restart can be checked against them.
    choose(6);
    waitFor(-3);
    choose(2);
    waitFor(-3);
    boolean partial = midlet.partialRepaint;
    int size = midlet.fontSize;
    key(RIGHT);
    waitFor(-1);
    // Row 4 of the main menu exits; the loop waits up to 5 s for the controller to stop running.
    choose(4);
    for (int t = 0; t < 100 && controller.running; t++) {
      Thread.sleep(50);
    }
    assertTrue(!controller.running);
    // The host drops and re-creates every registered class's static state between runs.
    Static registry = new Static();
    // Ids 0 through 13; afterwards the second start can find the changed settings only in the
    // Settings record store, which is still in place.
    for (int id = 0; id <= 13; id++) {
      registry.clears(id);
      registry.cinitclones(id);
    }
    start("file");
    assertEquals(partial, midlet.partialRepaint);
    assertEquals(size, midlet.fontSize);
  }

  @Test
  public void credentialsStoredBeforeAnyExitLeaveTheOtherSettingsAtTheirDefaults() throws Exception {
    start("file");
    // Flushing first lets the store be deleted; reopened with only a login saved, it must give
    // seven default option fields.
    Settings.flush();
    javax.microedition.rms.RecordStore.deleteRecordStore("Settings");
    Settings.open();
    Settings.saveLogin("demo", "secret");
    Settings.flush();
    Settings.open();
    assertEquals("false|true|0|0|false|false|true", Settings.loadOptions());
    assertEquals("demo", Settings.loadLogin());
  }

  @Test
  public void counterCipherDrawsFromSha1() {
    CounterCipher cipher = new CounterCipher(new Sha1Sink());
    // Header value 5, then one 20-byte draw, exactly one SHA-1 block.
    cipher.writeHeader(5L);
    byte[] out = new byte[20];
    cipher.nextBytes(out);
    // SHA-1(01 00.. (8 bytes) | 20 zero bytes | SHA-1(05 00.. (8 bytes) | 20 zero bytes))
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < out.length; i++) {
      // OR-ing in 0x100 forces three hex digits, so substring(1) keeps two, leading zero included.
      hex.append(Integer.toHexString((out[i] & 0xFF) | 0x100).substring(1));
    }
    assertEquals("9439432ecc3d5f3ad9b8f816e62ab46e99eb1d74", hex.toString());
  }

  @Test
  public void recordCacheKeepsPushedEntryAndReportsMissingKey() throws Exception {
    start("file");
    // Stored under the $k1$ part of the first field, with title "title" and three data bytes
    // ending in 255.
    RecordCache.importEntries("x$k1$y=7=3600=title=author=~1~2~255");
    CacheEntry entry = RecordCache.get("$k1$");
    assertNotNull(entry);
    // a full request string finds the entry stored under its key
    assertNotNull(RecordCache.get("x$k1$y"));
    assertEquals("title", entry.title);
    assertEquals(3, entry.data.length);
    assertEquals((byte) 255, entry.data[2]);
    // A miss queues the key, so drainPendingKeys returns just "$k2$".
    assertNull(RecordCache.get("$k2$"));
    assertEquals("$k2$", RecordCache.drainPendingKeys());
  }
}
