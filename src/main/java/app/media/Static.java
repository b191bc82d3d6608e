/*
 * Holds the class ids registered by static initializers and maps each id to that class's
 * cinitclone (reset) or clears (release) method. The id list is handed to the superclass
 * constructor.
 */
package app.media;

import java.util.Vector;

import app.media.ixteza.PageLoader;

public final class Static
extends lib.Stack {
  private static Vector classIds = new Vector();
  public Static () {
    super(classIds);
  }
  /**
   * Ids without a case, such as 11 to 13, do nothing.
   */
  public final void cinitclones (int classId) {
    switch (classId) {
      case 0:
        PageLoader.cinitclone ();
        break;
      case 1:
        ImageCache.cinitclone ();
        break;
      case 2:
        KeyStream.cinitclone ();
        break;
      case 3:
        MessageScreen.cinitclone ();
        break;
      case 4:
        Loader.cinitclone ();
        break;
      case 5:
        BaseScreen.cinitclone ();
        break;
      case 6:
        StringUtil.cinitclone ();
        break;
      case 7:
        Config.cinitclone ();
        break;
      case 8:
        RecordCache.cinitclone ();
        break;
      case 9:
        HttpConnection.cinitclone ();
        break;
      case 10:
        Updatable.cinitclone ();
        break;
      case 14:
        SoundPlayer.cinitclone ();
        break;
      default:
        break;
    }
  }
  public final void clears (int classId) {
    switch (classId) {
      case 0:
        PageLoader.clears ();
        break;
      case 1:
        ImageCache.clears ();
        break;
      case 2:
        KeyStream.clears ();
        break;
      case 3:
        MessageScreen.clears ();
        break;
      case 4:
        Loader.clears ();
        break;
      case 5:
        BaseScreen.clears ();
        break;
      case 6:
        StringUtil.clears ();
        break;
      case 7:
        Config.clears ();
        break;
      case 8:
        RecordCache.clears ();
        break;
      case 9:
        HttpConnection.clears ();
        break;
      case 10:
        Updatable.clears ();
        break;
      case 14:
        SoundPlayer.clears ();
        break;
      default:
        break;
    }
  }
  /**
   * Called from static initializers, for example ImageCache with 1 and KeyStream with 2;
   * registering an id twice appends it again.
   */
  public static void regClass (int classId) {
    classIds.addElement(new Integer(classId));
  }
}
