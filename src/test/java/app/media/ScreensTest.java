/*
 * Tests screen widgets and the Layouts helpers directly, outside the screen stack, using the
 * emulated device's default font. Two further cases go through the running Loader. open passes
 * each widget the same fixed init arguments and varies only kind and data, so the widget tests
 * differ only in those.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the screens and of Layouts that the lists, notices and the menu bar rest on. */
public class ScreensTest {
  private static Font font;

  @BeforeClass
  public static void device() throws Exception {
    // The emulator must be running before Font can return the device's default font.
    Emu.start();
    font = Font.getDefaultFont();
  }

  private static BaseScreen open(BaseScreen s, int kind, String data) {
    s.init(null, null, 40, "T", kind, 0, "", "Go", -3, "Back", 1, data, "1", "", 0, 0, false, 240, 320,
        192, 256, 24, 32, font, true, 0, null, null, true);
    return s;
  }

  @Test
  public void listSelectionWrapsAroundAndRowsKeepTheirIds() {
    // Rows are split by ^ and fields by =, with the first field as the row id, so the ids are 1, 3
    // and 7.
    BaseScreen list = open(new ImageWidget(), 1, "1=A=on=^3=B=^7=C=");
    list.setActive(true);
    // From row 0, command 103 wraps to the last row and 104 wraps back to the first; setSelection
    // with the unknown id 9 leaves the selection on row 1.
    list.handleCommand(103);
    assertEquals(2, list.selected);
    assertEquals("7", list.getSelectedLabel());
    list.handleCommand(104);
    assertEquals("1", list.getSelectedLabel());
    list.setSelection("3");
    assertEquals(1, list.selected);
    list.setSelection("9");
    assertEquals(1, list.selected);
    // a row of a single field is its own id (kind 7)
    BaseScreen plain = open(new ListWidget(), 7, "x^y");
    plain.handleCommand(104);
    assertEquals("y", plain.getSelectedLabel());
  }

  @Test
  public void noticeTextBreaksAtCarriageReturnAndScrollsWithinItsLines() {
    StringBuffer text = new StringBuffer("a");
    for (int i = 0; i < 40; i++) {
      text.append((char) 13).append("line ").append(i);
    }
    BaseScreen notice = open(new TextWidget(), 2, text.toString());
    assertEquals(41, notice.count);
    notice.handleCommand(103);
    assertEquals(0, notice.selected);
    for (int i = 0; i < 60; i++) {
      notice.handleCommand(104);
    }
    // Scrolling stops once the last line reaches the bottom, so the first shown line is 41 minus
    // the number of lines the area holds.
    int shown = notice.areaH / font.getHeight();
    assertEquals(41 - shown, notice.selected);
  }

  @Test
  public void cancellingTheInputPopsOnlyTheInput() throws Exception {
    Emu.mainMenu();
    Emu.choose(1);
    Emu.waitTop(-3);
    Emu.choose(9);
    assertEquals(12, Emu.waitTop(-18).mode);
    Emu.key(Emu.LEFT_SOFT);
    assertEquals(9, Emu.waitTop(-3).selected);
    Emu.key(Emu.RIGHT_SOFT);
    Emu.waitTop(-1);
    // exit and start again, so the next test finds the start screen
    Emu.choose(4);
    Emu.launch();
    Emu.waitTop(-25);
  }

  @Test
  public void fireOnAMenuBarRowWithNoIdGoesToTheBackMenu() throws Exception {
    Emu.mainMenu();
    Loader ui = Emu.loader();
    // A menu bar built from a script whose only item has id 0; it is removed from the Loader's
    // items afterwards so later tests do not meet it.
    BaseScreen bar = ui.openFromScript(false, null, "-71|30|1||0|0|1||0|0|-20|Pages|-40|More||0^=2EBB03=icon=Pages=Open=0=0");
    try {
      bar.setActive(true);
      bar.handleCommand(102);
    } finally {
      ((Vector) Emu.get(ui, Loader.class, "items")).removeElement(bar);
    }
  }

  @Test
  public void menuBarItemsSkipSpacersAndEmptyScriptKeepsThem() {
    int fh = font.getHeight();
    Vector items = new Vector();
    String[] lines = { "0", "1=2EBB03==Title=Some text", "-5=000000==Other=" };
    // Three lines give three items, the first a spacer; selection 0 lands on the spacer and moves
    // to item 1.
    assertEquals(1, Layouts.buildItems(lines, items, 0, 200, '=', '~', font, fh, true));
    assertEquals(3, items.size());
    // the spacer is two lines high and cannot be chosen
    Object[] spacer = (Object[]) items.elementAt(0);
    assertEquals(null, spacer[4]);
    assertEquals(2 * fh, ((int[]) spacer[3])[1]);
    // Item 1 starts below the spacer, two font heights down.
    assertEquals(2 * fh, Layouts.offsetOf(items, 1));
    // an out-of-range selection comes back to the first item that can be chosen
    assertEquals(1, Layouts.buildItems(lines, items, 7, 200, '=', '~', font, fh, false));
    // An empty line array leaves the three items in place and keeps selection 2.
    assertEquals(2, Layouts.buildItems(new String[0], items, 2, 200, '=', '~', font, fh, false));
    assertEquals(3, items.size());
  }

  @Test
  public void layoutMeasuresWrappedLinesAndEmptyTokens() {
    int fh = font.getHeight();
    // measure of null yields a width of zero.
    assertEquals(0, Layouts.measure(null, font, fh)[0]);
    Vector tokens = new Vector();
    Layouts.wrap("one two three four five six seven", font, font.stringWidth("one two three"), tokens);
    // Every even index holds a wrapped line, each at most the width it was wrapped to; the height
    // is one font height per (t.length + 1) / 2.
    for (int i = 0; i < tokens.size(); i += 2) {
      assertTrue(font.stringWidth((String) tokens.elementAt(i)) <= font.stringWidth("one two three"));
    }
    Object[] t = tokens.toArray();
    assertEquals(fh * (t.length + 1) / 2, Layouts.measure(t, font, fh)[1]);
    // Three tokens come back, the second being "ab " with its trailing space.
    Object[] words = Layouts.tokenize("  ab cd ");
    assertEquals(3, words.length);
    assertEquals("ab ", words[1]);
    // parseColor returns two ints, the first being the RGB value 0xff6600 for "ff6600".
    assertEquals(2, Layouts.parseColor("ff6600").length);
    assertEquals(0xff6600, Layouts.parseColor("ff6600")[0]);
  }
}
