package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import ixteza.BrowserMidlet;

/** Runs BrowserMidlet in MicroEmulator's headless device and presses its keys. */
final class Emu {
  static final int LEFT = -6, RIGHT = -7, UP = 50, DOWN = 56, FIRE = 53;
  static BrowserMidlet midlet;
  static MainController controller;
  static AppCanvas canvas;

  /** Starts the MIDlet with record stores "memory" or "file" and waits for the start screen. */
  static void start(String rms) throws Exception {
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "ixteza.BrowserMidlet"});
    attach();
  }

  /** Starts the MIDlet again (after an exit) on the same device and record stores. */
  static void restart() throws Exception {
    Field f = Common.class.getDeclaredField("instance");
    f.setAccessible(true);
    ((Common) f.get(null)).initMIDlet(true);
    attach();
  }

  private static void attach() throws Exception {
    midlet = (BrowserMidlet) MIDletBridge.getCurrentMIDlet();
    controller = (MainController) get(null, "instance");
    canvas = (AppCanvas) get(controller, "canvas");
    waitFor(-25);
  }

  static void stop() {
    if (midlet != null && controller.running) {
      midlet.destroyApp(true);
    }
  }

  static Object get(Object target, String name) throws Exception {
    Field f = MainController.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  static Vector stack() throws Exception {
    return (Vector) get(controller, "itemStack");
  }

  static Widget top() throws Exception {
    Vector stack = stack();
    return stack.isEmpty() ? null : (Widget) stack.lastElement();
  }

  /** Waits up to 10 s for a top widget with this page id. */
  static Widget waitFor(int owner) throws Exception {
    for (int i = 0; i < 200; i++) {
      Widget top = top();
      if (top != null && top.owner == owner) {
        Thread.sleep(100);
        return top;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("page " + owner + " not shown; top is " + (top() == null ? "none" : "" + top().owner));
  }

  static void key(int code) throws Exception {
    canvas.keyPressed(code);
    Thread.sleep(60);
  }

  /** Chooses row n (from the first) of the list on top with the left soft key. */
  static void choose(int n) throws Exception {
    while (top().selected > n) {
      key(UP);
    }
    while (top().selected < n) {
      key(DOWN);
    }
    key(LEFT);
  }

  /** Leaves the start screen for the main menu. */
  static void mainMenu() throws Exception {
    key(LEFT);
    waitFor(-1);
  }
}
