/*
 * Exercises PageLoader's screens through Emu's key presses, in the single headless emulator the
 * JVM keeps, so each test inherits the screen and settings the previous one left. Tests run in
 * name order, and most begin with mainMenu to reach page -1. Test f exits and launches again to
 * check what the record store restores, and g rewrites the Settings store directly.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.media.ixteza.PageLoader;

/** The user's jobs, pressing keys on PageLoader in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageLoaderTest {

  @Test
  public void a_startScreenGivesWayToMainMenu() throws Exception {
    Emu.start();
    // Mode 25 is the start screen; if it was already passed, restart exits and relaunches so the
    // test can see it again.
    if (Emu.top() == null || Emu.top().mode != 25) {
      Emu.restart();
    }
    assertEquals(25, Emu.waitTop(-25).mode);
    Emu.key(Emu.FIRE);
    assertEquals(1, Emu.waitTop(-1).mode);
  }

  @Test
  public void b_helpAndAboutOpenAndClose() throws Exception {
    Emu.mainMenu();
    // Rows 2 and 3 open pages -51 and -52, and the left soft key closes each back to the menu.
    Emu.choose(2);
    Emu.waitTop(-51);
    Emu.key(Emu.LEFT_SOFT);
    Emu.waitTop(-1);
    Emu.choose(3);
    Emu.waitTop(-52);
    Emu.key(Emu.LEFT_SOFT);
    Emu.waitTop(-1);
  }

  @Test
  public void c_settingsRowsActAndReopenOnTheirRow() throws Exception {
    // mainMenu is called for its effect; the ternary only makes it run before the MIDlet is read.
    PageLoader host = Emu.mainMenu() == null ? null : Emu.midlet();
    Emu.choose(1);
    Emu.waitTop(-3);
    // Row 4 of settings page -3 flips the static reverseOrder and row 7 the HTTP mode; each must
    // reopen settings on the row chosen.
    boolean reverseOrder = PageLoader.reverseOrder;
    Emu.choose(4);
    assertEquals(4, Emu.waitTop(-3).selected);
    assertEquals(!reverseOrder, PageLoader.reverseOrder);
    boolean http = host.isHttpMode();
    Emu.choose(7);
    assertEquals(7, Emu.waitTop(-3).selected);
    assertEquals(!http, host.isHttpMode());
    Emu.key(Emu.RIGHT_SOFT);
    Emu.waitTop(-1);
  }

  @Test
  public void d_serverUrlEditAcceptsHttpAndIgnoresBadUrl() throws Exception {
    PageLoader host = Emu.mainMenu() == null ? null : Emu.midlet();
    Emu.choose(1);
    Emu.waitTop(-3);
    // Row 7 switches to HTTP mode first, so the URL row edits the HTTP list.
    if (!host.isHttpMode()) {
      Emu.choose(7);
    }
    String[] typed = { "http://127.0.0.1:7999/", "ftp://127.0.0.1/" };
    for (int i = 0; i < typed.length; i++) {
      Emu.choose(9);
      InputWidget input = (InputWidget) Emu.waitTop(-18);
      // The URL is escaped with '~' before being set as text; after the ftp URL, the label must
      // still show the first, http URL.
      input.setText(StringUtil.escape(typed[i], '~'));
      Emu.key(Emu.RIGHT_SOFT);
      assertEquals(9, Emu.waitTop(-3).selected);
      assertEquals(typed[0], host.getLabel());
    }
    Emu.key(Emu.RIGHT_SOFT);
    Emu.waitTop(-1);
  }

  @Test
  public void e_connectWithNoServerEndsInErrorNotice() throws Exception {
    PageLoader host = Emu.mainMenu() == null ? null : Emu.midlet();
    // Binding port 0 and closing the socket yields a port with nothing listening, used for both
    // lists.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    host.httpMode = true;
    host.setUrl("http://127.0.0.1:" + port + "/");
    host.httpMode = false;
    host.setUrl("socket://127.0.0.1:" + port);
    Emu.choose(0);
    // Up to three 10 s waits while the MIDlet keeps trying servers; the final waitTop fails the
    // test if the notice never comes.
    for (int i = 0; i < 3 && Emu.top().target != -117; i++) {
      try {
        Emu.waitTop(-117);
      } catch (AssertionError e) {
        // still trying the servers
      }
    }
    // The error notice is mode 2, and the left soft key returns to the menu.
    assertEquals(2, Emu.waitTop(-117).mode);
    Emu.key(Emu.LEFT_SOFT);
    Emu.waitTop(-1);
  }

  @Test
  public void f_exitSavesSettingsAndRestartRestoresThem() throws Exception {
    PageLoader host = Emu.mainMenu() == null ? null : Emu.midlet();
    Emu.choose(1);
    Emu.waitTop(-3);
    // Row 6 flips partialRepaint; after leaving settings, restart exits through the menu, and the
    // new instance must read the flipped value.
    boolean partial = !host.partialRepaint;
    Emu.choose(6);
    assertEquals(6, Emu.waitTop(-3).selected);
    Emu.key(Emu.RIGHT_SOFT);
    PageLoader restarted = Emu.restart();
    assertTrue(restarted != host);
    assertEquals(partial, restarted.partialRepaint);
    assertEquals(25, Emu.waitTop(-25).mode);
  }

  @Test
  public void g_credentialsStoredBeforeAnyExitLeaveTheOtherSettingsAtTheirDefaults() throws Exception {
    Emu.start();
    Config.close();
    // With the store deleted and reopened, only credentials are written, so the options must read
    // back as the seven default fields.
    javax.microedition.rms.RecordStore.deleteRecordStore("Settings");
    Config.open();
    try {
      Config.putSetting("demo", "secret");
      Config.close();
      Config.open();
      assertEquals("false|true|0|0|false|false|true", Config.getSettings());
      assertEquals("demo", Config.getUserId());
    } finally {
      // Empty credentials leave the store as the other tests expect.
      Config.putSetting("", "");
    }
  }

  @Test
  public void h_connectOfType6EndsItsRequest() throws Exception {
    Emu.mainMenu();
    // Type 6 must end the request without a server, so 300 ms later requestPending is clear.
    Emu.midlet().connect("", 6);
    Thread.sleep(300);
    assertTrue(!Emu.loader().requestPending);
  }
}
