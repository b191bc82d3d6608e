package app.media;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import app.media.ixteza.PageLoader;

/** Runs PageLoader in MicroEmulator's headless device, once per JVM, and presses its keys. */
final class Emu {
  static final int FIRE = 53, DOWN = 56, UP = 50, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  private static Common emulator;

  static synchronized PageLoader start() throws Exception {
    if (emulator == null) {
      Field f = Headless.class.getDeclaredField("emulator");
      f.setAccessible(true);
      emulator = (Common) f.get(new Headless());
      List args = new ArrayList();
      args.add("--rms");
      args.add("memory");
      args.add("--appclassloader");
      args.add("system");
      args.add(PageLoader.class.getName());
      emulator.initParams(args, new DeviceEntry("Default device", null,
          "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      launch();
    }
    return midlet();
  }

  /** Starts the MIDlet again (after an exit) on the same record stores. */
  static PageLoader launch() throws Exception {
    Object old = MIDletBridge.getCurrentMIDlet();
    emulator.initMIDlet(true);
    for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == old || top() == null); i++) {
      Thread.sleep(100);
    }
    return midlet();
  }

  /** Leaves through the main menu's Exit and starts again, back at the start screen. */
  static PageLoader restart() throws Exception {
    mainMenu();
    choose(4);
    return launch();
  }

  static PageLoader midlet() {
    return (PageLoader) MIDletBridge.getCurrentMIDlet();
  }

  static Object get(Object o, Class c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static Loader loader() throws Exception {
    return (Loader) get(midlet(), PageLoader.class, "ui");
  }

  static BaseScreen top() throws Exception {
    Loader l = MIDletBridge.getCurrentMIDlet() instanceof PageLoader ? loader() : null;
    Vector stack = l == null ? null : (Vector) get(l, Loader.class, "stack");
    return stack == null || stack.isEmpty() ? null : (BaseScreen) stack.lastElement();
  }

  /** Presses a key once no request is running (the Loader drops keys meanwhile). */
  static void key(int code) throws Exception {
    for (int i = 0; i < 50 && loader().requestPending; i++) {
      Thread.sleep(100);
    }
    MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(code);
    Thread.sleep(150);
  }

  /** Waits up to 10 s for a top screen with this page id. */
  static BaseScreen waitTop(int target) throws Exception {
    for (int i = 0; i < 100; i++) {
      BaseScreen t = top();
      if (t != null && t.target == target) {
        return t;
      }
      Thread.sleep(100);
    }
    BaseScreen t = top();
    throw new AssertionError("top is " + (t == null ? "none" : "" + t.target) + ", not " + target);
  }

  /** Moves the selection of the top list to row and activates it. */
  static void choose(int row) throws Exception {
    while (top().selected < row) {
      key(DOWN);
    }
    while (top().selected > row) {
      key(UP);
    }
    key(FIRE);
  }

  /** The main menu, passing the start screen if it is still up. */
  static BaseScreen mainMenu() throws Exception {
    start();
    for (int i = 0; i < 50 && (top() == null || top().target != -1); i++) {
      if (top() != null && top().mode == 25) {
        key(FIRE);
      }
      Thread.sleep(100);
    }
    return waitTop(-1);
  }
}
