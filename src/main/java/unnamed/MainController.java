/*
 * Drives a phone canvas user interface: it owns a stack of overlapping widgets plus a row of fixed
 * bars, paints them, routes keys and pointer events to the active one, and turns text commands
 * into new widgets or actions. Commands arrive as strings of '&'-separated entries, each
 * '|'-separated; parseItems splits them and hands each entry to createItem, which builds a widget
 * or runs a non-visual command. A background thread started by start() repaints the canvas roughly
 * every 83 ms, sends periodic pings and ticks the session's protocol handler. User choices come
 * back through handleCommand, which either runs a local action in performAction or sends data to
 * the session. The font must exist before createItem runs, because createItem reads its height;
 * the loop creates it on its third drawing pass.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ixteza.BrowserMidlet;

public final class MainController implements Runnable {
    /**
     * Last constructed controller; the static markDirty and requestRedraw reach it through this
     * field, so they need a constructed instance.
     */
    private static MainController instance;
    public boolean needsRedraw;
    /**
     * When set, the next paint recomputes every widget's layout from the current canvas size and
     * then clears it.
     */
    private boolean needsLayout;
    /**
     * Set once paint sees width and height exchange places; passed to every layout call.
     */
    private boolean sizeSwapped;
    /**
     * Extra object handed to each new widget's init; set to the session by one optional widget and
     * cleared after each server parse.
     */
    public Object payload;
    private Canvas canvas;
    private Display display;
    /**
     * The separators below split and join every command and reply string: '|' between fields, '&'
     * between entries, '^' between list rows, '=' inside a field, '~' as the escape mark.
     */
    private char fieldSeparator;
    private char pairSeparator;
    private char escapeChar;
    private char itemSeparator;
    private char keyValueSeparator;
    private char lineBreak;
    /**
     * Shared localized text table; entry 0 is parsed as an int and used as a colour for many
     * built-in dialogs.
     */
    private String[] strings;
    private int canvasWidth;
    private int canvasHeight;
    private Font font;
    /**
     * Overlapping windows in drawing order; the last element is the active one that receives
     * input.
     */
    private Vector itemStack;
    /**
     * Bars painted before the stack; at most one per screen type, since replaceFixedItem swaps an
     * existing one out.
     */
    private Vector fixedItems;
    /**
     * Widget that lost focus and must be repainted inactive by the next paint, which consumes and
     * clears it.
     */
    private Widget focusedItem;
    private boolean started;
    public boolean running;
    private boolean dialogOpen;
    /**
     * True while parseItems runs; the loop then skips painting and keyPressed drops keys, so
     * widgets are not drawn or changed half-built.
     */
    private boolean busy;
    private int parseDepth;
    private BrowserMidlet session;
    public boolean paused;
    public boolean menuOpen;
    public boolean suspended;
    /**
     * Set by every input event so the next paint may repaint with partial repaint enabled; paint
     * consumes it.
     */
    private boolean dirty;
    private boolean connected;
    /**
     * Four recent (id, selected row) pairs, filled by handleCommand and read by savedSelection so
     * a reopened list keeps its row; all start as id 0, row 0.
     */
    private int[][] keyTable;
    /**
     * Time in milliseconds after which the loop sends the next ping; pushed forward by every
     * server parse.
     */
    private long nextPingTime;
    private long lastPingTime;
    /**
     * Milliseconds of server silence after which action -210 sends a ping.
     */
    private long idleTimeout;
    /**
     * These four hold whole raw command entries, kept so an action can replay them later through
     * parseItems.
     */
    private String pendingUrl;
    private String leftUrl;
    private String rightUrl;
    private String menuUrl;
    /**
     * Last selected row of the top widget of screen types 31, 34 and 35, restored as the start
     * position when such a widget is rebuilt.
     */
    private int itemIndexA;
    private int itemIndexB;
    private int itemIndexC;
    private int pingInterval;
    /**
     * Milliseconds passed to the protocol handler's update on each loop pass.
     */
    private long tickDelay;
    private String lastStatus;
    /**
     * 1 when handleCommand has already removed the dialog that sent a command, so later pops
     * remove one item fewer.
     */
    private int commandOffset;

    /**
     * Registers this object as the shared instance before creating the canvas, which is both the
     * Canvas shown and a Listener; attach lets the canvas forward its callbacks here, and
     * setCurrent shows it at once.
     */
    public MainController(Display display, String[] strings, BrowserMidlet session) {
        this.needsRedraw = true;
        this.needsLayout = true;
        this.sizeSwapped = false;
        this.payload = null;
        this.fieldSeparator = '|';
        this.pairSeparator = '&';
        this.escapeChar = '~';
        this.itemSeparator = '^';
        this.keyValueSeparator = '=';
        this.lineBreak = '\r';
        this.font = null;
        this.itemStack = new Vector(6, 1);
        this.fixedItems = new Vector(3, 1);
        this.focusedItem = null;
        this.started = false;
        this.dialogOpen = false;
        this.busy = false;
        this.paused = false;
        this.menuOpen = false;
        this.suspended = false;
        this.dirty = false;
        this.connected = false;
        this.keyTable = new int[4][2];
        this.nextPingTime = 0L;
        this.idleTimeout = 4000L;
        this.itemIndexA = 0;
        this.itemIndexB = 0;
        this.itemIndexC = 0;
        this.pingInterval = 45000;
        this.tickDelay = 62000L;
        this.lastStatus = "";
        this.commandOffset = 0;
        instance = this;
        this.strings = strings;
        this.display = display;
        this.session = session;
        Object created = StringUtil.createCanvas();
        this.canvas = (Canvas) created;
        ((Listener) created).attach(this);
        display.setCurrent(this.canvas);
    }

    /**
     * Paints fixed bars first, then the stacked windows from bottom to top, so later windows cover
     * earlier ones and the active window is drawn last.
     */
    public final void paint(Graphics graphics) {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        // A change of canvas size forces layout and a full redraw; an exact swap of width and
        // height marks a rotation.
        if (width != this.canvasWidth || height != this.canvasHeight) {
            if (width == this.canvasHeight && height == this.canvasWidth) {
                this.sizeSwapped = true;
            }

            this.canvasWidth = width;
            this.canvasHeight = height;
            this.needsLayout = true;
            this.needsRedraw = true;
            // Reports the new size with action 536 only outside menus and dialogs; the data is
            // width, '=' and height, so 240 by 320 gives "240=320".
            if (this.connected && !this.menuOpen && !this.dialogOpen) {
                this.handleCommand(null, 1, 536, "" + this.canvasWidth + this.keyValueSeparator + this.canvasHeight, null, null);
            }
        }

        // The flags are copied first so that requests made while painting are judged against the
        // state at the start of the pass.
        boolean redraw = this.needsRedraw;
        boolean relayout = this.needsLayout;
        Widget previous = this.focusedItem;
        this.focusedItem = null;
        // A fixed widget that lost focus cannot be repainted alone over the stack, so the whole
        // screen is redrawn instead.
        if (previous != null && previous.isFixed) {
            redraw = true;
            previous = null;
        }

        boolean wasDirty = this.dirty;
        if (this.dirty) {
            this.dirty = false;
        }

        boolean partialRepaint = this.session.partialRepaint;
        int stackSize = this.itemStack.size();

        int index;
        for(index = 0; index < this.fixedItems.size(); ++index) {
            Widget fixed = itemAt(this.fixedItems, index);
            if (fixed != null) {
                int type = fixed.screenType;
                // Bars of types 30, 32 and 23 give up input while any window is stacked; other
                // bars are active only while connected.
                if (stackSize > 0 && (type == 30 || type == 32 || type == 23)) {
                    fixed.setActive(false);
                } else {
                    fixed.setActive(this.connected);
                }

                if (relayout) {
                    fixed.screenWidth = this.canvasWidth;
                    fixed.screenHeight = this.canvasHeight;
                    fixed.layout(this.sizeSwapped);
                }

                // Without a full redraw only changed bars of types 30, 32 and 23 are drawn; under
                // partial repaint types 30 and others also need a pending input event.
                if (redraw || (type == 30 || type == 32 || type == 23) && fixed.hasChanged()) {
                    if (!partialRepaint || redraw || type == 23 || type == 32 || wasDirty) {
                        fixed.paint(graphics, partialRepaint, redraw);
                    }
                }
            }
        }

        if (redraw) {
            // The top window is left out of this loop and handled below, so it is always drawn
            // after the others.
            for(index = 0; index < this.itemStack.size() - 1; ++index) {
                Widget item = itemAt(this.itemStack, index);
                if (item != null) {
                    item.setActive(false);
                    if (relayout) {
                        item.screenWidth = this.canvasWidth;
                        item.screenHeight = this.canvasHeight;
                        item.layout(this.sizeSwapped);
                    }

                    item.paint(graphics, partialRepaint, redraw);
                    // The old focus was drawn here as part of the stack, so it need not be drawn
                    // again below.
                    if (previous != null && previous == item) {
                        previous = null;
                    }
                }
            }
        }

        Widget top;
        if ((top = lastItem(this.itemStack)) != null) {
            // Redraws the old focus on its own when no full redraw covered it, so it shows as
            // inactive under the new top.
            if (previous != null && previous != top) {
                previous.paint(graphics, partialRepaint, redraw);
            }

            top.setActive(true);
            // Remembers the new row of certain list types so createItem can reopen them at the
            // same place.
            if (top.hasChanged()) {
                switch(top.screenType) {
                case 31:
                    this.itemIndexA = top.selected;
                    break;
                case 34:
                    this.itemIndexB = top.selected;
                    break;
                case 35:
                    this.itemIndexC = top.selected;
                    break;
                default:
                    break;
                }
            }

            if (relayout) {
                top.screenWidth = this.canvasWidth;
                top.screenHeight = this.canvasHeight;
                top.layout(this.sizeSwapped);
            }

            // The top window is drawn on a full redraw, when it changed, or while it still has
            // repaint frames left; under partial repaint it also needs a full redraw or a pending
            // input event.
            if ((!partialRepaint || redraw || wasDirty) && (redraw || top.hasChanged() || top.repaintFrames != 0)) {
                top.paint(graphics, partialRepaint, redraw);
            }
        }

        // Each flag is cleared only if it was set when the pass began; a request made during a
        // pass whose copy was false stays pending for the next one.
        if (redraw) {
            this.needsRedraw = false;
        }

        if (relayout) {
            this.needsLayout = false;
        }

    }

    /**
     * Maps a raw key to a widget key code and passes it to the active widget; keys are ignored
     * while a parse runs or while paused.
     */
    public final void keyPressed(int keyCode) {
        if (!this.busy && !this.paused) {
            // translated key code handed to the active widget
            int key = 0;
            // Digit codes 48 to 57 and '*' and '#' (42, 35) are the standard keypad key codes, the
            // letters are their ASCII codes; keypad and letter keys share one code, for example
            // '2' and 'e' both give 103.
            switch(keyCode) {
            case 35:
                this.selectDefault();
                break;
            case 42:
            case 97:
                key = 115;
                break;
            case 48:
                key = 114;
                break;
            case 49:
            case 117:
            case 119:
                key = 116;
                break;
            case 50:
            case 101:
                key = 103;
                break;
            case 51:
            case 112:
            case 114:
                key = 117;
                break;
            case 52:
            case 115:
                key = 101;
                break;
            case 53:
            case 100:
                key = 105;
                break;
            case 54:
            case 102:
                key = 102;
                break;
            case 55:
            case 57:
            case 99:
            case 105:
            case 111:
            case 122:
                // cycle through the stacked windows
                try {
                    int size;
                    if ((size = this.itemStack.size()) > 1) {
                        Widget top = (Widget)this.itemStack.elementAt(size - 1);
                        int type = top.screenType;
                        if (type != 31 && type != 34 && type != 35 && type != 24 && type != 11 && type != 14 && type != 26 && type != 27) {
                            top.setActive(false);
                            // The old top loses focus here so the next paint redraws it as
                            // inactive.
                            this.focusedItem = top;
                            // '9', 'c' and 'i' send the top window to the bottom; the other keys
                            // of this group bring the bottom window to the top.
                            if (keyCode != 57 && keyCode != 99 && keyCode != 105) {
                                Widget first = (Widget)this.itemStack.elementAt(0);
                                this.itemStack.removeElementAt(0);
                                this.itemStack.addElement(first);
                            } else {
                                this.itemStack.removeElementAt(size - 1);
                                this.itemStack.insertElementAt(top, 0);
                            }
                        }
                    }
                } catch (Exception exception) {
                }
                break;
            case 56:
            case 120:
                key = 104;
                break;
            case 113:
                key = 105;
                break;
            default:
                // Keys without a fixed mapping fall back to the canvas game actions: up gives 103,
                // left and game A give 101, right and game B give 102, down gives 104, fire gives
                // 105.
                switch(this.canvas.getGameAction(keyCode)) {
                case 1:
                    key = 103;
                    break;
                case 2:
                case 9:
                    key = 101;
                    break;
                case 5:
                case 10:
                    key = 102;
                    break;
                case 6:
                    key = 104;
                    break;
                case 8:
                    key = 105;
                    break;
                default:
                    if (keyCode == 42) {
                        key = 115;
                    }

                    // Device-specific codes are checked last; one set maps to 110, another to 111.
                    if (keyCode == 48 || keyCode == -11 || keyCode == 8 || keyCode == -8) {
                        key = 114;
                    }

                    if (keyCode == 10) {
                        key = 105;
                    }

                    if (keyCode == 35) {
                        this.selectDefault();
                    }

                    if (keyCode == -6 || keyCode == 21 || keyCode == -21 || keyCode == 57345 || keyCode == -1 || keyCode == -202 || keyCode == 105 || keyCode == 116) {
                        key = 110;
                    }

                    if (keyCode == -7 || keyCode == 22 || keyCode == -22 || keyCode == 57346 || keyCode == -20 || keyCode == -4 || keyCode == -203 || keyCode == 106 || keyCode == 121) {
                        key = 111;
                    }

                    if (keyCode == 128) {
                        key = 102;
                    }
                    break;
                }
                break;
            }

            // An unmapped key still reaches the widget as code 0; widget failures are swallowed so
            // one bad key cannot stop input.
            try {
                Widget target;
                if ((target = this.focusedOrTop()) != null) {
                    target.handleCommand(key);
                }
            } catch (Exception exception) {
            }

            // Lets the next paint repaint the changed parts even when partial repaint is on.
            this.dirty = true;
        }
    }

    /**
     * Returns the top stacked window, or with an empty stack the last fixed bar of screen type 30;
     * null if neither exists.
     */
    private Widget focusedOrTop() {
        Widget result = null;
        if (this.itemStack.size() > 0) {
            result = (Widget)this.itemStack.lastElement();
        } else {
            for(int index = 0; index < this.fixedItems.size(); ++index) {
                if (((Widget)this.fixedItems.elementAt(index)).screenType == 30) {
                    result = (Widget)this.fixedItems.elementAt(index);
                }
            }
        }

        return result;
    }

    /**
     * Shown again: starts the loop on first display, forces a full redraw and drops any open-menu
     * state.
     */
    public final void showNotify() {
        this.canvas.getWidth();
        this.canvas.getHeight();
        this.start();
        this.needsRedraw = true;
        this.menuOpen = false;
    }

    /**
     * Pointer events go to the same target as keys; failures are swallowed and the next paint may
     * repaint partially.
     */
    public final void pointerPressed(int x, int y) {
        try {
            Widget target;
            if ((target = this.focusedOrTop()) != null) {
                target.pointerPressed(x, y);
            }
        } catch (Exception exception) {
        }

        this.dirty = true;
    }

    public final void pointerReleased(int x, int y) {
        try {
            Widget target;
            if ((target = this.focusedOrTop()) != null) {
                target.pointerReleased(x, y);
            }
        } catch (Exception exception) {
        }

        this.dirty = true;
    }

    public final void pointerDragged(int x, int y) {
        try {
            Widget target;
            if ((target = this.focusedOrTop()) != null) {
                target.pointerDragged(x, y);
            }
        } catch (Exception exception) {
        }

        this.dirty = true;
    }

    /**
     * The started flag is never reset by this class, so at most one loop thread is created.
     */
    public final void start() {
        if (!this.started) {
            this.started = true;
            this.running = true;
            (new Thread(this)).start();
        }

    }

    /**
     * Runs the drawing and timing loop until running is cleared by action -500.
     */
    public final void run() {
        // One step above normal priority so drawing keeps pace with other threads.
        Thread.currentThread().setPriority(6);
        int frame = 0;

        while(this.running) {
            try {
                long start = System.currentTimeMillis();
                if (this.display.getCurrent() == this.canvas && !this.busy) {
                    // The frame counter advances only on passes that actually draw, so the font
                    // and the first full-screen widget are created on the third such pass.
                    if (frame == 2) {
                        // Face is shifted by 5 and size by 3 to build the MIDP Font constants, so
                        // face 0 to 2 gives system, monospace, proportional and size 0 to 2 gives
                        // medium, small, large.
                        this.font = Font.getFont(this.session.fontFace << 5, 0, this.session.fontSize << 3);
                        this.initFont();
                        this.createItem(-25, "", 25, 0, "", false, "", -48, "", 0, "first0=0=first=ff6600==0==0", "1", "", 0, 0, false, 0, 0, 0, 0, false, 0, false, null);
                    }

                    ++frame;
                    if (this.nextPingTime < start) {
                        this.nextPingTime = start + this.pingInterval;
                        // The ping is scheduled on time regardless of state but sent only while
                        // connected, visible and free of menus and dialogs; the request mode
                        // depends on the session's HTTP setting.
                        if (!this.paused && !this.suspended && this.connected && !this.menuOpen && !this.dialogOpen) {
                            this.session.startRequest("15|", null, this.session.httpMode ? 110 : 120, 0);
                        }
                    }

                    this.canvas.repaint();
                    // serviceRepaints makes the paint finish inside this pass, so the timing below
                    // includes drawing.
                    this.canvas.serviceRepaints();
                }

                ProtocolHandler handler = this.session.getProtocolHandler();
                if (this.connected && handler != null) {
                    handler.update(this.tickDelay);
                }

                // Aims at an 83 ms period: a pass of 20 ms sleeps 63 ms, one of 68 to 120 ms
                // sleeps 15 ms, a slower one only 5 ms.
                long elapsed = System.currentTimeMillis() - start;
                long delay;
                if (elapsed < 68L) {
                    delay = 83L - elapsed;
                } else if (elapsed > 120L) {
                    delay = 5L;
                } else {
                    delay = 15L;
                }

                try {
                    Thread.sleep(delay);
                } catch (Exception exception) {
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Passes a command to handleCommand without an item string.
     */
    public final void dispatch(int id, int action, String data, Object attachment, Widget source) {
        this.handleCommand(null, id, action, data, attachment, source);
    }

    /**
     * The slot and attachment are dropped; the command goes on with no attachment.
     */
    public final void showMessageAt(int slot, int id, int action, String data, Object attachment, Widget source) {
        this.handleCommand(null, id, action, data, null, source);
    }

    /**
     * Central handler for a user choice: action 0 or 1 closes the window, negative actions run
     * locally, actions above 1 are sent to the session.
     */
    public final void handleCommand(String items, int id, int action, String data, Object attachment, Widget source) {
        try {
            this.dialogOpen = false;
            this.menuOpen = false;
            // A dialog of type 12 or 13 that sends a command is removed at once; commandOffset
            // records this so later pops skip it.
            if (source != null && (source.screenType == 12 || source.screenType == 13)) {
                this.itemStack.removeElement(source);
                this.commandOffset = 1;
            } else {
                this.commandOffset = 0;
            }

            // Lists of type 1 or 11 store their row in keyTable: a known id updates its slot in
            // place, a new id shifts the entries down, dropping the oldest, and takes slot 0.
            if (source != null && (source.screenType == 1 || source.screenType == 11)) {
                int slot = 0;

                int index;
                for(index = 0; index < this.keyTable.length; ++index) {
                    if (this.keyTable[index][0] == id) {
                        slot = index;
                        break;
                    }
                }

                // For example with ids 7,3,5,9 a new id 4 gives 4,7,3,5, while id 5 only updates
                // its own slot.
                if (slot == 0 && this.keyTable[0][0] != id) {
                    for(index = this.keyTable.length - 1; index > 0; --index) {
                        this.keyTable[index][0] = this.keyTable[index - 1][0];
                        this.keyTable[index][1] = this.keyTable[index - 1][1];
                    }
                }

                this.keyTable[slot][0] = id;
                this.keyTable[slot][1] = source.selected;
            }

            // Closes the sender's window unless it was already removed; id -1 with action 0 or 1
            // also marks the session connected.
            if ((action == 1 || action == 0) && (this.pendingUrl != null || id != -1)) {
                this.removeTopItems(1 - this.commandOffset);
                if (id == -1) {
                    this.connected = true;
                }
            }

            if (action < 0) {
                this.performAction(action, data, source, items);
            }

            // A sender's current value is appended after '|', so data "12" and value "abc" send
            // "12|abc"; the attachment must be null or a byte array.
            if (action > 1) {
                if (source != null && source.getValue() != null) {
                    String value = source.getValue();
                    data = data + this.fieldSeparator + value;
                }

                this.session.sendData(action, data, (byte[])attachment);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a widget for a screen type, or runs a command of type 101 and above that shows
     * nothing; returns the new or reused widget, or null.
     */
    private Widget createItem(int id, String title, int type, int style, String iconName, boolean replaceTop, String leftLabel, int leftAction, String rightLabel, int rightAction, String data, String alignment, String extra, int foreground, int background, boolean wrap, int width, int height, int left, int top, boolean framed, int position, boolean modal, Widget parent) {
        Widget widget = null;
        boolean addToStack = true;
        // Needs the font created by the loop; several strip types below take their height from it.
        int fontHeight = this.font.getHeight();
        switch(type) {
        case 1:
            widget = new ImageWidget();
            // Types 1, 7, 11 and 33 reopen at the row last remembered in keyTable for the same id.
            position = this.savedSelection(id);
            break;
        case 2:
            widget = new TextWidget();
            break;
        case 5:
            // Type 5 reuses an existing stacked type-5 widget, which is reinitialized in place
            // rather than added again.
            if ((widget = this.findByType(this.itemStack, type)) == null) {
                widget = new TextWidget();
            } else {
                addToStack = false;
            }
            break;
        case 6:
            widget = new TextWidget();
            break;
        case 7:
            widget = new ListWidget();
            position = this.savedSelection(id);
            break;
        case 11:
            widget = new TextWidget();
            position = this.savedSelection(id);
            break;
        case 12:
            this.dialogOpen = true;
            widget = new InputWidget();
            break;
        case 13:
            this.dialogOpen = true;
            widget = new InputWidget();
            break;
        case 14: {
            this.dialogOpen = true;
            boolean loaded = false;

            try {
                // Optional widgets are loaded by class name only when enabled and when the
                // platform class they need exists; a missing class throws and is caught, and
                // action -114 then shows the unsupported message.
                if (StringUtil.optionalApisEnabled()) {
                    Class.forName("javax.microedition.media.control.VideoControl");
                    widget = (Widget)Class.forName("ac").newInstance();
                    loaded = true;
                }
            } catch (Exception exception) {
            }

            if (!loaded) {
                this.runAction(-114, null);
            }
            break;
        }
        case 15:
            widget = new TextWidget();
            width = this.canvasWidth;
            height = this.canvasHeight;
            left = 0;
            top = 0;
            break;
        case 16: {
            boolean loaded = false;

            try {
                if (StringUtil.optionalApisEnabled()) {
                    widget = (Widget)Class.forName("al").newInstance();
                    loaded = true;
                    this.payload = this.session;
                }
            } catch (Exception exception) {
            }

            if (!loaded) {
                // Without the optional widget the second '='-separated field of the data is shown
                // as a plain text window of type 2.
                data = StringUtil.split(data, this.keyValueSeparator)[1];
                type = 2;
                widget = new TextWidget();
            }
            break;
        }
        case 17:
            widget = new SoftKeyWidget();
            break;
        case 18:
            widget = new SoftKeyWidget();
            break;
        case 19: {
            boolean loaded = false;

            try {
                if (StringUtil.optionalApisEnabled()) {
                    Class.forName("javax.wireless.messaging.MessageConnection");
                    Class.forName("javax.wireless.messaging.TextMessage");
                    widget = (Widget)Class.forName("ao").newInstance();
                    loaded = true;
                }
            } catch (Exception exception) {
            }

            if (!loaded) {
                // Without the optional widget the third data field is passed straight on as the
                // right command.
                this.dispatch(id, rightAction, StringUtil.split(data, this.keyValueSeparator)[2], null, widget);
            }
            break;
        }
        case 23:
            if ((widget = this.findByType(this.fixedItems, type)) == null) {
                widget = new MessageScreen();
            }

            // Strip geometry: type 23 is a font-high strip at the top, 32 one pixel below it, 24
            // at the bottom; with a 240 by 320 canvas and font height 16 they start at y 0, 17 and
            // 304.
            width = this.canvasWidth;
            height = fontHeight;
            left = 0;
            top = 0;
            break;
        case 24:
            widget = new MessageScreen();
            width = this.canvasWidth;
            height = fontHeight;
            left = 0;
            top = this.canvasHeight - height;
            framed = false;
            break;
        case 25:
            widget = new TextWidget();
            width = this.canvasWidth;
            height = this.canvasHeight;
            left = 0;
            top = 0;
            break;
        case 26:
        case 27: {
            this.dialogOpen = true;
            boolean loaded = false;

            try {
                if (StringUtil.optionalApisEnabled()) {
                    Class.forName("javax.microedition.media.Player");
                    widget = (Widget)Class.forName("ab").newInstance();
                    loaded = true;
                }
            } catch (Exception exception) {
            }

            if (!loaded) {
                this.runAction(-114, null);
            }
            break;
        }
        case 30:
            if ((widget = this.findByType(this.fixedItems, type)) == null) {
                widget = new MessageScreen();
            }

            width = this.canvasWidth;
            height = this.canvasHeight;
            left = 0;
            top = 0;
            break;
        case 31:
            widget = new MessageScreen();
            height = this.canvasHeight;
            width = this.canvasWidth;
            left = 0;
            top = 0;
            position = this.itemIndexA;
            break;
        case 32:
            widget = new MessageScreen();
            width = this.canvasWidth;
            height = fontHeight;
            left = 0;
            top = height + 1;
            break;
        case 33:
            type = 1;
            widget = new ImageWidget();
            position = this.savedSelection(id);
            break;
        case 34:
            widget = new MessageScreen();
            height = this.canvasHeight;
            width = this.canvasWidth;
            left = 0;
            top = 0;
            position = this.itemIndexB;
            break;
        case 35:
            widget = new MessageScreen();
            height = this.canvasHeight;
            width = this.canvasWidth;
            left = 0;
            top = 0;
            position = this.itemIndexC;
            break;
        case 101:
            // Pops the given count of windows, less one if the sender was already removed.
            this.removeTopItems(Integer.parseInt(data) - this.commandOffset);
            break;
        case 102:
            BrowserMidlet.playSound(data, "audio/midi", 1, null);
            break;
        case 107:
            BrowserMidlet.playSound("", data, 1, (byte[])this.payload);
            break;
        case 108:
            if (BrowserMidlet.vibrationEnabled) {
                String[] parts = StringUtil.split(data, this.keyValueSeparator);
                // Passes the second and then the first '='-field as ints; a false result disables
                // vibration for good.
                BrowserMidlet.vibrationAvailable = ((Listener)this.canvas).vibrate(this.display, Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
                if (!BrowserMidlet.vibrationAvailable) {
                    BrowserMidlet.vibrationEnabled = false;
                }
            }
            break;
        case 109:
            // Timer commands give seconds, stored as milliseconds: "45" becomes 45000.
            this.tickDelay = Integer.parseInt(data) * 1000;
            break;
        case 110:
            this.pingInterval = Integer.parseInt(data) * 1000;
            break;
        case 111:
            this.idleTimeout = Integer.parseInt(data) * 1000;
            break;
        case 112: {
            // answers a query for application (0) or system (1) properties
            String[] entries = StringUtil.split(data, this.itemSeparator);
            String result = "";

            // Each entry must be exactly "kind=name"; other entries are skipped.
            for(int index = 0; index < entries.length; ++index) {
                String[] pair;
                if ((pair = StringUtil.split(entries[index], this.keyValueSeparator)).length == 2) {
                    String value = StringUtil.unescape(pair[1], this.escapeChar);
                    switch(Integer.parseInt(pair[0])) {
                    case 0:
                        value = StringUtil.appProperty(this.session, value, "");
                        break;
                    case 1:
                        // A missing system property becomes the text "null" through string
                        // concatenation.
                        value = "" + System.getProperty(value);
                        break;
                    default:
                        break;
                    }

                    // Each reply item repeats the original entry and adds the escaped value,
                    // joined by '|'; the leading separator is removed below.
                    result = result + this.fieldSeparator + entries[index] + this.keyValueSeparator + StringUtil.escape(value, this.escapeChar);
                }
            }

            if (result.length() > 0) {
                result = result.substring(1);
            }

            this.session.sendData(leftAction, result, null);
            break;
        }
        case 113:
            this.session.navigate(data);
            break;
        case 114:
            RecordCache.importEntries(data);
            this.needsLayout = true;
            this.needsRedraw = true;
            break;
        case 115: {
            String[] parts = StringUtil.split(data, this.keyValueSeparator);
            String raw;
            String argument;
            // A third field shorter than two characters means no item string.
            if ((raw = parts[2]).length() < 2) {
                argument = null;
            } else {
                argument = StringUtil.unescape(raw, this.escapeChar);
            }

            this.performAction(Integer.parseInt(parts[0]), parts[1], null, argument);
            break;
        }
        case 116: {
            boolean loaded = false;

            try {
                if (StringUtil.optionalApisEnabled()) {
                    Class.forName("javax.microedition.pim.Contact");
                    widget = (Widget)Class.forName("ad").newInstance();
                    loaded = true;
                }
            } catch (Exception exception) {
            }

            if (!loaded) {
                this.runAction(-114, null);
            }
            break;
        }
        case 117: {
            boolean loaded = false;

            try {
                if (StringUtil.optionalApisEnabled()) {
                    Class.forName("javax.microedition.location.LocationProvider");
                    widget = (Widget)Class.forName("ah").newInstance();
                    loaded = true;
                    addToStack = false;
                }
            } catch (Exception exception) {
            }

            if (!loaded) {
                this.runAction(-114, null);
            }
            break;
        }
        case 118: {
            // stores the account data and the localized string table
            String[] parts = StringUtil.split(data, this.itemSeparator);
            this.session.responseBuffer.delete(0, this.session.responseBuffer.length());
            this.session.responseBuffer.append(StringUtil.unescape(parts[1], this.escapeChar));
            this.session.requestBuffer.delete(0, this.session.requestBuffer.length());
            this.session.requestBuffer.append(parts[0]);
            // Splits the third part into a table indexed by number; the table must have at least
            // as many entries as the string table.
            String[] values = StringUtil.parseTable(parts[2], 150, this.fieldSeparator, this.keyValueSeparator, this.escapeChar);

            try {
                // Entry 0 must parse as an int because built-in dialogs parse it as a colour;
                // otherwise it becomes "0".
                Integer.parseInt(values[0]);
            } catch (Exception exception) {
                values[0] = "0";
            }

            String saved = "";

            for(int index = 0; index < this.strings.length; ++index) {
                if (values[index] != null) {
                    // Only non-null entries are saved, as "index=value|" pairs, while null entries
                    // still clear the live table.
                    saved = saved + index + "=" + values[index] + "|";
                }

                this.strings[index] = values[index];
            }

            Settings.saveAccount(this.session.requestBuffer.toString(), this.session.responseBuffer.toString(), saved);
            // Closes three windows and reopens the main menu with the new texts.
            this.runAction(-332, "");
            break;
        }
        case 120: {
            String[] parts = StringUtil.split(data, this.keyValueSeparator);
            String previous = Settings.loadPassword();
            Settings.saveLogin(parts[0], parts[1]);
            // A changed second field compared with the stored one triggers
            // StringUtil.handleVersionChange.
            if (previous.compareTo(parts[1]) != 0) {
                StringUtil.handleVersionChange();
            }
            break;
        }
        case 121: {
            String[] parts = StringUtil.split(data, this.keyValueSeparator);
            // Adds the escaped session info of the protocol handler to the first field before
            // sending it with leftAction in front.
            String request = parts[0] = parts[0] + this.fieldSeparator + StringUtil.escape(this.session.getProtocolHandler().getSessionInfo(), this.escapeChar);
            this.session.startRequest("" + leftAction + this.fieldSeparator + request, null, this.session.httpMode ? 110 : 120, 0);
            break;
        }
        default:
            break;
        }

        if (widget != null) {
            // The widget is initialized before replaceTop pops the old top, so the new widget is
            // never the one removed.
            widget.init(this.display, this, id, title, type, style, iconName, leftLabel, leftAction, rightLabel, rightAction, data, alignment, extra, foreground, background, wrap, this.canvasWidth, this.canvasHeight, width, height, left, top, this.font, framed, position, this.payload, parent, modal);
            if (replaceTop) {
                this.removeTopItems(1);
            }

            // Fixed widgets replace the bar of the same type; the others join the stack unless
            // addToStack was cleared.
            if (widget.isFixed) {
                this.replaceFixedItem(widget, type);
            } else if (addToStack) {
                this.itemStack.addElement(widget);
            }
        }

        this.needsRedraw = true;
        return widget;
    }

    /**
     * Returns the remembered row for an id, or 0 when the id is not in keyTable.
     */
    private int savedSelection(int id) {
        int result = 0;

        for(int index = 0; index < this.keyTable.length; ++index) {
            if (this.keyTable[index][0] == id) {
                result = this.keyTable[index][1];
                break;
            }
        }

        return result;
    }

    /**
     * Sends new pending keys as command 530, but only when they differ from the last ones sent.
     */
    private void refreshStatus() {
        String status;
        // A repeat, or no pending keys, clears lastStatus, so a value seen three times in a row is
        // sent the first and third time.
        if ((status = RecordCache.drainPendingKeys()) != null && this.lastStatus.compareTo(status) != 0) {
            this.dispatch(530, 530, status, null, null);
            this.lastStatus = status;
        } else {
            this.lastStatus = "";
        }

    }

    /**
     * Runs a local action with no parent widget and no item string.
     */
    public final void runAction(int action, String arg) {
        this.performAction(action, arg, null, null);
    }

    /**
     * Runs a negative action code; the labelled blocks let some cases fall through to a shared
     * error message, a shared unsupported message or the building of the screen bars.
     */
    private void performAction(int action, String arg, Widget parent, String items) {
        showError: {
            showUnsupported: {
                switch(action) {
                case -500:
                    // Stopping the loop first makes the drawing thread end after the application
                    // is destroyed.
                    this.running = false;
                    this.session.destroyApp(false);
                    return;
                case -332:
                    this.removeTopItems(3);
                    this.runAction(-1, "0");
                    return;
                case -325: {
                    String[] parts;
                    // The server address is the unescaped first '='-field of the argument.
                    String url = StringUtil.unescape((parts = StringUtil.split(arg, '='))[0], this.escapeChar);
                    this.session.setCurrentUrl(url);
                    this.session.saveUrls();
                    this.removeTopItems(1);
                    // Reopens the settings menu at row 9 and makes it repaint once as selected.
                    this.runAction(-4, "9");
                    this.markTopSelected();
                    return;
                }
                case -324:
                    this.createItem(-18, "Server URL", 12, 1, "", false, this.strings[20], 1, this.strings[1], -325, "" + StringUtil.escape(this.session.getCurrentUrl(), this.escapeChar) + "=40=", "1", "", Integer.parseInt(this.strings[0]), Integer.parseInt(this.strings[0]), false, this.canvasWidth, this.canvasHeight, 0, 0, true, Integer.parseInt(arg), true, parent);
                    return;
                case -322: {
                    int index = Integer.parseInt(arg);
                    // Flags are kept separately for HTTP and socket mode; the toggle and list
                    // rebuild use the current mode.
                    boolean toggled = !this.session.urlFlags[this.session.isHttpMode() ? 0 : 1][index];
                    this.session.urlFlags[this.session.isHttpMode() ? 0 : 1][index] = toggled;
                    this.removeTopItems(1);
                    this.runAction(-321, arg);
                    this.markTopSelected();
                    this.session.saveUrls();
                    return;
                }
                case -321: {
                    String[] urls = this.session.urlValues[this.session.isHttpMode() ? 0 : 1];
                    boolean[] flags = this.session.urlFlags[this.session.isHttpMode() ? 0 : 1];
                    StringBuffer buffer = new StringBuffer(128);

                    // Each row is "index=address=on-or-off text=", joined by '^', so two addresses
                    // give "0=a=X=^1=b=Y=".
                    for(int index = 0; index < urls.length; ++index) {
                        if (index > 0) {
                            buffer.append(this.itemSeparator);
                        }

                        buffer.append(index);
                        buffer.append(this.keyValueSeparator);
                        buffer.append(urls[index]);
                        buffer.append(this.keyValueSeparator);
                        buffer.append(flags[index] ? this.strings[16] : this.strings[17]);
                        buffer.append(this.keyValueSeparator);
                    }

                    String list = buffer.toString();
                    this.createItem(-17, this.strings[82], 1, 0, "", false, this.strings[77], -322, this.strings[1], 1, list, "1", "", Integer.parseInt(this.strings[0]), Integer.parseInt(this.strings[0]), false, this.canvasWidth, this.canvasHeight, 0, 0, true, Integer.parseInt(arg), true, parent);
                    return;
                }
                case -210:
                    // Pings only after idleTimeout milliseconds without a server parse.
                    if (System.currentTimeMillis() - this.lastPingTime > this.idleTimeout) {
                        this.session.startRequest("15|", null, 100, 0);
                    }
                    return;
                case -200:
                    this.needsRedraw = true;
                    return;
                case -117:
                    // Both error cases end below the labelled blocks and show the argument as the
                    // message text.
                    break showError;
                case -116:
                    this.removeTopItems(1);
                    break showError;
                case -115:
                    this.removeTopItems(1);
                    this.parseItems(false, parent, "-115|2|1||" + this.strings[0] + "|" + this.strings[0] + "|0|" + this.strings[14] + "|0|0|1|" + this.strings[20] + "|0||excl|" + this.strings[86]);
                    return;
                case -114:
                    break showUnsupported;
                case -113:
                    this.removeTopItems(1);
                    break showUnsupported;
                case -70:
                    // These cases replay a stored entry or item string and hand the argument to
                    // the widget it creates.
                    if (items != null) {
                        this.parseItems(false, parent, items).setArgument(arg);
                    }
                    return;
                case -65:
                    // Acts like key '9', which sends the top window to the bottom.
                    this.keyPressed(57);
                    return;
                case -60:
                    if (items != null) {
                        this.parseItems(false, parent, items).setArgument(arg);
                    }
                    return;
                case -50:
                    break;
                case -48:
                    this.removeTopItems(1);
                    // With a stored login longer than two characters it closes two windows and
                    // connects; either way it then builds the screen bars.
                    if (Settings.loadLogin().length() > 2) {
                        this.goBack();
                        this.runAction(-3, "1");
                        break;
                    }

                    this.runAction(-1, "0");
                    break;
                case -46: {
                    Widget editor;
                    // Replaces the top window with the parent's editor and fills it with the first
                    // '='-field of the argument.
                    if ((editor = parent.getEditor()) != null) {
                        this.removeTopItems(1);
                        this.itemStack.addElement(editor);
                        String[] parts = StringUtil.split(arg, this.keyValueSeparator);
                        ((InputWidget)editor).setText(parts[0]);
                    }
                    return;
                }
                case -44:
                    if (this.menuUrl != null) {
                        this.parseItems(false, parent, this.menuUrl);
                    }
                    return;
                case -41:
                    this.session.connect("", 7);
                    return;
                case -40:
                    if (this.rightUrl != null) {
                        this.parseItems(false, parent, this.rightUrl).setArgument(arg);
                    }
                    return;
                case -30:
                    if (this.leftUrl != null) {
                        this.parseItems(false, parent, this.leftUrl).setArgument(arg);
                    }
                    return;
                case -20:
                    if (this.pendingUrl != null) {
                        this.parseItems(false, parent, this.pendingUrl).setArgument(arg);
                    }
                    return;
                case -5:
                    // Settings choices: most close the settings menu, change one value, then
                    // reopen the menu at the same row and mark it for one more repaint.
                    switch(Integer.parseInt(arg)) {
                    case 1:
                        this.removeTopItems(1);
                        BrowserMidlet.soundEnabled = !BrowserMidlet.soundEnabled;
                        if (!BrowserMidlet.soundAvailable) {
                            BrowserMidlet.soundEnabled = false;
                        }

                        this.runAction(-4, "0");
                        this.markTopSelected();
                        return;
                    case 2:
                        this.session.fontSize++;
                        // Font size and face each cycle through 0, 1, 2; a change rebuilds the
                        // font, clears up to eight windows, and rebuilds the main menu, settings
                        // and bars.
                        if (this.session.fontSize > 2) {
                            this.session.fontSize = 0;
                        }

                        this.font = Font.getFont(this.session.fontFace << 5, 0, this.session.fontSize << 3);
                        this.initFont();
                        this.removeTopItems(8);
                        this.runAction(-1, "0");
                        this.runAction(-4, "2");
                        this.runAction(-50, "");
                        return;
                    case 3:
                        this.session.fontFace++;
                        if (this.session.fontFace > 2) {
                            this.session.fontFace = 0;
                        }

                        this.font = Font.getFont(this.session.fontFace << 5, 0, this.session.fontSize << 3);
                        this.initFont();
                        this.removeTopItems(8);
                        this.runAction(-1, "0");
                        this.runAction(-4, "3");
                        this.runAction(-50, "");
                        return;
                    case 4:
                        this.session.connect("", 5);
                        return;
                    case 5:
                        this.removeTopItems(1);
                        this.session.partialRepaint = !this.session.partialRepaint;
                        this.runAction(-4, "6");
                        this.markTopSelected();
                        return;
                    case 6:
                        this.removeTopItems(1);
                        this.session.httpMode = !this.session.httpMode;
                        this.session.resetTimings();
                        this.runAction(-4, "7");
                        this.markTopSelected();
                        return;
                    case 7:
                        this.runAction(-321, "0");
                        return;
                    case 8:
                        this.removeTopItems(1);
                        BrowserMidlet.rightToLeft = !BrowserMidlet.rightToLeft;
                        this.runAction(-4, "4");
                        this.markTopSelected();
                        return;
                    case 9:
                        this.removeTopItems(1);
                        BrowserMidlet.vibrationEnabled = !BrowserMidlet.vibrationEnabled;
                        if (BrowserMidlet.vibrationEnabled) {
                            // Sends a short vibration command through parseItems to test the
                            // device when vibration is turned on.
                            this.parseItems(false, parent, "-555|108|1||0|0|0||3|0|0||0|||200=80");
                        }

                        if (!BrowserMidlet.vibrationAvailable) {
                            BrowserMidlet.vibrationEnabled = false;
                        }

                        this.runAction(-4, "1");
                        this.markTopSelected();
                        return;
                    case 10:
                        this.runAction(-324, "0");
                        break;
                    default:
                        break;
                    }
                    return;
                case -4: {
                    // settings menu
                    String title = this.strings[68];
                    String leftLabel = this.strings[77];
                    String rightLabel = this.strings[1];
                    // Rows are '^'-separated, each "row id=label=value=…"; the argument sets the
                    // row selected first.
                    String menu = "1=" + this.strings[78] + "=";
                    menu = menu + (BrowserMidlet.soundEnabled ? this.strings[16] : this.strings[17]) + "=sound^9=" + this.strings[89] + "=";
                    menu = menu + (BrowserMidlet.vibrationEnabled ? this.strings[16] : this.strings[17]) + "=^2=" + this.strings[90] + "=" + this.strings[91 + this.session.fontSize] + "=^3=" + this.strings[94] + "=" + this.strings[95 + this.session.fontFace] + "=^8=" + this.strings[84] + "=";
                    menu = menu + (BrowserMidlet.rightToLeft ? this.strings[16] : this.strings[17]) + "=^4=" + this.strings[79] + "=" + this.session.responseBuffer.toString() + "=^5=" + this.strings[99] + "=" + (this.session.partialRepaint ? this.strings[16] : this.strings[17]) + "=^6=_" + this.strings[85] + "=" + (this.session.isHttpMode() ? "http" : "socket") + "=^7=" + this.strings[81] + "==^10=" + "Server1" + "=" + this.session.getCurrentUrl() + "=";
                    this.createItem(-3, title, 1, 0, "", false, leftLabel, -5, rightLabel, 1, menu, "1", "", Integer.parseInt(this.strings[0]), Integer.parseInt(this.strings[0]), false, this.canvasWidth, this.canvasHeight, 0, 0, true, Integer.parseInt(arg), true, parent);
                    return;
                }
                case -3:
                    // Main menu choices: connect with the canvas size, settings, two information
                    // windows, or exit.
                    switch(Integer.parseInt(arg)) {
                    case 1:
                        this.session.connect("" + this.canvasWidth + this.keyValueSeparator + this.canvasHeight, 1);
                        return;
                    case 3:
                        this.runAction(-4, "0");
                        return;
                    case 4:
                        this.parseItems(false, parent, "-51|2|1||" + this.strings[0] + "|" + this.strings[0] + "|0|" + this.strings[69] + "|0|0|1|" + this.strings[20] + "|-41|" + this.strings[74] + "|info|" + this.strings[103]);
                        return;
                    case 5:
                        this.parseItems(false, parent, "-52|2|2||-1|" + this.strings[0] + "|0|" + this.strings[70] + "|0|0|1|" + this.strings[1] + "|0||info|" + this.strings[101] + this.lineBreak + this.lineBreak + this.strings[100] + " v" + this.session.version + this.lineBreak + this.strings[102] + Settings.loadLogin());
                        return;
                    case 7:
                        this.runAction(-500, "0");
                        break;
                    default:
                        break;
                    }
                    return;
                case -1:
                    // Opens the main menu unless a window owned by id -1 is already stacked;
                    // opening it marks the session as not connected.
                    if (this.findById(this.itemStack, action) == null) {
                        this.connected = false;
                        Random random;
                        (random = new Random()).setSeed(System.currentTimeMillis());
                        // The menu takes three quarters of the canvas and is centred: 240 by 320
                        // gives 180 by 240 at (30, 40); the icon name is chosen by one random bit.
                        this.createItem(action, this.strings[72], 1, 0, (random.nextInt() & 1) == 0 ? "male" : "female", false, this.strings[1], -3, " " + this.strings[6] + " ", -500, "1=" + this.strings[66] + "=^3=" + this.strings[68] + "=^4=" + this.strings[69] + "=^5=" + this.strings[70] + "=^7=" + this.strings[6] + "=", "1", "", Integer.parseInt(this.strings[0]), Integer.parseInt(this.strings[0]), false, this.canvasWidth * 3 / 4, this.canvasHeight * 3 / 4, (this.canvasWidth - this.canvasWidth * 3 / 4) / 2, (this.canvasHeight - this.canvasHeight * 3 / 4) / 2, false, 0, this.pendingUrl != null, parent);
                        return;
                    }

                    // With the menu already open and a stored entry waiting, clears up to eight
                    // windows and returns to connected mode.
                    if (this.pendingUrl != null) {
                        this.removeTopItems(8);
                        this.connected = true;
                    }
                    return;
                default:
                    return;
                }

                // builds the standard screen bars
                this.parseItems(false, parent, "501|32|1||0|0|0||0|||0^0");
                this.parseItems(false, parent, "23|23|1||0|0|4||0|||");
                this.parseItems(false, parent, "11|30|1||" + this.strings[0] + "|" + this.strings[0] + "|1||0|0|-20||-40|||0^1=2EBB03=icon=" + this.strings[88] + "=" + this.strings[87] + "=0=" + this.strings[0]);
                return;
            }

            // Message shown when a feature is unavailable on this device.
            this.parseItems(false, parent, "-114|2|1||" + this.strings[0] + "|" + this.strings[0] + "|0|" + this.strings[14] + "|0|0|1|" + this.strings[20] + "|-41|" + this.strings[74] + "|excl|" + this.strings[73]);
            return;
        }

        this.parseItems(false, parent, "-117|2|1||" + this.strings[0] + "|" + this.strings[0] + "|0|" + this.strings[14] + "|0|0|1|" + this.strings[20] + "|0||excl|" + arg);
    }

    /**
     * Returns the first item whose owner equals the id, or null.
     */
    private Widget findById(Vector items, int id) {
        Widget result = null;

        for(int index = 0; index < items.size(); ++index) {
            Widget item = itemAt(items, index);
            if (item.owner == id) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the first item of the given screen type, or null.
     */
    private Widget findByType(Vector items, int type) {
        Widget result = null;

        for(int index = 0; index < items.size(); ++index) {
            Widget item = itemAt(items, index);
            if (item.screenType == type) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Pops up to count windows; on an empty stack each pop finds nothing and does nothing, and
     * zero or a negative count pops none.
     */
    private void removeTopItems(int count) {
        for(int index = 0; index < count; ++index) {
            Widget top = lastItem(this.itemStack);
            this.itemStack.removeElement(top);
        }

        this.needsRedraw = true;
    }

    /**
     * Removes the bar of the same type and puts the new one at the index of the last match, or at
     * the front when none was found.
     */
    private void replaceFixedItem(Widget widget, int type) {
        int position = 0;

        int index;
        Widget item;
        for(index = 0; index < this.fixedItems.size(); ++index) {
            if ((item = itemAt(this.fixedItems, index)).screenType == type) {
                this.fixedItems.removeElement(item);
                position = index;
            }
        }

        try {
            this.fixedItems.insertElementAt(widget, position);
        } catch (Exception exception) {
        }

    }

    /**
     * Returns null instead of throwing for an index out of range.
     */
    private static Widget itemAt(Vector items, int index) {
        Widget result = null;

        try {
            result = (Widget)items.elementAt(index);
        } catch (Exception exception) {
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the vector is empty.
     */
    private static Widget lastItem(Vector items) {
        Widget result = null;

        try {
            result = (Widget)items.lastElement();
        } catch (Exception exception) {
        }

        return result;
    }

    /**
     * Closes two windows and marks the session connected.
     */
    public final void goBack() {
        this.removeTopItems(2);
        this.connected = true;
    }

    /**
     * Parses '&'-separated entries and creates a widget for each; returns the widget from the last
     * entry that reached createItem.
     */
    public final Widget parseItems(boolean fromServer, Widget parent, String data) {
        // A parse opened from within another keeps busy set until the outer one ends.
        synchronized (this) { this.busy = ++this.parseDepth > 0; }
        Widget widget = null;

        try {
            // A server reply counts as activity: it records the time for action -210 and postpones
            // the next ping.
            if (fromServer) {
                this.lastPingTime = System.currentTimeMillis();
                this.nextPingTime = this.lastPingTime + this.pingInterval;
            }

            String[] entries = StringUtil.split(data, this.pairSeparator);

            for(int index = 0; index < entries.length; ++index) {
                try {
                    String[] fields;
                    // At most 16 fields are split off, so text in the last field may contain '|'.
                    if ((fields = StringUtil.splitLimited(entries[index], this.fieldSeparator, 16)).length > 1) {
                        int type = Integer.parseInt(fields[1]);
                        int id = Integer.parseInt(fields[0]);
                        // When the previous widget accepts merges, type-34 entries (flag bit 1) or
                        // type-35 entries (flag bit 2) are added to it instead of creating a
                        // widget.
                        if (widget != null && ((widget.mergeFlags() & 1) == 1 && type == 34 || (widget.mergeFlags() & 2) == 2 && type == 35)) {
                            if ((widget.mergeFlags() & 1) == 1 && type == 34) {
                                widget.mergeLeft(entries[index]);
                            } else {
                                widget.mergeRight(entries[index]);
                            }
                        } else if (fields.length == 12) {
                            int foreground = 0;
                            if (type == 2) {
                                foreground = -1;
                            }

                            // From the server, entries of type 33 or 31 or with id 85 are not
                            // shown but stored below for later replay; the long form also holds
                            // back id 91.
                            if (!fromServer || type != 33 && type != 31 && id != 85) {
                                // Widgets get four fifths of the canvas, centred: 240 by 320 gives
                                // 192 by 256 at (24, 32).
                                widget = this.createItem(id, fields[3], type, Integer.parseInt(fields[4]), fields[10], Integer.parseInt(fields[5]) == 1, fields[7], Integer.parseInt(fields[6]), fields[9], Integer.parseInt(fields[8]), fields[11], "" + (Integer.parseInt(fields[2]) & 3), "", foreground, 0, (Integer.parseInt(fields[2]) & 8) == 8, this.canvasWidth * 4 / 5, this.canvasHeight * 4 / 5, (this.canvasWidth - this.canvasWidth * 4 / 5) / 2, (this.canvasHeight - this.canvasHeight * 4 / 5) / 2, true, 0, true, parent);
                            }
                        } else if (!fromServer || type != 33 && type != 31 && id != 85 && id != 91) {
                            widget = this.createItem(id, fields[7], type, Integer.parseInt(fields[8]), fields[14], Integer.parseInt(fields[9]) == 1, fields[11], Integer.parseInt(fields[10]), fields[13], Integer.parseInt(fields[12]), fields[15], fields[2], fields[3], Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Integer.parseInt(fields[6]) == 1, this.canvasWidth * 4 / 5, this.canvasHeight * 4 / 5, (this.canvasWidth - this.canvasWidth * 4 / 5) / 2, (this.canvasHeight - this.canvasHeight * 4 / 5) / 2, true, 0, true, parent);
                        }

                        switch(type) {
                        case 31:
                            this.leftUrl = entries[index];
                            break;
                        case 33:
                            this.pendingUrl = entries[index];
                            break;
                        default:
                            break;
                        }

                        if (id == 85) {
                            this.rightUrl = entries[index];
                        } else if (id == 91) {
                            this.menuUrl = entries[index];
                        }
                    }
                } catch (Exception exception) {
                }
            }

            if (fromServer) {
                this.nextPingTime = System.currentTimeMillis() + this.pingInterval;
            }
        } catch (Exception | Error throwable) {
        }

        // busy stays set until the outermost parse ends.
        synchronized (this) { this.busy = --this.parseDepth > 0; }
        if (fromServer) {
            this.payload = null;
        }

        if (this.connected) {
            this.refreshStatus();
        }

        return widget;
    }

    /**
     * Shows the elapsed value in a bottom strip of type 24.
     */
    public final void showElapsed(long elapsed, String title) {
        this.createItem(-24, title, 24, 0, "", false, "", 0, "", 0, "" + elapsed, "1", "", 0, 0, false, 0, 0, 0, 0, true, 0, false, null);
    }

    public final void popOne() {
        this.removeTopItems(1);
    }

    /**
     * Used only with partial repaint: marks an area of the widget for redraw and sets whether the
     * next paint treats it as an input change.
     */
    public final void dispatch(Widget widget, int area, boolean dirty) {
        if (this.session.partialRepaint) {
            widget.invalidate(area);
            this.dirty = dirty;
        }

    }

    public final void setFocusedItem(Widget widget) {
        this.focusedItem = widget;
    }

    /**
     * Gives the top window its reopen repaint frames, so paint draws it even if unchanged.
     */
    private void markTopSelected() {
        Widget top;
        if ((top = lastItem(this.itemStack)) != null) {
            top.repaintFrames = top.reopenRepaintFrames;
        }

    }

    /**
     * Forces layout and full redraw on the shared instance.
     */
    public static void markDirty() {
        instance.needsLayout = true;
        instance.needsRedraw = true;
    }

    public static void requestRedraw() {
        instance.needsRedraw = true;
    }

    /**
     * Brings to the front the highest window below the top that contains the point; if none does,
     * the press goes to the type-30 bar.
     */
    public final void moveFocus(int x, int y) {
        try {
            int size;
            if ((size = this.itemStack.size()) > 0) {
                Widget top = (Widget)this.itemStack.elementAt(size - 1);
                int type = top.screenType;
                // The same screen types that keys cannot cycle away also stay in front here.
                if (type != 31 && type != 34 && type != 35 && type != 24 && type != 11 && type != 14 && type != 26 && type != 27) {
                    top.setActive(false);
                    this.focusedItem = top;
                    boolean found = false;

                    for(int index = size - 2; index >= 0; --index) {
                        Widget item;
                        if ((item = (Widget)this.itemStack.elementAt(index)).contains(x, y)) {
                            this.itemStack.removeElementAt(index);
                            this.itemStack.addElement(item);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        Widget bar;
                        if ((bar = this.findByType(this.fixedItems, 30)) != null) {
                            bar.setActive(true);
                            bar.pointerPressed(x, y);
                        }
                    }
                }
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Cached sprites depend on the font height, so they are cleared and rescaled whenever the font
     * changes.
     */
    private void initFont() {
        AnimatedSprite.clearCache();
        AnimatedSprite.setScaleHint(this.font.getHeight());
    }

    /**
     * Activates the type-30 bar and sends it key code 105, the code fire produces.
     */
    private void selectDefault() {
        Widget bar;
        if ((bar = this.findByType(this.fixedItems, 30)) != null) {
            bar.setActive(true);
            bar.handleCommand(105);
        }

    }

    /**
     * Both methods only clear the shared instance.
     */
    public static void cinitclone() {
        instance = null;
    }

    public static void clears() {
        instance = null;
    }

    static {
        // Calls Static.regClass with 4, then clears the shared instance.
        Static.regClass(4);
        cinitclone();
    }
}
