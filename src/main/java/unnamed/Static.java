/*
 * Keeps a list of registered class indices and sends an index to the matching class's static setup
 * or reset method. Each class's static block calls regClass, and that call first initialises
 * Static and its vector, so the list exists before any class registers. The list is passed to the
 * Stack constructor. cinitclones and clears map indices 0 to 13 to classes, for example
 * AnimatedSprite at 1 and CounterCipher at 2.
 */
package unnamed;

import java.util.Vector;

import ixteza.BrowserMidlet;
import lib.Stack;

public final class Static extends Stack {

  private static Vector registeredIds;

  static {
    registeredIds = new Vector();
  }

  public Static() {
    super(registeredIds);
  }

  /**
   * Called from each class's static block, so entries appear in the order the classes are
   * initialised.
   */
  public static void regClass(int classId) {
    registeredIds.addElement(new Integer(classId));
  }

  /**
   * Re-runs the static setup of the class with index i. An index outside 0 to 13 does nothing.
   */
  public final void cinitclones(int i) {
    switch (i) {
    case 0:
      BrowserMidlet.cinitclone();
      return;
    case 1:
      AnimatedSprite.cinitclone();
      return;
    case 2:
      CounterCipher.cinitclone();
      return;
    case 3:
      MessageScreen.cinitclone();
      return;
    case 4:
      MainController.cinitclone();
      return;
    case 5:
      Widget.cinitclone();
      return;
    case 6:
      StringUtil.cinitclone();
      return;
    case 7:
      Settings.cinitclone();
      return;
    case 8:
      RecordCache.cinitclone();
      return;
    case 9:
      HttpHandler.cinitclone();
      return;
    case 10:
      ProtocolHandler.cinitclone();
      return;
    case 11:
      Colors.cinitclone();
      return;
    case 12:
      CMSItem.cinitclone();
      return;
    case 13:
      SoundPlayer.cinitclone();
      return;
    }
  }
  
  /**
   * Uses the same index table as cinitclones but calls each class's clears, which for
   * AnimatedSprite and CounterCipher nulls or zeroes their static fields; an index outside 0 to 13
   * does nothing.
   */
  public final void clears(int i) {
    switch (i) {
    case 0:
      BrowserMidlet.clears();
      return;
    case 1:
      AnimatedSprite.clears();
      return;
    case 2:
      CounterCipher.clears();
      return;
    case 3:
      MessageScreen.clears();
      return;
    case 4:
      MainController.clears();
      return;
    case 5:
      Widget.clears();
      return;
    case 6:
      StringUtil.clears();
      return;
    case 7:
      Settings.clears();
      return;
    case 8:
      RecordCache.clears();
      return;
    case 9:
      HttpHandler.clears();
      return;
    case 10:
      ProtocolHandler.clears();
      return;
    case 11:
      Colors.clears();
      return;
    case 12:
      CMSItem.clears();
      return;
    case 13:
      SoundPlayer.clears();
      return;
    }
  }
}
