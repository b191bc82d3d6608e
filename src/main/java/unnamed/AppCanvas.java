/*
 * A full-screen canvas that hands paint, key, pointer and show events straight to the attached
 * MainController, which does all drawing and input handling. attach has to run before the canvas
 * is shown, because every callback uses controller.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas; it forwards its events to the MainController.
 */
public final class AppCanvas extends Canvas implements Listener {
  private MainController controller;

  public AppCanvas() {
    setFullScreenMode(true);
  }

  public final void attach(MainController controller) {
    this.controller = controller;
  }

  public final boolean vibrate(Display display, int intensity, int duration) {
    // The intensity is ignored. The result is false when the device or the application state does
    // not allow vibration.
    return display.vibrate(duration);
  }

  protected final void paint(Graphics g) {
    controller.paint(g);
  }

  protected final void keyPressed(int key) {
    controller.keyPressed(key);
  }

  protected final void pointerPressed(int x, int y) {
    controller.pointerPressed(x, y);
  }

  protected final void pointerReleased(int x, int y) {
    controller.pointerReleased(x, y);
  }

  protected final void pointerDragged(int x, int y) {
    controller.pointerDragged(x, y);
  }

  protected final void showNotify() {
    controller.showNotify();
  }
}
