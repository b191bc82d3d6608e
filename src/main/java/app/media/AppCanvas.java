package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas; it forwards every event to its listener.
 */
public final class AppCanvas extends Canvas {
  private Listener listener;

  public AppCanvas() {
    setFullScreenMode(true);
  }

  public final void setListener(Loader listener) {
    this.listener = listener;
  }

  /**
   * Vibrates for duration ms; intensity is not adjustable here. Returns whether the device
   * vibrates.
   */
  public final boolean vibrate(Display display, int intensity, int duration) {
    return display.vibrate(duration);
  }

  protected final void paint(Graphics g) {
    listener.paint(g);
  }

  protected final void keyPressed(int key) {
    listener.handleCommand(key);
  }

  protected final void pointerPressed(int x, int y) {
    listener.pointerPressed(x, y);
  }

  protected final void pointerDragged(int x, int y) {
    listener.pointerDragged(x, y);
  }

  protected final void pointerReleased(int x, int y) {
    listener.pointerReleased(x, y);
  }

  protected final void showNotify() {
    listener.showCanvas();
  }
}
