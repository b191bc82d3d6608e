package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;


/**
 * Base of every screen element that MainController stacks or keeps fixed. init stores the script
 * entry, paint draws the common parts and then the drawScene hook, and handleCommand gives the
 * common key behaviour: 101/102 open the menus a window took in, 103/104 move the selection, 105
 * and the soft keys dispatch the actions.
 */
public abstract class Widget {
    /**
     * The kind from the script (1 to 35).
     */
    public int screenType;
    public int selected;
    public int screenWidth;
    public int screenHeight;
    /**
     * The page id, sent back as the first argument of every dispatch.
     */
    public int owner;
    /**
     * True for the kinds 23, 30 and 32, which MainController keeps outside the stack.
     */
    public boolean isFixed;
    /**
     * While non-zero the top widget is painted on every frame; paint counts it down.
     */
    public int repaintFrames;
    /**
     * The number of frames MainController copies into repaintFrames after reopening a widget.
     */
    public int reopenRepaintFrames = 2;
    protected MainController listener;
    protected Display display;
    protected String caption;
    /**
     * The data field of the script entry.
     */
    protected String text;
    protected AnimatedSprite icon;
    protected String leftLabel;
    protected int leftAction;
    protected String rightLabel;
    protected int rightAction;
    protected String leftOption;
    protected String rightOption;
    protected int speed;
    protected int layoutMode;
    protected int paletteIndex;
    protected boolean framed;
    protected boolean modal;
    protected int width;
    protected int height;
    protected int originX;
    protected int originY;
    protected Font font;
    protected int lineHeight;
    protected int itemCount;
    protected int inset;
    protected boolean redraw;
    protected boolean reset;
    protected boolean active;
    protected boolean changed;
    protected boolean focused;
    protected boolean disabled;
    protected int[] scrollPos = new int[1];
    protected int animPos;
    protected int highlightLevel;
    private long lastTick;
    protected int pending;
    protected long lastInput;
    protected int pointerX;
    protected int pointerY;
    protected boolean pressed;
    /**
     * Hit rectangles {x, y, w, h}: [1] the left and [2] the right soft key.
     */
    protected int[][] hitAreas = new int[3][];
    /**
     * Passed through to the list and cursor drawing of ScreenRenderer, which draws plain shapes
     * when they are null.
     */
    protected Object trackImage;
    protected Object thumbImage;
    protected Object highlight;
    /**
     * The kind-34 and kind-35 entries a window took in after it; 101 and 102 open them.
     */
    protected String leftMenu;
    protected String rightMenu;

    public Widget() {
    }

    public void init(Display display, MainController listener, int id, String title, int type, int style, String iconName, String leftLabel, int leftAction, String rightLabel, int rightAction, String data, String alignment, String extra, int foreground, int background, boolean wrap, int canvasW, int canvasH, int width, int height, int left, int top, Font font, boolean framed, int position, Object payload, Widget parent, boolean modal) {
        this.display = display;
        this.listener = listener;
        this.owner = id;
        this.caption = title;
        this.screenType = type;
        this.layoutMode = style;
        // the data field becomes the widget's text
        this.icon = AnimatedSprite.get(iconName);
        this.leftLabel = leftLabel;
        this.leftAction = leftAction;
        this.rightLabel = rightLabel;
        this.rightAction = rightAction;
        this.leftOption = leftLabel.length() > 0 ? leftLabel : null;
        this.rightOption = rightLabel.length() > 0 ? rightLabel : null;
        this.text = data;
        this.speed = Integer.parseInt(alignment);
        this.paletteIndex = background;
        this.screenWidth = canvasW;
        this.screenHeight = canvasH;
        this.width = width;
        this.height = height;
        this.originX = left;
        this.originY = top;
        this.font = font;
        this.lineHeight = font.getHeight();
        this.framed = framed;
        this.selected = position;
        this.modal = modal;
        this.isFixed = type == 23 || type == 30 || type == 32;
        this.reset = true;
        this.animPos = 0;
        this.highlightLevel = 0;
        this.lastTick = System.currentTimeMillis();
        this.hitAreas = new int[3][];
        this.leftMenu = null;
        this.rightMenu = null;
        this.loadData();
    }

    public void paint(Graphics graphics, boolean partialMode, boolean fullRedraw) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.screenType < 23) {
            this.drawFrame(graphics);
            graphics.setClip(this.originX, this.bodyTop(), this.width, this.bodyHeight());
        } else {
            // The icon bars 31, 34 and 35 cover the whole screen but draw only their panels over
            // the page; the other kinds clear their own area.
            if (this.screenType != 31 && this.screenType != 34 && this.screenType != 35) {
                graphics.setColor(Colors.palette[1][this.paletteIndex]);
                graphics.fillRect(this.originX, this.originY, this.width, this.height);
            }

            graphics.setClip(this.originX, this.originY, this.width, this.height);
        }

        this.drawScene(graphics);
        // animPos and highlightLevel step eight times a second, whatever the frame rate
        long now = System.currentTimeMillis();
        if (now - this.lastTick >= 125L) {
            this.lastTick = now;
            ++this.animPos;
            ++this.highlightLevel;
        }

        if (this.repaintFrames > 0) {
            --this.repaintFrames;
        }

        this.redraw = false;
        this.changed = false;
    }

    /**
     * Background, border, title with icon and the soft-key row. A widget that is not modal has
     * nothing behind it, so it clears the whole screen first.
     */
    private void drawFrame(Graphics graphics) {
        if (!this.modal) {
            graphics.setColor(Colors.palette[18][this.paletteIndex]);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }

        graphics.setColor(Colors.palette[1][this.paletteIndex]);
        graphics.fillRect(this.originX, this.originY, this.width, this.height);
        graphics.setFont(this.font);
        int titleHeight = this.bodyTop() - this.originY;
        if (titleHeight > 0) {
            graphics.setColor(Colors.palette[6][this.paletteIndex]);
            graphics.fillRect(this.originX, this.originY, this.width, titleHeight);
            int x = this.originX + 3;
            if (this.icon != null) {
                AnimatedSprite.draw(this.icon, true, this.animPos, graphics, x, this.originY + 1, 20);
                x += this.icon.getWidth() + 3;
            }

            graphics.setColor(Colors.palette[7][this.paletteIndex]);
            graphics.drawString(this.caption, x, this.originY + (titleHeight - this.lineHeight) / 2, 20);
        }

        this.hitAreas = new int[3][];
        if (this.leftOption != null || this.rightOption != null) {
            int keyHeight = this.lineHeight + 2;
            int y = this.originY + this.height - keyHeight;
            graphics.setColor(Colors.palette[14][this.paletteIndex]);
            graphics.fillRect(this.originX, y, this.width, keyHeight);
            graphics.setColor(Colors.palette[15][this.paletteIndex]);
            if (this.leftOption != null) {
                graphics.drawString(this.leftOption, this.originX + 3, y + 1, 20);
                this.hitAreas[1] = new int[] {this.originX, y, this.width / 2, keyHeight};
            }

            if (this.rightOption != null) {
                graphics.drawString(this.rightOption, this.originX + this.width - 3, y + 1, 24);
                this.hitAreas[2] = new int[] {this.originX + this.width / 2, y, this.width - this.width / 2, keyHeight};
            }
        }

        if (this.framed) {
            graphics.setColor(Colors.palette[17][this.paletteIndex]);
            graphics.drawRect(this.originX, this.originY, this.width - 1, this.height - 1);
        }
    }

    /**
     * Top of the area below the title; the title is as high as a line or the icon.
     */
    protected int bodyTop() {
        if (this.caption.length() == 0 && this.icon == null) {
            return this.originY;
        }

        int titleHeight = this.lineHeight;
        if (this.icon != null && this.icon.getHeight() > titleHeight) {
            titleHeight = this.icon.getHeight();
        }

        return this.originY + titleHeight + 2;
    }

    /**
     * Height of the area between the title and the soft-key row.
     */
    protected int bodyHeight() {
        int bottom = this.originY + this.height;
        if (this.leftOption != null || this.rightOption != null) {
            bottom -= this.lineHeight + 2;
        }

        return bottom - this.bodyTop();
    }

    /**
     * The public entry MainController calls after it has set screenWidth and screenHeight.
     */
    public void layout(boolean swapped) {
        this.sizeChanged(swapped);
    }

    protected void sizeChanged(boolean swapped) {
        this.loadData();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasChanged() {
        return this.active || this.redraw || this.changed;
    }

    public void invalidate(int area) {
        this.changed = true;
    }

    public void handleCommand(int command) {
        this.changed = true;
        switch(command) {
        case 101:
            if (this.leftMenu != null) {
                this.listener.parseItems(false, this, this.leftMenu);
            }
            break;
        case 102:
            if (this.rightMenu != null) {
                this.listener.parseItems(false, this, this.rightMenu);
            }
            break;
        case 103:
            if (this.selected > 0) {
                --this.selected;
                this.highlightLevel = 0;
            }
            break;
        case 104:
            if (this.selected < this.itemCount - 1) {
                ++this.selected;
                this.highlightLevel = 0;
            }
            break;
        case 105:
            this.listener.dispatch(this.owner, this.leftAction, this.getSelectedName(), null, this);
            break;
        case 110:
            if (this.leftOption != null) {
                this.listener.dispatch(this.owner, this.leftAction, this.getSelectedName(), null, this);
            }
            break;
        case 111:
            if (this.rightOption != null) {
                this.listener.dispatch(this.owner, this.rightAction, this.getSelectedName(), null, this);
            }
            break;
        case 114:
            // action 1 closes the widget
            this.listener.dispatch(this.owner, 1, "", null, this);
            break;
        case 115:
            this.listener.dispatch(this.owner, this.rightAction, this.getSelectedName(), null, this);
            break;
        default:
            break;
        }
    }

    public void pointerPressed(int x, int y) {
        if (!this.contains(x, y)) {
            this.listener.moveFocus(x, y);
            return;
        }

        this.changed = true;
        this.handlePointer(x, y);
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    /**
     * Returns true when the tap hit a soft key, which then runs as 110 or 111.
     */
    public boolean handlePointer(int x, int y) {
        for(int i = 1; i < 3; ++i) {
            int[] area = this.hitAreas[i];
            if (area != null && x >= area[0] && x < area[0] + area[2] && y >= area[1] && y < area[1] + area[3]) {
                this.handleCommand(i == 1 ? 110 : 111);
                return true;
            }
        }

        return false;
    }

    public boolean contains(int x, int y) {
        return x >= this.originX && x < this.originX + this.width && y >= this.originY && y < this.originY + this.height;
    }

    /**
     * Extra value appended to the data of a dispatch to the server, or null.
     */
    public String getValue() {
        return null;
    }

    public Widget getEditor() {
        return null;
    }

    /**
     * Selects the item whose name is the argument; nothing changes when none has it.
     */
    public void setArgument(String argument) {
        if (argument == null) {
            return;
        }

        int previous = this.selected;

        for(this.selected = 0; this.selected < this.itemCount; ++this.selected) {
            if (this.getSelectedName().equals(argument)) {
                return;
            }
        }

        this.selected = previous;
    }

    /**
     * Bit 1 asks for the next kind-34 entry (mergeLeft), bit 2 for the next kind-35 entry
     * (mergeRight).
     */
    public int mergeFlags() {
        // the bars 23 to 35 take no menus
        if (this.screenType >= 23) {
            return 0;
        }

        return (this.leftMenu == null ? 1 : 0) | (this.rightMenu == null ? 2 : 0);
    }

    public void mergeLeft(String entry) {
        this.leftMenu = entry;
    }

    public void mergeRight(String entry) {
        this.rightMenu = entry;
    }

    public abstract void loadData();

    public abstract void drawScene(Graphics graphics);

    /**
     * The name or id of the selected item, dispatched as the data of the actions.
     */
    public String getSelectedName() {
        return "";
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }

    static {
        Static.regClass(5);
        cinitclone();
    }
}
