/*
 * Drives a screen-stack UI on one canvas. showCanvas or startThread starts a single worker thread,
 * whose run loop repaints through paint, schedules periodic keep-alives on the PageLoader host and
 * updates its connection. Page scripts arrive through openFromScript, which splits them into
 * entries and turns each into a BaseScreen via createItem. Non-persistent screens go on the stack,
 * and persistent ones replace a same-kind entry in the items list drawn under it. Keys and pointer
 * events reach the top screen, and screens report back through dispatchAction, which pops the
 * stack, runs negative codes locally in executeCommand or sends positive codes to the host. The
 * dirty flags needsRedraw, sizeChanged and inputPending tie input and timers to painting, and
 * locked keeps input and painting off while a script rebuilds the stack.
 */
package app.media;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.media.ixteza.PageLoader;

/**
 * The main application renderer and event loop: owns the canvas, the
 * screen stack and the paint/timer thread.
 */
public final class Loader implements Runnable, Listener {

    /**
     * Last constructed Loader, read by the static redraw methods; null until the constructor runs
     * and again after cinitclone or clears.
     */
    private static Loader instance;

    /**
     * Forces every item and stacked screen to paint on the next frame; paint clears it only after
     * a frame that honoured it.
     */
    public boolean needsRedraw = true;

    /**
     * Makes the next paint push the current screen size into every screen and call resize; set on
     * size changes, by requestFullRedraw and by code 114.
     */
    private boolean sizeChanged = true;

    /** Set when the canvas reports rotated dimensions (h/w swap). */
    private boolean swapped = false;

    /**
     * Extra object handed to each screen's init; case 16 sets it to the host and a reloading
     * openFromScript clears it. Case 107 casts it to byte[], so at that point it must be a byte
     * array or null.
     */
    public Object payload = null;

    /**
     * Separators for script and server strings: '|' between fields, '&' between script entries,
     * '~' as escape character, '^' between list items and '=' between key and value.
     */
    private char fieldSeparator = '|';
    private char pairSeparator = '&';
    private char escapeChar = '~';
    private char itemSeparator = '^';
    private char keyValueSeparator = '=';
    /**
     * Character 13 (carriage return), used as the line break in the info text that code -3 builds
     * for choice 5.
     */
    private char lineBreak = 13;
    /**
     * Created in the constructor; paint reads its size and run only repaints it while it is the
     * display's current screen.
     */
    private Canvas canvas;

    private PageLoader host;

    /**
     * Milliseconds between keep-alive schedules in run; code 110 sets it from seconds.
     */
    private int tickIntervalMs = 45000;

    /**
     * requestPending makes handleCommand ignore keys and, with loading, stops run's keep-alive;
     * dialogOpen blocks the size report and keep-alive; running keeps the worker loop going until
     * code -500 clears it.
     */
    public boolean requestPending = false;
    public boolean dialogOpen = false;
    public boolean loading = false;
    public boolean running;

    /** Set while an input or media screen is open. */
    private boolean modalOpen = false;

    /** Set after user input so the next frame repaints. */
    private boolean inputPending = false;

    /**
     * True while openFromScript parses a script; handleCommand drops keys and run skips painting
     * in that time, so nothing touches a half-built stack.
     */
    private boolean locked = false;
    private int parseDepth = 0;

    /**
     * Gates the size report, keep-alive, connection update and refreshStatus, and sets whether
     * items are active. Cleared when the -1 menu is built; set again by dismissDialog, by code -1
     * with a known back menu and by a pop with pageId -1.
     */
    private boolean hasMenu = false;

    /**
     * Guards startThread so only one worker thread is ever created.
     */
    private boolean started = false;

    /**
     * Screen that just lost the top position, painted once more by the next paint and then
     * cleared; set by the cycling keys, pointerMoved and setFocusItem.
     */
    private BaseScreen focusItem = null;

    /**
     * Stacked screens, bottom first; the last element is the top screen, which receives input and
     * paints last.
     */
    private Vector stack = new Vector(6, 1);
    private Font font = null;

    /**
     * Persistent screens drawn under the stack; replaceItemOfKind keeps one per kind.
     */
    private Vector items = new Vector(3, 1);
    private Display display;
    /**
     * Shared string table indexed by number. Entry 0 must parse as an int because many calls pass
     * Integer.parseInt(strings[0]), and code 118 replaces the entries in place.
     */
    private String[] strings;

    private int screenWidth;
    private int screenHeight;

    /**
     * Time at which run next sends a keep-alive; 0 at start, so the first eligible pass is already
     * due.
     */
    private long nextTickTime = 0;

    /**
     * Start time of the last reloading openFromScript, compared with timeoutMs by code -210.
     */
    private long openedAt;

    /** Last selected index per page id. */
    private int recentValues[][] = new int[4][2];

    /**
     * Minimum age in milliseconds of the last reload before code -210 schedules a keep-alive; code
     * 111 sets it from seconds.
     */
    private long timeoutMs = 4000;
    /**
     * Passed to the connection's update on each loop pass while the menu is up; code 109 sets it
     * from seconds.
     */
    private long refreshMs = 62000;

    /**
     * Whole script entries that openFromScript remembers (kind 33, kind 31, page 85, page 91) so
     * codes -20, -30, -40 and -44 can reopen them; null until such an entry arrives.
     */
    private String backMenuId;
    private String softLeftId;
    private String softRightId;
    private String altId;

    /**
     * Selections of the top screen for kinds 31, 34 and 35, stored by paint when it changes and
     * used by createItem as the starting selection of new screens of those kinds.
     */
    private int savedCounter = 0;
    private int savedMode = 0;
    private int savedLevel = 0;

    /**
     * Notice most recently dispatched by refreshStatus, or "" after a call that dispatched
     * nothing.
     */
    private String lastStatus = "";

    /**
     * 1 when the dispatching screen was an input screen that has already
     * been removed from the stack, else 0.
     */
    private int pendingPops = 0;

    static {
        // Runs when the class loads, before any Loader exists; cinitclone leaves instance null.
        Static.regClass(4);
        cinitclone();
    }

    /**
     * Builds the canvas, registers this Loader as its listener and
     * shows it.
     */
    public Loader( Display display, String[] strings, PageLoader host ) {
        // Published before anything else so the static redraw methods can reach this Loader.
        Loader.instance = this;
        this.strings = strings;
        this.display = display;
        this.host = host;
        // The created canvas is an AppCanvas; setListener sends its events back to this
        // Loader, and it is shown at once.
        Object view = StringUtil.createCanvas();
        this.canvas = (Canvas) view;
        ( (AppCanvas) view ).setListener( this );
        display.setCurrent( this.canvas );
    }

    /**
     * Per-frame paint: background items first, then the stacked screens,
     * then the topmost (focused) screen.
     */
    public final void paint( Graphics g )
    {
        // Compared with the last known size; a change in either dimension triggers a full relayout
        // on this frame.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if ( w != screenWidth || h != screenHeight ) {
            // An exact swap counts as a rotation, for example 240x320 becoming 320x240. swapped is
            // only ever set to true in this class and is passed to every resize.
            if ( w == screenHeight && h == screenWidth )
                swapped = true;
            screenWidth = w;
            screenHeight = h;
            sizeChanged = true;
            needsRedraw = true;
            // Report the new screen size to the server.
            if ( hasMenu && !dialogOpen && !modalOpen ) {
                // Sent as code 536 with "width=height", for example "320=240"; because 536 is
                // above 1, dispatchAction sends it to the host. It is skipped while the menu is
                // down or a dialog or modal is open.
                dispatchAction( null, 1, 536, "" + screenWidth + keyValueSeparator
                    + screenHeight, null, null );
            }
        }
        // Local copies, so flags that other threads set during this frame are not cleared at its
        // end; only the values read here are reset below.
        boolean needRepaint = needsRedraw;
        boolean needFullPath = sizeChanged;
        // Takes the pending focus screen once. A persistent one forces a full repaint instead of a
        // single extra paint, since pin is always null.
        BaseScreen buf = focusItem;
        focusItem = null;
        BaseScreen pin = null;
        if ( buf != null && buf.persistent ) {
            needRepaint = true;
            buf = pin;
        }
        // Consumed here, so one input event allows at most one extra frame of restricted painting.
        boolean input = inputPending;
        if ( inputPending )
            inputPending = false;
        // When the host's partialRepaint is on, painting is restricted. Items paint only on full
        // repaints, for kinds 23 and 32, or after input; the top screen paints only on a full
        // repaint or after input.
        boolean partial = host.partialRepaint;
        // Menu bars lose focus while any screen is stacked.
        int bucket = stack.size();
        for ( int j = 0; j < items.size(); ++j ) {
            BaseScreen st = itemAt( items, j );
            if ( st != null ) {
                int ch = st.mode;
                if ( bucket > 0
                    && ( ch == 30 || ch == 32 || ch == 23 ) )
                    st.setActive( false );
                else
                    st.setActive( hasMenu );
                // Each screen gets the new size and resize before it paints, so layout is ready
                // before drawing.
                if ( needFullPath ) {
                    st.screenWidth = screenWidth;
                    st.screenHeight = screenHeight;
                    st.resize( swapped );
                }
                // Kinds 30, 32 and 23 repaint on their own when they report a change; other items
                // wait for a full repaint.
                if ( needRepaint
                    ||
                    (
                        ( ( ch == 30 ) || ( ch == 32 ) || ( ch == 23 ) )
                              &&
                        ( st.hasChanged() )
                    )
                    )
                {
                    if ( !partial || needRepaint || ch == 23 || ch == 32 || input ) {
                        st.paint( g, partial, needRepaint );
                    }
                }
            }
        }
        if ( needRepaint ) {
            // Screens below the top are drawn only on a full repaint, inactive and bottom first,
            // so higher screens overlap lower ones.
            for ( int j = 0; j < stack.size() - 1; ++j ) {
                BaseScreen st = itemAt( stack, j );
                if ( st != null ) {
                    st.setActive( false );
                    if ( needFullPath ) {
                        st.screenWidth = screenWidth;
                        st.screenHeight = screenHeight;
                        st.resize( swapped );
                    }
                    st.paint( g, partial, needRepaint );
                    // When the pending focus screen is drawn in this loop, it is cleared so it is
                    // not drawn again before the top.
                    if ( buf != null && buf == st )
                        buf = pin;
                }
            }
        }
        BaseScreen st = lastItem( stack );
        if ( st != null ) {
            // A focus screen not drawn above (no full repaint) is drawn once here, just under the
            // top. This shows the screen that the cycling keys or pointerMoved just moved down.
            if ( buf != null && buf != st )
                buf.paint( g, partial, needRepaint );
            st.setActive( true );
            // Records the selection of kinds 31, 34 and 35, so createItem can restore it for the
            // next screen of that kind.
            if ( st.hasChanged() ) {
                switch ( st.mode ) {
                    case 31:
                        savedCounter = st.selected;
                        break;
                    case 34:
                        savedMode = st.selected;
                        break;
                    case 35:
                        savedLevel = st.selected;
                        break;
                    default:
                        break;
                }
            }
            if ( needFullPath ) {
                st.screenWidth = screenWidth;
                st.screenHeight = screenHeight;
                st.resize( swapped );
            }
            // The top paints on a full repaint, on its own change, or while pendingFrames is
            // non-zero (see markLastItemRedraw). With partialRepaint on, it also needs a full repaint or
            // pending input.
            if ( ( !partial || needRepaint || input )
                && ( needRepaint || st.hasChanged() || st.pendingFrames != 0 ) )
            {
                st.paint( g, partial, needRepaint );
            }
        }
        // Resets only the flags this frame read and honoured.
        if ( needRepaint )
            needsRedraw = false;
        if ( needFullPath )
            sizeChanged = false;
    }

    /**
     * Maps a key code to a command and forwards it to the current screen.
     */
    public final void handleCommand( int key )
    {
        // Keys are dropped while a script is parsing or while paused; nothing is forwarded and
        // inputPending is left unchanged.
        if ( locked )
            return;
        if ( requestPending )
            return;
        // Stays 0 when no mapping applies; the current screen still receives handleCommand(0), as it
        // does after key 35 and the cycling keys.
        int command = 0;
        switch ( key )
        {
            // Sends command 105 to the kind 30 item through activateBackItem; the current screen
            // then still receives command 0.
            case 35:
                activateBackItem();
                break;
            // Several keys share one command; for example, keys 42 and 97 both give 115, and keys
            // 49, 117 and 119 give 116.
            case 42:
            case 97:
                command = 115;
                break;
            case 48:
                command = 114;
                break;
            case 49:
            case 117:
            case 119:
                command = 116;
                break;
            case 50:
            case 101:
                command = 103;
                break;
            case 51:
            case 112:
            case 114:
                command = 117;
                break;
            case 52:
            case 115:
                command = 101;
                break;
            case 53:
            case 100:
                command = 105;
                break;
            case 54:
            case 102:
                command = 102;
                break;
            case 55:
            case 57:
            case 99:
            case 105:
            case 111:
            case 122:

                // Cycle the stacked screens.
                try {
                    // Acts only with two or more screens, and only when the top is not one of the
                    // listed kinds; those stay on top.
                    int options = this.stack.size();
                    if ( options > 1 ) {
                        BaseScreen im = (BaseScreen) this.stack
                            .elementAt( options - 1 );
                        int kind = im.mode;
                        if ( kind != 31
                            && kind != 34
                            && kind != 35
                            && ( kind != 24 )
                            && ( kind != 11 )
                            && ( kind != 14 )
                            && ( kind != 26 )
                            && ( kind != 27 ) )
                        {
                            im.setActive( false );
                            this.focusItem = im;
                            // Keys 57, 99 and 105 move the top to the bottom, and the other
                            // cycling keys move the bottom to the top. With [A, B, C], key 57
                            // gives [C, A, B] and key 55 gives [B, C, A]. The old top becomes
                            // focusItem so the next paint redraws it.
                            if ( ( key == 57 )
                                || ( key == 99 )
                                || ( key == 105 ) )
                            {
                                this.stack.removeElementAt( options - 1 );
                                this.stack.insertElementAt( im, 0 );
                            }
                            else {
                                im = (BaseScreen) this.stack.elementAt( 0 );
                                this.stack.removeElementAt( 0 );
                                this.stack.addElement( im );
                            }

                        }
                    }
                }
                catch ( Exception e )
                {}
                break;

            case 56:
            case 120:
                command = 104;
                break;
            case 113:
                command = 105;
                break;
            default:
                // Unlisted keys go through the canvas game action first; raw key codes are checked
                // only when the game action matches none of these cases.
                switch ( canvas.getGameAction( key ) )
                {
                    case 1:
                        command = 103;
                        break;
                    case 6:
                        command = 104;
                        break;
                    case 5:
                    case 10:
                        command = 102;
                        break;
                    case 9:
                    case 2:
                        command = 101;
                        break;
                    case 8:
                        command = 105;
                        break;
                    default:
                        // All these checks run in order, so a later match overrides an earlier
                        // one; commands 110 and 111 come only from the listed raw codes.
                        if ( key == 42 )
                            command = 115;
                        if ( key == 48
                            || key == -11
                            || key == 8
                            || key == -8 )
                            command = 114;
                        if ( key == 10 )
                            command = 105;
                        if ( key == 35 )
                            activateBackItem();
                        if ( key == -6
                            || key == 21
                            || key == -21
                            || key == 57345
                            || key == -1
                            || key == -202
                            || key == 105
                            || key == 116 )
                        {
                            command = 110;
                        }
                        if ( key == -7
                            || key == 22
                            || key == -22
                            || key == 57346
                            || key == -20
                            || key == -4
                            || key == -203
                            || key == 106
                            || key == 121 )
                        {
                            command = 111;
                        }
                        if ( key == 128 )
                            command = 102;
                }
                break;
        }
        // The command reaches the top stacked screen, or the kind 30 item when the stack is empty;
        // exceptions from the screen are discarded.
        try {
            BaseScreen im = currentItem();
            if ( im != null ) {
                im.handleCommand( command );
            }
        }
        catch ( Exception e ) {
            // Don't take down the event loop.
        }
        // Set after every key that gets past the lock and pause checks, so the next frame draws
        // the top and items even in partialRepaint mode.
        inputPending = true;
    }

    /**
     * Returns the top stacked screen, or with an empty stack the last kind 30 entry in items (the
     * loop does not stop at the first match), or null when there is none.
     */
    private BaseScreen currentItem()
    {
        BaseScreen im;
        int i;
        im = null;
        if ( stack.size() > 0 )
            im = (BaseScreen) stack.lastElement();
        else {
            for ( i = 0; i < items.size(); i++ ) {
                if ( ( (BaseScreen) items.elementAt( i ) ).mode == 30 ) {
                    im = (BaseScreen) items.elementAt( i );
                }
            }
        }
        return im;
    }

    /**
     * Starts the worker thread (once) and requests a full repaint.
     */
    public final void showCanvas()
    {
        // The size reads leave no state behind. The full repaint request and the cleared
        // dialogOpen apply whether or not the thread was already running.
        canvas.getWidth();
        canvas.getHeight();
        startThread();
        needsRedraw = true;
        dialogOpen = false;
    }

    /**
     * Pointer state handlers -- forward to the current screen.
     */
    public final void pointerPressed( int x, int y ) {
        // Pointer events go to currentItem just as keys do, and always set inputPending so the
        // next frame repaints in partialRepaint mode; exceptions are discarded.
        try {
            BaseScreen im = currentItem();
            if ( im != null ) {
                im.pointerPressed( x, y );
            }
        }
        catch ( Exception e )
        {}
        inputPending = true;
    }

    public final void pointerDragged( int x, int y ) {
        try {
            BaseScreen im = currentItem();
            if ( im != null ) {
                im.pointerDragged( x, y );
            }
        }
        catch ( Exception e )
        {}
        inputPending = true;
    }

    public final void pointerReleased( int x, int y ) {
        try {
            BaseScreen im = currentItem();
            if ( im != null ) {
                im.pointerReleased( x, y );
            }
        }
        catch ( Exception e )
        {}
        inputPending = true;
    }

    /**
     * Spawns the worker thread (once).
     */
    public final void startThread()
    {
        // The started guard makes repeated calls harmless: once the thread exists, later calls
        // change nothing.
        if ( !started ) {
            started = true;
            running = true;
            new Thread( this ).start();
        }
    }

    /**
     * Paint and timer loop.
     */
    public final void run()
    {
        // Priority 6 is one above Thread.NORM_PRIORITY.
        Thread.currentThread().setPriority( 6 );
        int frame = 0;
        while ( running ) {
            try {
                long now = System.currentTimeMillis();
                // Painting and the keep-alive happen only while this canvas is shown and no script
                // is parsing; the connection update below runs regardless.
                if ( display.getCurrent() == canvas && !locked ) {
                    // One-time font setup and start screen.
                    if ( frame == 2 ) {
                        // frame counts only passes where the canvas was shown, so this runs on the
                        // third such pass. The face is fontFace shifted by 5 (0, 32 or 64) and
                        // the size is fontSize shifted by 3 (0, 8 or 16), the same formula code
                        // -5 uses.
                        font = Font.getFont( host.fontFace << 5, 0, host.fontSize << 3 );
                        updateFont();
                        // The start screen is created directly as kind 25, which createItem sizes
                        // to the whole screen; its data string goes to init unchanged.
                        createItem( -25, "", 25, 0, "",
                          false, "", -48, "", 0, "first0=0=first=ff6600==0==0", "1", "", 0,
                          0, false, 0, 0, 0, 0, false, 0, false, null );
                    }
                    ++frame;
                    // Periodic keep-alive request.
                    if ( nextTickTime < now ) {
                        nextTickTime = now + tickIntervalMs;
                        if ( !requestPending && !loading ) {
                            // The schedule value is 110 or 120, depending on host.httpMode.
                            if ( hasMenu && !dialogOpen && !modalOpen )
                                host.schedule( "15|", null,
                                    ( host.httpMode ) ? 110
                                        : 120,
                                    0 );
                        }
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // Runs on every pass while the menu is up, even when another displayable is
                // current.
                Updatable conn = host.getConnection();
                if ( hasMenu && conn != null )
                    conn.update( refreshMs );
                long elapsed = System.currentTimeMillis() - now;

                // Aims at a frame of about 83 ms. A pass of 20 ms sleeps 63 ms; passes from 68 to
                // 120 ms sleep 15 ms, and longer ones sleep 5 ms, so the loop always yields.
                elapsed = elapsed < 68 ? 83 - elapsed : elapsed > 120 ? 5 : 15;
                try {
                    Thread.sleep( elapsed );
                }
                catch ( Exception e ) {}

            }
            catch ( Exception e ) {}
        }
    }

    /**
     * Convenience wrapper for
     * dispatchAction( null, pageId, k, vars, data, st ).
     */
    public final void dispatch( int pageId, int k, String vars, Object data, BaseScreen st )
    {
        dispatchAction( null, pageId, k, vars, data, st );
    }

    /**
     * Same as {@link #dispatch} with an extra source id that is not
     * used; the payload is always dropped.
     */
    public final void showScreenWithId( int srcPageId, int pageId, int k, String vars,
      Object data, BaseScreen st )
    {
        dispatchAction( null, pageId, k, vars, null, st );
    }

    /**
     * Routes an action: negative codes run local commands, codes above 1
     * are sent to the server, 0 and 1 pop the stack.
     */
    public final void dispatchAction( String url, int pageId, int k, String vars,
      Object data, BaseScreen st )
    {
        try {
            // Any action closes the modal and dialog state, which re-enables the size report and
            // keep-alive.
            modalOpen = false;
            dialogOpen = false;
            // Kinds 12 and 13 are the InputWidget screens made by createItem. Once such a screen
            // is removed here, pendingPops is 1 and later pop counts drop by one, so it is not
            // counted twice.
            if ( st != null && ( st.mode == 12 || st.mode == 13 ) ) {
                stack.removeElement( st );
                pendingPops = 1;
            } else {
                pendingPops = 0;
            }
            // For kinds 1 and 11, stores st's selection under pageId in recentValues;
            // savedValueFor reads it when createItem rebuilds that page.
            if ( st != null && ( st.mode == 1 || st.mode == 11 ) ) {
                int x = 0;
                for ( int j = 0; j < recentValues.length; j++ ) {
                    if ( recentValues[j][0] == pageId ) {
                        x = j;
                        break;
                    }
                }
                // A page found in any slot is updated in place. Otherwise every row shifts
                // down, the last is dropped and the page takes slot 0. For example, rows
                // (5,2),(9,0) plus page 7 at index 3 give (7,3),(5,2),(9,0); page 9 again then
                // updates slot 1.
                if ( x == 0 && recentValues[0][0] != pageId ) {
                    for ( int j = recentValues.length - 1; j > 0; j-- ) {
                        recentValues[j][0] = recentValues[j - 1][0];
                        recentValues[j][1] = recentValues[j - 1][1];
                    }
                }
                recentValues[x][0] = pageId;
                recentValues[x][1] = st.selected;
            }
            // Codes 0 and 1 pop one screen, or none when the input screen was already removed.
            // With pageId -1 this happens only once a back menu is remembered, and it turns the
            // menu back on.
            if ( ( k == 1 || k == 0 ) && ( backMenuId != null || pageId != -1 ) ) {
                // crop stack according to pendingPops
                popItems( 1 - pendingPops );
                if ( pageId == -1 )
                    hasMenu = true;
            }
            if ( k < 0 ) {
                // Negative codes run locally, with st and url passed along as context.
                executeCommand( k, vars, st, url );
            }
            if ( k > 1 ) {
                // st's parameters are added after a '|'. data goes to the host as a byte array, so it
                // must be one or null.
                if ( st != null && st.getParams() != null )
                    vars = vars + fieldSeparator + st.getParams();
                host.send( k, vars, (byte[]) data );
            }

        }
        catch ( Exception e ) {
            // Failures are printed and dropped, so the caller carries on.
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen for one script entry. kind picks the class and may override the
     * caller's geometry (x, y, v, v2) and starting selection sel; codes above 100 and a few others
     * run an action and create nothing. The screen is initialised with the shared font and then
     * replaces a same-kind item if persistent, or is pushed unless match was cleared. Returns the
     * screen, or null.
     */
    private BaseScreen createItem( int pageId, String urlEnc, int kind, int k,
      String labelEnc, boolean dismiss, String routeEnc, int lastRepeatLeft,
      String imgEnc, int c, String vbEnc, String speed, String extra, int theme,
      int params, boolean pending, int x, int y, int v, int v2, boolean mm,
      int sel, boolean overlay, BaseScreen host2 )
    {
        BaseScreen im = null;
        boolean match = true;
        // Font height, used as the strip height for kinds 32, 23 and 24; font must already be
        // set, which run ensures before its first createItem.
        int h = this.font.getHeight();
        switch ( kind )
        {
            // Kinds 1, 7, 11 and 33 start at the selection dispatchAction saved for this pageId,
            // or 0 if none was saved.
            case 1:
                im = new ImageWidget();
                sel = savedValueFor( pageId );
                break;
            case 7:
                im = new ListWidget();
                sel = savedValueFor( pageId );
                break;
            case 2:
                im = new TextWidget();
                break;
            // Kinds 12 and 13 open an input screen and set modalOpen, which blocks the size report
            // and keep-alive until the next dispatchAction.
            case 12:
                modalOpen = true;
                im = new InputWidget();
                break;
            case 13:
                modalOpen = true;
                im = new InputWidget();
                break;
            case 11:
                im = new TextWidget();
                sel = savedValueFor( pageId );
                break;
            // Kind 5 reuses a stacked kind 5 screen if there is one, running init on it again
            // without pushing it twice.
            case 5:
                im = findItemByKind( this.stack, kind );
                if ( im == null )
                {
                    im = new TextWidget();
                }
                else
                    match = false;
                break;
            // Checks that the named platform class loads before instantiating the named class. Any
            // failure falls back to code -114, which opens its notice screen; modalOpen stays set
            // either way.
            case 26:
            case 27:
                modalOpen = true;
                boolean matched = false;
                try {
                    if ( StringUtil.supportsOptionalApis() ) {
                        Class.forName( "javax.microedition.media.Player" );
                        im = (BaseScreen) Class.forName( "ab" )
                            .newInstance();
                        matched = true;
                    }
                }
                catch ( Exception e ) {}
                if ( !matched )
                    runCommand( -114, null );
                break;
            case 14:
                modalOpen = true;
                boolean matched2 = false;
                try {
                    if ( StringUtil.supportsOptionalApis() ) {
                        Class.forName( "javax.microedition.media.control.VideoControl" );
                        im = (BaseScreen) Class.forName( "ac" )
                            .newInstance();
                        matched2 = true;
                    }
                }
                catch ( Exception e ) {}
                if ( !matched2 )
                    runCommand( -114, null );
                break;
            case 19:

                // Without the messaging classes, the entry's third '='-field is dispatched with
                // code c instead; im is still null there, so no screen goes along.
                boolean response = false;
                try {
                    if ( StringUtil.supportsOptionalApis() ) {
                        Class.forName( "javax.wireless.messaging.MessageConnection" );
                        Class.forName( "javax.wireless.messaging.TextMessage" );
                        im = (BaseScreen) Class.forName( "ao" )
                            .newInstance();
                        response = true;
                    }
                }
                catch ( Exception e ) {}
                if ( !response ) {
                    dispatch( pageId, c, StringUtil.split( vbEnc, keyValueSeparator )[2], null, im );
                }
                break;
            case 15:
                im = new TextWidget();
                // Kinds 15, 25, 30, 31, 34 and 35 replace the caller's centred size with the full
                // screen at offset 0.
                x = screenWidth;
                y = screenHeight;
                v = 0;
                v2 = 0;
                break;
            case 6:
                im = new TextWidget();
                break;
            case 33:
                kind = 1;
                im = new ImageWidget();
                sel = savedValueFor( pageId );
                break;
            case 25:
                im = new TextWidget();
                x = screenWidth;
                y = screenHeight;
                v = 0;
                v2 = 0;
                break;
            case 17:
                im = new SoftKeyWidget();
                break;
            case 18:
                im = new SoftKeyWidget();
                break;
            case 30:

                // Kinds 30 and 23 reuse the screen already in items, so a re-sent entry updates it
                // instead of creating a second one.
                im = findItemByKind( this.items, kind );
                if ( im == null ) {
                    im = new MessageScreen();
                }
                x = screenWidth;
                y = screenHeight;
                v = 0;
                v2 = 0;
                break;
            case 31:
                im = new MessageScreen();
                y = screenHeight;
                x = screenWidth;
                v = 0;
                v2 = 0;
                sel = savedCounter;
                break;
            case 32:
                im = new MessageScreen();
                x = screenWidth;
                // Full width and one font line high, with v2 one pixel more than that height; for
                // a 16-pixel font, y is 16 and v2 is 17.
                y = h;
                v = 0;
                v2 = y + 1;
                break;
            case 23:
                im = findItemByKind( this.items, kind );
                if ( im == null ) {
                    im = new MessageScreen();
                }
                x = screenWidth;
                y = h;
                v = 0;
                v2 = 0;
                break;
            case 24:
                im = new MessageScreen();
                x = screenWidth;
                y = h;
                v = 0;
                // One font line high, with v2 set to the screen height less that line, for example
                // 320 - 16 = 304; mm is forced false.
                v2 = screenHeight - y;
                mm = false;
                break;
            case 16:

                boolean query = false;
                try {
                    if ( StringUtil.supportsOptionalApis() ) {
                        im = (BaseScreen) Class.forName( "al" )
                            .newInstance();
                        query = true;
                        payload = this.host;
                    }
                }
                catch ( Exception e ) {}
                // If the optional class fails, this becomes a plain kind 2 TextWidget showing the
                // entry's second '='-field. On success, payload becomes the host and goes to init.
                if ( !query ) {
                    vbEnc = StringUtil.split( vbEnc, keyValueSeparator )[1];
                    kind = 2;
                    im = new TextWidget();
                }
                break;
            case 34:
                im = new MessageScreen();
                y = screenHeight;
                x = screenWidth;
                v = 0;
                v2 = 0;
                sel = savedMode;
                break;
            case 35:
                im = new MessageScreen();
                y = screenHeight;
                x = screenWidth;
                v = 0;
                v2 = 0;
                sel = savedLevel;
                break;
            case 107:
                // Codes 107 and 102 pass vbEnc to PageLoader.playSound; 107 sends the current
                // payload as byte data.
                PageLoader.playSound( "", vbEnc, 1, (byte[]) payload );
                break;
            case 108:
                if ( PageLoader.vibrationEnabled ) {
                    String pair[] = StringUtil.split( vbEnc, keyValueSeparator );
                    // The two '='-fields go to vibrate in reverse order, so "200=80" gives
                    // vibrate(display, 80, 200); a false result turns off both PageLoader flags.
                    PageLoader.vibrationAvailable = ( (AppCanvas) this.canvas ).vibrate(
                        this.display, Integer.parseInt( pair[1] ),
                        Integer.parseInt( pair[0] ) );
                    if ( !PageLoader.vibrationAvailable ) {
                        PageLoader.vibrationEnabled = false;
                    }
                }
                break;
            case 112:
                {
                    // Collects the requested values and sends them back.
                    String[] entries = StringUtil.split( vbEnc, itemSeparator );
                    // vbEnc is a '^' list of "type=name" entries; type 0 is looked up on the host,
                    // type 1 is read as a system property and other types keep the given value.
                    String result = "";
                    for ( int j = 0; j < entries.length; j++ ) {
                        String[] entry = StringUtil.split( entries[j], keyValueSeparator );
                        if ( entry.length == 2 ) {
                            String value = StringUtil.unescape( entry[1], escapeChar );
                            switch ( Integer.parseInt( entry[0] ) ) {
                                case 0:
                                    value = StringUtil.lookup( this.host, value, "" );
                                    break;
                                case 1:
                                    // String concatenation turns a missing property into the text
                                    // "null".
                                    value = "" + System.getProperty( value );
                                    break;
                                default:
                                    break;
                            }
                            // Each field repeats the whole entry and adds '=' and the escaped
                            // value, for example "1=x" becomes "1=x=" plus the escaped property;
                            // fields are joined with '|', and the first separator is cut off
                            // below.
                            result = result + fieldSeparator + entries[j] + keyValueSeparator
                                + StringUtil.escape( value, escapeChar );
                        }
                    }
                    if ( result.length() > 0 )
                        result = result.substring( 1 );
                    // The reply goes to the host with lastRepeatLeft as its code.
                    this.host.send( lastRepeatLeft, result, null );
                    break;
                }
            case 113:
                this.host.navigate( vbEnc );
                break;
            case 120:
                String credentials[] = StringUtil.split( vbEnc, keyValueSeparator );
                // Stores the '='-pair and reloads resources only when the new value differs from
                // the current setting.
                String password = Config.getPassword();
                Config.putSetting( credentials[0], credentials[1] );
                if ( password.compareTo( credentials[1] ) != 0 )
                    StringUtil.reloadResources();
                break;
            case 115:
                // Runs a local command encoded as "code=vars=url"; a url shorter than two
                // characters means none.
                String[] fields = StringUtil.split( vbEnc, keyValueSeparator );
                String url = fields[2];
                if ( url.length() < 2 )
                    url = null;
                else {
                    url = StringUtil.unescape( url, escapeChar );
                }
                executeCommand( Integer.parseInt( fields[0] ), fields[1], null, url );
                break;
            case 101:

                // Pops the given count, less the input screen that dispatchAction already removed.
                popItems( Integer.parseInt( vbEnc ) - pendingPops );
                break;
            case 109:
                // Codes 109, 110 and 111 take seconds, so "30" becomes 30000 ms.
                this.refreshMs = Integer.parseInt( vbEnc ) * 1000;
                break;
            case 110:
                this.tickIntervalMs = Integer.parseInt( vbEnc ) * 1000;
                break;
            case 111:
                this.timeoutMs = Integer.parseInt( vbEnc ) * 1000;
                break;
            case 114:
                // Loads stored data and forces a full relayout on the next frame.
                RecordCache.put( vbEnc );
                sizeChanged = true;
                needsRedraw = true;
                break;
            case 116:

                boolean accept = false;
                try {
                    if ( StringUtil.supportsOptionalApis() ) {
                        Class.forName( "javax.microedition.pim.Contact" );
                        im = (BaseScreen) Class.forName( "ad" )
                            .newInstance();
                        accept = true;
                    }
                }
                catch ( Exception e ) {}
                if ( !accept ) {
                    runCommand( -114, null );
                }
                break;
            case 117:

                boolean located = false;
                try {
                    if ( StringUtil.supportsOptionalApis() ) {
                        Class.forName( "javax.microedition.location.LocationProvider" );
                        im = (BaseScreen) Class.forName( "ah" )
                            .newInstance();
                        located = true;
                        match = false;
                    }
                }
                catch ( Exception e ) {}
                if ( !located ) {
                    runCommand( -114, null );
                }
                break;
            case 118:

                // Three '^' parts: the message text, the escaped response text and a string table
                // decoded with a limit of 150 and the usual separators.
                String[] parts = StringUtil.split( vbEnc, itemSeparator );
                this.host.responseBuffer.delete( 0, this.host.responseBuffer.length() );
                this.host.responseBuffer.append( StringUtil.unescape( parts[1], escapeChar ) );
                this.host.requestUrl.delete( 0, this.host.requestUrl.length() );
                this.host.requestUrl.append( parts[0] );
                String[] table = StringUtil.decodeStrings(
                    parts[2], 150, fieldSeparator, keyValueSeparator, escapeChar );
                try {
                    Integer.parseInt( table[0] );
                }
                catch ( Exception e ) {
                    // A non-numeric entry 0 becomes "0", because many calls parse strings[0] as an
                    // int.
                    table[0] = "0";
                }
                String overrides = "";
                // Replaces strings entry by entry and saves the non-null ones as "index=value|"
                // pairs; code -332 then rebuilds the main menu.
                for ( int j = 0; j < strings.length; j++ ) {
                    if ( table[j] != null )
                        overrides = overrides + j + "=" + table[j] + "|";
                    strings[j] = table[j];
                }
                Config.save( this.host.requestUrl.toString(),
                    this.host.responseBuffer.toString(), overrides );
                runCommand( -332, "" );
                break;
            case 121:

                String[] data = StringUtil.split( vbEnc, keyValueSeparator );
                // Adds the escaped connection info to the first '='-field and schedules it behind
                // lastRepeatLeft and a '|'.
                data[0] = data[0] + fieldSeparator +
                    StringUtil.escape( this.host.getConnection().getInfo(), escapeChar );
                this.host.schedule( "" + lastRepeatLeft + fieldSeparator + data[0], null,
                    ( this.host.httpMode ) ? 110 : 120, 0 );
                break;
            case 102:

                PageLoader.playSound( vbEnc, "audio/midi", 1, null );
                break;
            default:
                break;
        }
        if ( im != null ) {
            im.init( this.display, this, pageId, urlEnc, kind, k, labelEnc, routeEnc,
              lastRepeatLeft, imgEnc, c, vbEnc, speed, extra, theme, params,
              pending, screenWidth, screenHeight, x, y, v, v2,
              this.font, mm, sel, payload, host2, overlay );
            // dismiss pops the current top first, so the new screen takes its place.
            if ( dismiss )
                popItems( 1 );

            // A persistent screen goes into items where the old one of its kind was. Otherwise it
            // is pushed, unless match was cleared (a reused kind 5 or a kind 117 screen).
            if ( im.persistent ) {
                replaceItemOfKind( im, kind );
            }
            else if ( match )
                this.stack.addElement( im );
        }
        // A redraw is requested even when nothing was created.
        this.needsRedraw = true;
        return im;
    }

    /**
     * Returns the index stored in the first recentValues slot holding this pageId, or 0 when the
     * page was never recorded.
     */
    private int savedValueFor( int pageId )
    {
        int x = 0;
        for ( int j = 0; j < this.recentValues.length; j++ ) {
            if ( this.recentValues[j][0] == pageId ) {
                x = this.recentValues[j][1];
                break;
            }
        }
        return x;
    }

    /**
     * Shows the current notice once when it differs from the last one.
     */
    private void refreshStatus()
    {
        String newStatus;
        // The notice is dispatched with code 530, which dispatchAction sends to the host. When the
        // notice is missing or equals lastStatus, lastStatus resets to "", so the same notice is
        // dispatched again on the next call.
        if ( ( newStatus = RecordCache.takePendingKeys() ) != null && this.lastStatus.compareTo( newStatus ) != 0 ) {
            dispatch( 530, 530, newStatus, null, null );
            this.lastStatus = newStatus;
        }
        else
            this.lastStatus = "";
    }

    /**
     * Thin facade over {@link #executeCommand} for callers that
     * don't have a current screen or script handy.
     */
    public final void runCommand( int k, String vars )
    {
        executeCommand( k, vars, null, null );
    }

    /**
     * Handles local (negative) command codes.
     */
    private void executeCommand( int k, String vars, BaseScreen st, String urlTmpl )
    {
        // Codes chain together: many cases pop the top and call runCommand again with vars as the
        // row to select, so a rebuilt list keeps its highlighted row.
        switch ( k )
        {
            // Stops the worker loop before asking the host to destroy the app.
            case -500:
                running = false;
                this.host.destroyApp( false );
                break;
            case -332:
                // Pops three screens, then the -1 case shows the main menu.
                popItems( 3 );
                runCommand( -1, "0" );
                break;
            case -325:
                // The first '='-field of the input becomes the host URL. The settings are then
                // saved, the input is popped and the settings list reopens on row 9 (id 10), where the
                // server entry is.
                String[] parts = StringUtil.split( vars, '=' );
                String urlHost = StringUtil.unescape( parts[0], escapeChar );
                this.host.setUrl( urlHost );
                this.host.saveSettings();
                popItems( 1 );
                runCommand( -4, "9" );
                markLastItemRedraw();
                break;
            case -324:
                // Opens a kind 12 input screen prefilled from the escaped host label; confirming
                // it sends code -325, which stores the text.
                createItem( -18, "Server URL", 12, 1,
                  "", false, strings[20], 1, strings[1], -325,
                  StringUtil.escape( this.host.getLabel(), escapeChar ) + "=40=",
                  "1", "", Integer.parseInt( strings[0] ), Integer.parseInt( strings[0] ),
                  false, screenWidth, screenHeight, 0, 0,
                  true, Integer.parseInt( vars ), true, st );
                break;
            case -322:
                // Toggles flag idx in the row chosen by HTTP mode (row 0 for HTTP, otherwise 1),
                // rebuilds the flag list on the same row and saves.
                int idx = Integer.parseInt( vars );
                boolean enabled = this.host.flags[
                    this.host.isHttpMode() ? 0 : 1][idx];
                enabled = !( enabled );
                this.host.flags[
                    this.host.isHttpMode() ? 0 : 1][idx] = enabled;
                popItems( 1 );
                runCommand( -321, vars );
                markLastItemRedraw();
                this.host.saveSettings();
                break;
            case -321:
                String[] labels = this.host
                    .labels[
                        this.host.isHttpMode() ? 0 : 1];
                boolean[] flags = this.host
                    .flags[
                        this.host.isHttpMode() ? 0 : 1];

                // One '^' item per label, as "j=label=state=". Labels A and B with flags true and
                // false give "0=A=" + strings[16] + "=^1=B=" + strings[17] + "="; picking a row
                // sends -322 with its index.
                StringBuffer buf3 = new StringBuffer( 128 );
                for ( int j = 0; j < labels.length; j++ ) {
                    if ( j > 0 )
                        buf3.append( itemSeparator );
                    buf3.append( j );
                    buf3.append( keyValueSeparator );
                    buf3.append( labels[j] );
                    buf3.append( keyValueSeparator );
                    buf3.append( flags[j] ? strings[16] : strings[17] );
                    buf3.append( keyValueSeparator );
                }

                String urls2 = buf3.toString();
                createItem( -17, strings[82], 1, 0, "",
                  false, strings[77], -322, strings[1], 1, urls2, "1", "",
                  Integer.parseInt( strings[0] ), Integer.parseInt( strings[0] ),
                  false, screenWidth, screenHeight, 0, 0,
                  true, Integer.parseInt( vars ), true, st );
                break;
            case -210:
                // Sends a keep-alive only when the last reload is older than timeoutMs (4000 ms by
                // default).
                if ( System.currentTimeMillis() - openedAt > timeoutMs ) {
                    this.host.schedule( "15|", null, 100, 0 );
                }
                break;
            case -200:
                needsRedraw = true;
                break;
            case -116:
                popItems( 1 );
                // falls through
            case -117:
                // -116 and -113 pop the top and fall through to the notices of -117 and -114; -117
                // shows vars as its text. These scripts have 16 fields, so openFromScript reads
                // them in the long form.
                openFromScript( false, st,
                  "-117|2|1||" + strings[0] + "|" + strings[0] + "|0|"
                      + strings[14] + "|0|0|1|" + strings[20] + "|0||excl|" + vars );
                break;
            case -115:
                popItems( 1 );
                openFromScript( false, st,
                  "-115|2|1||" + strings[0] + "|" + strings[0] + "|0|"
                      + strings[14] + "|0|0|1|" + strings[20] + "|0||excl|" + strings[86] );
                break;
            case -113:
                popItems( 1 );
                // falls through
            case -114:
                openFromScript( false, st,
                  "-114|2|1||" + strings[0] + "|" + strings[0] + "|0|"
                      + strings[14] + "|0|0|1|" + strings[20] + "|-41|"
                      + strings[74] + "|excl|" + strings[73] );
                break;
            case -70:
            case -60:
                // Opens the script passed as urlTmpl (from code 115) and selects vars in the
                // screen it creates.
                if ( urlTmpl != null ) {
                    openFromScript( false, st, urlTmpl ).setSelection( vars );
                }
                break;
            case -65:
                // Acts like key 57, moving the top screen to the bottom.
                handleCommand( 57 );
                break;
            case -48:
                // Pops the top. With a user id longer than two characters, it closes two more
                // screens and connects through -3 choice 1; otherwise it shows the main menu.
                // Either way it falls through to -50.
                popItems( 1 );
                if ( Config.getUserId().length() > 2 ) {
                    dismissDialog();
                    runCommand( -3, "1" );
                }
                else
                    runCommand( -1, "0" );
                // falls through
            case -50:
                // Each of these 12-field entries creates a kind 32 bar, a kind 23 bar and a kind
                // 30 item; kinds 23 and 30 reuse their items if present.
                openFromScript( false, st,
                  "501|32|1||0|0|0||0|||0"
                      + "^0" );
                openFromScript( false, st,
                  "23|23|1||0|0|4||0|||" );
                openFromScript( false, st,
                  "11|30|1||" + strings[0] + "|" + strings[0] + "|1||0|0|-20||-40|||0"
                      + "^1=2EBB03=icon="
                      + strings[88] + "=" + strings[87] + "=0"
                      + "=" + strings[0] );
                break;
            case -46:
                // st must not be null here; the top is swapped for st's input screen, whose text
                // becomes the first '='-field of vars.
                BaseScreen input = st.getInputScreen();
                if ( input != null ) {
                    popItems( 1 );
                    stack.addElement( input );
                    String[] arguments = StringUtil.split( vars, keyValueSeparator );
                    ( (InputWidget) input ).setText( arguments[0] );
                    return;
                }
                break;
            case -44:
                // Codes -44, -40, -30 and -20 reopen the remembered entries altId, softRightId,
                // softLeftId and backMenuId; the last three also select vars.
                if ( altId != null ) {
                    openFromScript( false, st, altId );
                }
                break;
            case -41:
                this.host.connect( "", 7 );
                break;
            case -40:
                if ( softRightId != null ) {
                    openFromScript( false, st, softRightId ).setSelection( vars );
                }
                break;
            case -30:
                if ( softLeftId != null ) {
                    openFromScript( false, st, softLeftId ).setSelection( vars );
                }
                break;
            case -20:
                if ( backMenuId != null ) {
                    openFromScript( false, st, backMenuId ).setSelection( vars );
                }
                break;
            case -5:
                // Handles the settings rows built by -4, keyed by row id; each toggle pops the
                // list and rebuilds it on the same row.
                switch ( Integer.parseInt( vars ) )
                {
                    case 1:
                        popItems( 1 );
                        PageLoader.soundEnabled = !PageLoader.soundEnabled;
                        if ( !PageLoader.soundAvailable )
                            PageLoader.soundEnabled = false;
                        runCommand( -4, "0" );
                        markLastItemRedraw();
                        break;
                    case 2:
                        // Cycles 0, 1, 2, 0. Changing the font pops up to eight screens and
                        // rebuilds the main menu, settings and bars so everything lays out again
                        // with the new font.
                        this.host.fontSize++;
                        if ( this.host.fontSize > 2 )
                            this.host.fontSize = 0;
                        this.font = Font.getFont(
                            this.host.fontFace << 5, 0, this.host.fontSize << 3 );
                        updateFont();
                        popItems( 8 );
                        runCommand( -1, "0" );
                        runCommand( -4, "2" );
                        runCommand( -50, "" );
                        break;
                    case 3:
                        // Cycles 0, 1, 2, 0 and sets the font face through the shift by 5.
                        this.host.fontFace++;
                        if ( this.host.fontFace > 2 )
                            this.host.fontFace = 0;
                        this.font = Font.getFont(
                            this.host.fontFace << 5, 0, this.host.fontSize << 3 );
                        updateFont();
                        popItems( 8 );
                        runCommand( -1, "0" );
                        runCommand( -4, "3" );
                        runCommand( -50, "" );
                        break;
                    case 4:
                        this.host.connect( "", 5 );
                        break;
                    case 5:
                        popItems( 1 );
                        // Flipping partialRepaint changes how paint restricts drawing on the following
                        // frames.
                        this.host.partialRepaint = !this.host.partialRepaint;
                        runCommand( -4, "6" );
                        markLastItemRedraw();
                        break;
                    case 6:
                        popItems( 1 );
                        this.host.httpMode = !this.host.httpMode;
                        // Switching modes resets the host timings; the flag lists follow the mode
                        // through isHttpMode.
                        this.host.resetTimings();
                        runCommand( -4, "7" );
                        markLastItemRedraw();
                        break;
                    case 7:
                        runCommand( -321, "0" );
                        break;
                    case 8:
                        popItems( 1 );
                        PageLoader.reverseOrder = !PageLoader.reverseOrder;
                        runCommand( -4, "4" );
                        markLastItemRedraw();
                        break;
                    case 9:
                        popItems( 1 );
                        PageLoader.vibrationEnabled = !PageLoader.vibrationEnabled;
                        // Turning vibration on runs the code 108 entry with "200=80", which may
                        // turn it off again if vibrate fails; it also stays off whenever
                        // PageLoader.vibrationAvailable is false.
                        if ( PageLoader.vibrationEnabled ) {
                            openFromScript( false, st,
                                "-555|108|1||0|0|0||3|0|0||0|||200=80" );

                        }
                        if ( !PageLoader.vibrationAvailable )
                            PageLoader.vibrationEnabled = false;
                        runCommand( -4, "1" );
                        markLastItemRedraw();
                        break;
                    case 10:
                        runCommand( -324, "0" );
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                String title = strings[68];
                String routeLabel = strings[77];
                String backLabel = strings[1];
                // Rows are "id=label=value=" joined by '^'. Ids 1, 9, 2, 3, 8, 4, 5, 6, 7 and 10
                // match the choices code -5 handles. Values come from strings 16 and 17 and from
                // the tables starting at 91 and 95.
                String menu = "1=" + strings[78] + "="
                    + ( PageLoader.soundEnabled ? strings[16] : strings[17] ) + "=sound^9="
                    + strings[89] + "=" + ( PageLoader.vibrationEnabled ? strings[16] : strings[17] ) + "=^2="
                    + strings[90] + "=" + strings[91 + this.host.fontSize] + "=^3="
                    + strings[94] + "=" + strings[95 + this.host.fontFace] + "=^8="
                    + strings[84] + "=" + ( PageLoader.reverseOrder ? strings[16] : strings[17] )
                    + "=^4=" + strings[79] + "=" + this.host.responseBuffer.toString() + "=^5="
                    + strings[99] + "=" + ( this.host.partialRepaint ? strings[16] : strings[17] ) + "=^6=_"
                    + strings[85] + "=" + ( this.host.isHttpMode() ? "http" : "socket" ) + "=^7="
                    + strings[81] + "==^10="
                    + "Server1" + "=" + this.host.getLabel() + "=";
                // A kind 1 list whose selection code is -5, starting on the row given in vars.
                createItem( -3, title, 1, 0, "",
                  false, routeLabel, -5, backLabel, 1, menu, "1", "", Integer.parseInt( strings[0] ),
                  Integer.parseInt( strings[0] ),
                  false, screenWidth, screenHeight, 0, 0,
                  true, Integer.parseInt( vars ), true, st );
                break;
            case -3:
                // Choices of the main menu built by -1 (ids 1, 3, 4, 5 and 7): 1 connects with
                // "width=height", 3 opens settings, 4 and 5 open info notices and 7 exits through
                // -500.
                switch ( Integer.parseInt( vars ) )
                {
                    case 1:
                        this.host.connect(
                            "" + screenWidth + keyValueSeparator + screenHeight, 1 );
                        break;
                    case 3:
                        runCommand( -4, "0" );
                        break;
                    case 4:
                        openFromScript( false, st,
                          "-51|2|1||" + strings[0] + "|" + strings[0] + "|0|"
                              + strings[69] + "|0|0|1|" + strings[20]
                              + "|-41|" + strings[74] + "|info|" + strings[103] );
                        break;
                    case 5:
                        // The version and user id go on separate lines, using lineBreak.
                        openFromScript( false, st,
                          "-52|2|2||-1|" + strings[0] + "|0|" + strings[70]
                            + "|0|0|1|" + strings[1] + "|0||info|" + strings[101]
                            + lineBreak + lineBreak + strings[100]
                            + " v" + this.host.version
                            + lineBreak
                            + strings[102] + Config.getUserId() );
                        break;
                    case 7:
                        runCommand( -500, "0" );
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                // The main menu has id -1, the value of k. When it is not stacked, it is built at
                // three quarters of the screen and centred, so on 240x320 it is 180x240 at offset
                // 30, 40. The random bit picks one of the two label values.
                if ( findItemById( this.stack, k ) == null ) {
                    hasMenu = false;
                    Random random = new Random();
                    random.setSeed( System.currentTimeMillis() );
                    String action = "1=" + strings[66] + "=^3="
                        + strings[68] + "=^4="
                        + strings[69] + "=^5="
                        + strings[70] + "=^7="
                        + strings[6] + "=";
                    createItem( k, strings[72], 1, 0,
                      ( random.nextInt() & 1 ) == 0 ? "male" : "female", false, strings[1], -3,
                      " " + strings[6] + " ", -500, action, "1", "",
                      Integer.parseInt( strings[0] ), Integer.parseInt( strings[0] ), false,
                      screenWidth * 3 / 4, screenHeight * 3 / 4,
                      ( screenWidth - screenWidth * 3 / 4 ) / 2,
                      ( screenHeight - screenHeight * 3 / 4 ) / 2,
                      false, 0, backMenuId != null, st );
                }
                else if ( backMenuId != null ) {
                    // If the menu is already stacked and a back menu is known, up to eight screens
                    // are popped instead.
                    popItems( 8 );
                    hasMenu = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first screen in source with this id, or null.
     */
    private BaseScreen findItemById( Vector source, int id )
    {
        BaseScreen it = null;
        for ( int j = 0; j < source.size(); j++ ) {
            BaseScreen aux = itemAt( source, j );
            if ( aux.target == id ) {
                it = aux;
                break;
            }
        }
        return it;
    }

    /**
     * Returns the first screen in source of this kind, or null.
     */
    private BaseScreen findItemByKind( Vector source, int kind )
    {
        BaseScreen it = null;
        for ( int j = 0; j < source.size(); j++ ) {
            BaseScreen aux = itemAt( source, j );
            if ( aux.mode == kind ) {
                it = aux;
                break;
            }
        }
        return it;
    }

    /**
     * Removes the top screen the given number of times. Once the stack is empty, lastItem gives
     * null and removing null changes nothing, so over-popping does no harm; a zero or negative
     * count pops nothing but still requests a redraw.
     */
    private void popItems( int count )
    {
        for ( int j = 0; j < count; j++ ) {
            BaseScreen it = lastItem( this.stack );
            this.stack.removeElement( it );
        }
        this.needsRedraw = true;
    }

    /**
     * Removes items of this kind and inserts the replacement where the last one was; if none was
     * found, it goes to the front. For example, items [X of kind 30, Y of kind 23] with a new kind
     * 23 screen become [X, new].
     */
    private void replaceItemOfKind( BaseScreen replacement, int kind )
    {
        int pos = 0;
        for ( int j = 0; j < this.items.size(); j++ ) {
            BaseScreen stored = itemAt( this.items, j );
            if ( stored.mode == kind ) {
                this.items.removeElement( stored );
                pos = j;
            }
        }
        try {
            this.items.insertElementAt( replacement, pos );
        }
        catch ( Exception x ) {}
    }

    /**
     * Returns null instead of throwing for an index out of range or an element that is not a
     * BaseScreen.
     */
    private static BaseScreen itemAt( Vector source, int index )
    {
        BaseScreen im = null;
        try {
            im = (BaseScreen) source.elementAt( index );
        }
        catch ( Exception e ) {}
        return im;
    }

    /**
     * Returns null for an empty vector.
     */
    private static BaseScreen lastItem( Vector source )
    {
        BaseScreen im = null;
        try {
            im = (BaseScreen) source.lastElement();
        }
        catch ( Exception e ) {}
        return im;
    }

    /**
     * Removes the two topmost screens and re-enables the menu.
     */
    public final void dismissDialog()
    {
        popItems( 2 );
        hasMenu = true;
    }

    /**
     * Parses a page script and creates a screen for each entry.
     * Returns the last screen created.
     */
    public final BaseScreen openFromScript( boolean isReload, BaseScreen baseSrc, String content )
    {
        // While locked, handleCommand drops keys and run neither paints nor schedules; the flag is
        // cleared after the outermost parse even when an Error escapes.
        synchronized ( this ) { locked = ++parseDepth > 0; }
        BaseScreen lastCreated = null;
        try {
            if ( isReload ) {
                // A reload restarts the keep-alive deadline and the age that code -210 checks.
                openedAt = System.currentTimeMillis();
                nextTickTime = openedAt + tickIntervalMs;
            }

            // Entries are split on '&' and fields on '|' with a limit of 16; each entry has its
            // own try, so a bad entry is skipped without stopping the rest.
            String[] entries = StringUtil.split( content, pairSeparator );
            for ( int i = 0; i < entries.length; i++ ) {
                try {
                    String[] parts = StringUtil.split( entries[i], fieldSeparator, 16 );
                    if ( parts.length > 1 ) {
                        int kind = Integer.parseInt( parts[1] );
                        int pageId = Integer.parseInt( parts[0] );
                        // A kind 34 or 35 entry right after a screen whose menu flags have bit 1
                        // or bit 2 set is attached to that screen as its primary or secondary menu
                        // instead of becoming a screen.
                        if ( lastCreated != null
                            && (
                                ( (lastCreated.getMenuFlags() & 1) == 1 && kind == 34 )
                                ||
                                ( (lastCreated.getMenuFlags() & 2) == 2 && kind == 35 )
                                ) ) {
                            if ( ( lastCreated.getMenuFlags() & 1 ) == 1 && kind == 34 )
                                lastCreated.attachPrimaryMenu( entries[i] );
                            else
                                lastCreated.attachSecondaryMenu( entries[i] );
                        }
                        else if ( parts.length == 12 ) {
                            // The 12-field short form reads pageId, kind, flags, url, k, dismiss,
                            // lastRepeatLeft, route, c, image, label and data in that order. flags
                            // & 3 becomes speed, bit 8 becomes pending, and kind 2 gets -1 as
                            // theme. "23|23|1||0|0|4||0|||" is a kind 23 item with
                            // lastRepeatLeft 4.
                            int theme = 0;
                            if ( kind == 2 )
                                theme = -1;
                            // On a reload, entries of kinds 33 and 31 and page 85 are not created
                            // again, though they are still remembered below.
                            if ( !isReload
                                || (
                                    kind != 33
                                    && kind != 31
                                    && ( pageId != 85 )
                                    ) ) {
                                // Screens get four fifths of the screen, centred: on 240x320 that
                                // is 192x256 at offset 24, 32.
                                lastCreated = createItem( pageId, parts[3], kind,
                                  Integer.parseInt( parts[4] ),
                                  parts[10], Integer.parseInt( parts[5] ) == 1,
                                  parts[7], Integer.parseInt( parts[6] ),
                                  parts[9], Integer.parseInt( parts[8] ),
                                  parts[11], "" + ( Integer.parseInt( parts[2] ) & 3 ), "",
                                  theme, 0, ( Integer.parseInt( parts[2] ) & 8 ) == 8,
                                  ( screenWidth << 2 ) / 5, ( screenHeight << 2 ) / 5,
                                  ( screenWidth - ( screenWidth << 2 ) / 5 ) / 2,
                                  ( screenHeight - ( screenHeight << 2 ) / 5 ) / 2,
                                  true, 0, true, baseSrc );
                            }
                        }
                        else if ( !isReload
                            ||
                            (
                                kind != 33
                                && kind != 31
                                && ( pageId != 85 )
                                && ( pageId != 91 )
                            )
                            )
                        {
                            // The long form reads url from field 7, then k, dismiss,
                            // lastRepeatLeft, route, c, image, label and data from fields 8 to 15.
                            // Fields 2 and 3 become speed and extra, and fields 4 to 6 become
                            // theme, params and pending. On a reload it also skips page 91.
                            lastCreated = createItem( pageId, parts[7], kind, Integer.parseInt( parts[8] ),
                              parts[14], Integer.parseInt( parts[9] ) == 1, parts[11],
                              Integer.parseInt( parts[10] ),
                              parts[13], Integer.parseInt( parts[12] ),
                              parts[15], parts[2], parts[3], Integer.parseInt( parts[4] ),
                              Integer.parseInt( parts[5] ), Integer.parseInt( parts[6] ) == 1,
                              ( screenWidth << 2 ) / 5, ( screenHeight << 2 ) / 5,
                              ( screenWidth - ( screenWidth << 2 ) / 5 ) / 2,
                              ( screenHeight - ( screenHeight << 2 ) / 5 ) / 2,
                              true, 0, true, baseSrc );
                        }
                        // Entries are remembered as whole strings for later reopening, whether or
                        // not they were created again.
                        switch ( kind ) {
                            case 31:
                                softLeftId = entries[i];
                                break;
                            case 33:
                                backMenuId = entries[i];
                                break;
                            default:
                                break;
                        }
                        if ( pageId == 85 )
                            softRightId = entries[i];
                        else if ( pageId == 91 )
                            altId = entries[i];
                    }
                }
                catch ( Exception e ) {
                }
            }
            // The deadline restarts after parsing, so a slow parse does not trigger a keep-alive
            // right away.
            if ( isReload )
                nextTickTime = System.currentTimeMillis()
                  + tickIntervalMs;
        }
        catch ( Exception | Error e ) {
        }
        synchronized ( this ) { locked = --parseDepth > 0; }
        // Cleared after a reload, so the object handed to screens does not carry into the next
        // script.
        if ( isReload )
            payload = null;
        // With the menu up, each script may dispatch the current notice.
        if ( hasMenu )
            refreshStatus();
        // The last created screen, or null when the script made none; the executeCommand cases
        // call setSelection on it directly.
        return lastCreated;
    }

    public final void showProgress( long timeoutMs, String msg )
    {
        // Creates a kind 24 strip one font line high, with the timeout in milliseconds as its
        // data, without dismissing the current top.
        createItem( -24, msg, 24,
          0, "", false, "", 0, "",
          0, "" + timeoutMs, "1", "", 0, 0, false, 0,
          0, 0, 0, true, 0, false, null );
    }

    public final void hideProgress()
    {
        popItems( 1 );
    }

    public final void requestRepaint( BaseScreen im, int flag, boolean val )
    {
        // Acts only in partialRepaint mode: asks the screen to redraw flag and sets inputPending to val,
        // which decides whether the top and items paint on the next frame.
        if ( host.partialRepaint ) {
            im.scheduleRedraw( flag );
            inputPending = val;
        }
    }

    public final void setFocusItem( BaseScreen oldFocus )
    {
        // The given screen is drawn once more on the next paint.
        this.focusItem = oldFocus;
    }

    private void markLastItemRedraw()
    {
        BaseScreen last;
        // Sets the top's pendingFrames to its frameCount, so paint keeps drawing it for those
        // frames even without changes.
        if ( ( last = lastItem( stack ) ) != null )
            last.pendingFrames = last.frameCount;
    }

    public static void requestFullRedraw()
    {
        // Needs a constructed Loader; instance is null before the constructor runs and after
        // cinitclone or clears.
        instance.sizeChanged = true;
        instance.needsRedraw = true;
    }

    public static void requestRedraw()
    {
        instance.needsRedraw = true;
    }

    /**
     * Brings the stacked screen under the pointer to the front; if none
     * is hit, the press goes to the menu bar.
     */
    public final void pointerMoved( int x, int y )
    {
        try {
            boolean hit = false;
            // Uses the same kind guard as the cycling keys. The scan runs down from just under the
            // top, so the highest screen containing the point wins: with [A, B, C] and a point
            // inside A and B, B moves up, giving [A, C, B].
            int index = this.stack.size();
            if ( index > 0 ) {
                BaseScreen im = (BaseScreen) this.stack
                    .elementAt( index - 1 );
                int kind = im.mode;
                if ( kind != 31
                    && kind != 34
                    && kind != 35
                    && ( kind != 24 )
                    && ( kind != 11 )
                    && ( kind != 14 )
                    && ( kind != 26 )
                    && ( kind != 27 ) )
                {
                    im.setActive( false );
                    this.focusItem = im;
                    for ( int i = index - 2; i >= 0; i-- ) {
                        BaseScreen p = (BaseScreen) this.stack
                            .elementAt( i );
                        if ( p.contains( x, y ) ) {
                            this.stack.removeElementAt( i );
                            this.stack.addElement( p );
                            hit = true;
                            break;
                        }
                    }
                    // With no hit, the kind 30 item is activated and receives the point as a
                    // press.
                    if ( !hit && ( im = findItemByKind( this.items, 30 ) ) != null )
                    {
                        im.setActive( true );
                        im.pointerPressed( x, y );
                    }
                }
            }
        }
        catch ( Exception e ) {
        }
    }

    private void updateFont()
    {
        // The image cache's icon height follows the shared font; run and code -5 call this after
        // changing font.
        ImageCache.clearCache();
        ImageCache.setScale( this.font.getHeight() );
    }

    private void activateBackItem()
    {
        // Command 105 is the same command that keys 53, 100 and 113 send to the current screen.
        BaseScreen im = findItemByKind( this.items, 30 );
        if ( im != null ) {
            im.setActive( true );
            im.handleCommand( 105 );
        }

    }

    public static void cinitclone()
    {
        // Called from the static initializer, so instance starts out null.
        instance = null;
    }

    public static void clears()
    {
        instance = null;
    }

}
