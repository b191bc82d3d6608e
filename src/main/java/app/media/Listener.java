package app.media;

import javax.microedition.lcdui.Graphics;

/**
 * What the canvas hands on to the Loader: paint, keys, pointer events and being shown.
 */
public interface Listener {
  void paint(Graphics g);

  void handleCommand(int key);

  void pointerPressed(int x, int y);

  void pointerDragged(int x, int y);

  void pointerReleased(int x, int y);

  void showCanvas();
}
