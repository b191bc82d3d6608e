package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The canvas side as MainController sees it: it is attached once, and it vibrates.
 */
public interface Listener {
  void attach(MainController controller);

  /**
   * Vibrates for duration ms (intensity is not adjustable); false when the device cannot vibrate.
   */
  boolean vibrate(Display display, int intensity, int duration);
}
