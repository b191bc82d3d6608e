// Stand-in for the outside adapter layer lib: a thin wrapper over MicroEmulator's
// javax.microedition.lcdui.Display, one per MIDlet.
package lib;

import javax.microedition.lcdui.Displayable;

public class Display {
  private final javax.microedition.lcdui.Display display;

  private Display(javax.microedition.lcdui.Display display) {
    this.display = display;
  }

  public static Display getDisplay(MIDlet midlet) {
    return new Display(javax.microedition.lcdui.Display.getDisplay(midlet));
  }

  public void setCurrent(Canvas canvas) {
    display.setCurrent(canvas);
  }

  /** Shows a screen of the device, e.g. a text editor. */
  public void setCurrent(Displayable displayable) {
    display.setCurrent(displayable);
  }

  public Displayable getCurrent() {
    return display.getCurrent();
  }

  /** Vibrates for the given milliseconds; false when the device has no vibrator. */
  public boolean vibrate(int duration) {
    return display.vibrate(duration);
  }
}
