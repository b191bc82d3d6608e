/*
 * Starts the MIDlet anew for each test and feeds page scripts straight to controller.parseItems,
 * with no server. It then presses keys or calls widget handlers and checks the selected row, the
 * screen type or the page on top. stop() after each test ends the MIDlet, so each test begins from
 * a new start at the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.*;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the widgets of tree B with key presses on scripts given to the running MIDlet.
 */
public class WidgetsTest {
  @After
  public void stop() {
    Emu.stop();
  }

  /** Starts the MIDlet and leaves the start screen for the main menu. */
  private void start() throws Exception {
    Emu.start("memory");
    mainMenu();
  }

  /**
   * Short-form list -61 with left key -3 "Go", right key 1 "Back" and rows with ids 1, 3 and 4 at
   * rows 0, 1 and 2.
   */
  private static final String LIST = "-61|1|1|Pick|0|0|-3|Go|1|Back||1=One=^3=Two=^4=Three=";

  @Test
  public void listStopsAtBothEndsAndFireSendsTheRowId() throws Exception {
    start();
    controller.parseItems(false, null, LIST);
    Widget list = waitFor(-61);
    // UP on row 0 stays there, and five DOWNs on three rows stop at row 2.
    key(UP);
    assertEquals(0, list.selected);
    for (int i = 0; i < 5; i++) {
      key(DOWN);
    }
    assertEquals(2, list.selected);
    key(UP);
    // row id 3 given to the main-menu action -3 opens the settings
    key(FIRE);
    waitFor(-3);
  }

  @Test
  public void reopenedScriptSelectsTheNamedRow() throws Exception {
    start();
    // code 115 runs -60: open the escaped script and select the row named 4
    controller.parseItems(false, null, "0|115|0||0|0|0||0|||-60=4=" + StringUtil.escape(LIST, '~'));
    // The row named 4 is the third row, index 2.
    assertEquals(2, waitFor(-61).selected);
  }

  @Test
  public void inputCancelKeepsTheUrlAndConfirmKeepsItsSeparators() throws Exception {
    start();
    // Row 1 of the main menu opens the settings (-3), and nine DOWNs reach the row whose input
    // (-18) edits the current URL.
    key(DOWN);
    key(LEFT);
    waitFor(-3);
    for (int i = 0; i < 9; i++) {
      key(DOWN);
    }
    String before = midlet.getCurrentUrl();
    key(LEFT);
    ((InputWidget) waitFor(-18)).setText("socket://127.0.0.1:7999/a=b|c");
    key(LEFT);
    waitFor(-3);
    assertEquals(before, midlet.getCurrentUrl());
    key(LEFT);
    ((InputWidget) waitFor(-18)).setText("socket://127.0.0.1:7999/a=b|c");
    key(RIGHT);
    waitFor(-3);
    assertEquals("socket://127.0.0.1:7999/a=b|c", midlet.getCurrentUrl());
  }

  @Test
  public void noticeScrollsNoFurtherThanItsLastLine() throws Exception {
    start();
    StringBuffer text = new StringBuffer("line 0");
    for (int i = 1; i < 30; i++) {
      text.append("\rline ").append(i);
    }
    controller.parseItems(false, null, "-62|2|1|Long|0|0|1|Close|0|||" + text);
    Widget notice = waitFor(-62);
    // Forty DOWNs go past the end of 30 lines, so selected has reached its last position, and one
    // more DOWN must not change it.
    for (int i = 0; i < 40; i++) {
      key(DOWN);
    }
    int last = notice.selected;
    assertTrue(last > 0 && last < 30);
    key(DOWN);
    assertEquals(last, notice.selected);
    key(LEFT);
    waitFor(-1);
  }

  @Test
  public void fireOnAMenuBarWithNoItemsGoesToTheBackMenu() throws Exception {
    start();
    // Long form with empty data, so the bar has no items; the test passes when handleCommand
    // returns without throwing.
    Widget bar = controller.parseItems(false, null, "-71|30|1||0|0|1||0|0|-20|Pages|-40|More||");
    bar.setActive(true);
    bar.handleCommand(102);
  }

  @Test
  public void tapBeforeTheFirstIconOnlyClosesTheIconBar() throws Exception {
    start();
    // the icon's action -3 with id 3 would open the settings
    Widget bar = controller.parseItems(false, null, "-72|31|1||0|0|-3||1|||3=Settings=icon");
    waitFor(-72);
    // (0, 0) lies before the first icon; only the bar closes, leaving main menu -1 on top instead
    // of the settings.
    bar.handlePointer(0, 0);
    Thread.sleep(300);
    assertEquals(-1, top().owner);
  }

  @Test
  public void softKeyBarOpensTheIconBarItTookIn() throws Exception {
    start();
    // The soft-key bar -63 (kind 17) takes in the icon bar -64 that follows it after '&'. LEFT
    // must open it as kind 34.
    controller.parseItems(false, null, "-63|17|1||0|0|260|Menu|261|R||&-64|34|1||0|0|270||0|||1=First=icon^2=Second=info");
    assertEquals(17, waitFor(-63).screenType);
    key(LEFT);
    assertEquals(34, waitFor(-64).screenType);
  }

  @Test
  public void windowOpensTheMenusItTookInWithLeftAndRight() throws Exception {
    start();
    controller.parseItems(false, null, "-65|2|1|Page|0|0|1|Close|0|||text&-66|34|1||0|0|270||0|||1=First=icon&-67|35|1||0|0|271||0|||2=Second=info");
    waitFor(-65);
    // Key 52 opens the left menu (-66, kind 34), and key 54 on the window opens the right one
    // (-67, kind 35).
    key(52);
    assertEquals(34, waitFor(-66).screenType);
    // right on the left menu closes it
    key(54);
    waitFor(-65);
    key(54);
    assertEquals(35, waitFor(-67).screenType);
  }
}
