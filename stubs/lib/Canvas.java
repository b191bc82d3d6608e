// Stand-in for the outside adapter layer lib: the canvas type the application draws on, over
// MicroEmulator's javax.microedition.lcdui.Canvas.
package lib;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
