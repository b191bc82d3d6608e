// Stand-in for the outside adapter layer lib: a MIDlet base over MicroEmulator's
// javax.microedition.midlet.MIDlet. The application overrides startApp, pauseApp and destroyApp.
package lib;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
