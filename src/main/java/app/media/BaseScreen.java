package app.media;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;


/**
 * Base of every screen that Loader stacks or keeps as an item. init stores one script entry
 * (title, kind, soft keys, data, geometry) and builds the content through setupContent; paint
 * draws the window (background, title, soft keys) for the dialog kinds and then the content.
 * Keys arrive as commands (Loader.handleCommand maps them) and choices go back through
 * listener.dispatch with the screen's own page id.
 */
public abstract class BaseScreen {
	/**
	 * Colours by row and theme column: palette[row][theme]. Rows 0-4 bars and selection frames,
	 * 5-7 window border and title, 8-11 progress strip, 12-22 dialog windows and lists, 23-29 the
	 * ticker, 30-32 the kind 30 list, 33-36 the kind 32 labels.
	 */
	public static int[][] palette;

	/** True for the bars kept in Loader's items (one per kind) instead of on the stack. */
	public boolean persistent;
	/** Kind of the screen, as passed to init. */
	public int mode;
	/** Page id of the screen; every dispatch carries it. */
	public int target;
	/** Current item (list row, icon, or first shown text line). */
	public int selected;
	public int screenWidth;
	public int screenHeight;
	/** While non-zero the top screen paints on every frame; paint counts it down. */
	public int pendingFrames;
	/** What Loader's markLastItemRedraw copies into pendingFrames. */
	public int frameCount;

	protected Loader listener;
	protected Display display;
	protected BaseScreen parent;
	protected Object payload;
	protected String text;
	protected String label;
	protected String extra;
	protected String key1Label;
	protected String key2Label;
	protected int key1Code;
	protected int key2Code;
	protected ImageCache icon;
	protected boolean framed;
	protected boolean overlay;
	protected boolean pending;
	protected boolean fullScreen;

	/** Content built and moving (tickers, bars): such a screen repaints while active. */
	protected boolean ready;
	/** Fresh screen: the scroll state starts from the top. */
	protected boolean reset;
	protected boolean active;
	/** Set by input and layout changes; paint clears it. */
	protected boolean changed;
	protected int speed;
	protected int width;
	protected int height;
	protected int originX;
	protected int originY;
	protected Font font;
	protected int fontHeight;
	protected int theme;
	protected int count;
	protected int[] offsets = new int[1];
	protected int animPos;
	protected int fade;
	protected boolean hovered;
	protected boolean highlighted;
	protected int spacing = 2;
	protected int bias;
	protected Object cursor;
	protected Object cursorStyle;
	protected boolean listStyle;
	/** Non-null when the first / second soft key exists. */
	protected Object leftArrow;
	protected Object rightArrow;
	/** Hit rectangles {x, y, w, h}: [1] the first soft key, [2] the second. */
	protected int[][] regions = new int[3][];
	/** 1 when a left key led to command 105: it then takes the second soft key. */
	protected int pendingCommand;
	protected long lastInputTime;
	protected int downX;
	protected int downY;
	protected boolean dragging;

	/** Script entries of the side menus opened by the left and right keys. */
	protected String primaryMenu;
	protected String secondaryMenu;

	/** Content area inside the window, below the title and above the soft keys. */
	protected int areaX;
	protected int areaY;
	protected int areaW;
	protected int areaH;
	protected int titleHeight;
	protected int keyHeight;

	protected char rowSeparator = '^';
	protected char fieldSeparator = '=';
	protected char decoder = '~';

	static {
		Static.regClass(5);
		cinitclone();
	}

	public void init(Display display, Loader listener, int id, String title, int kind, int k, String iconName,
			String key1Label, int key1Code, String key2Label, int key2Code, String data, String speed, String extra,
			int theme, int params, boolean pending, int screenW, int screenH, int w, int h, int x, int y,
			Font font, boolean framed, int sel, Object payload, BaseScreen parent, boolean overlay) {
		this.display = display;
		this.listener = listener;
		this.target = id;
		this.label = title;
		this.mode = kind;
		this.icon = ImageCache.loadImage(iconName);
		this.key1Label = key1Label;
		this.key1Code = key1Code;
		this.key2Label = key2Label;
		this.key2Code = key2Code;
		this.leftArrow = key1Code != 0 ? key1Label : null;
		this.rightArrow = key2Code != 0 ? key2Label : null;
		this.text = data;
		this.speed = Integer.parseInt(speed);
		this.extra = extra;
		// theme picks the palette column; -1 and unknown columns give the default theme.
		this.theme = theme > 0 && theme < palette[0].length ? theme : 0;
		this.pending = pending;
		this.screenWidth = screenW;
		this.screenHeight = screenH;
		this.width = w;
		this.height = h;
		this.originX = x;
		this.originY = y;
		this.fullScreen = w >= screenW && h >= screenH;
		this.font = font;
		this.fontHeight = font.getHeight();
		this.framed = framed;
		this.selected = sel;
		this.payload = payload;
		this.parent = parent;
		this.overlay = overlay;
		this.persistent = kind == 23 || kind == 30 || kind == 32;
		this.frameCount = 2;
		this.pendingFrames = 0;
		this.count = 0;
		this.animPos = 0;
		this.fade = 0;
		this.offsets = new int[1];
		this.regions = new int[3][];
		this.primaryMenu = null;
		this.secondaryMenu = null;
		this.ready = false;
		this.reset = true;
		this.changed = true;
		layoutArea();
		setupContent();
	}

	/** Builds the content from text. */
	public abstract void setupContent();

	/** Draws the content; paint calls it after the window. */
	public abstract void drawContent(Graphics g);

	/** The id or label of the current item, "" when there is none. */
	public String getSelectedLabel() {
		return "";
	}

	/** Kinds 23, 24 and 30 to 35 are bars and strips that draw everything themselves. */
	protected final boolean isWindow() {
		return mode != 23 && mode != 24 && (mode < 30 || mode > 35);
	}

	protected final void layoutArea() {
		this.titleHeight = 0;
		if (label.length() > 0 || icon != null) {
			this.titleHeight = fontHeight + 4;
			if (icon != null && icon.getHeight() + 4 > titleHeight) {
				this.titleHeight = icon.getHeight() + 4;
			}
		}

		this.keyHeight = key1Label.length() > 0 || key2Label.length() > 0 ? fontHeight + 4 : 0;
		this.areaX = originX + spacing;
		this.areaY = originY + titleHeight + spacing;
		this.areaW = width - 2 * spacing;
		this.areaH = height - titleHeight - keyHeight - 2 * spacing;
	}

	public void paint(Graphics g, boolean partialMode, boolean full) {
		this.changed = false;
		if (pendingFrames > 0) {
			--pendingFrames;
		}

		++animPos;
		++fade;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (isWindow()) {
			drawWindow(g);
			g.setClip(areaX, areaY, areaW, areaH);
		}

		drawContent(g);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawWindow(Graphics g) {
		g.setFont(font);
		g.setColor(palette[1][theme]);
		g.fillRect(originX, originY, width, height);
		if (titleHeight > 0) {
			g.setColor(palette[6][theme]);
			g.fillRect(originX, originY, width, titleHeight);
			int x = originX + 2;
			if (icon != null) {
				ImageCache.draw(icon, true, animPos, g, x, originY + 2, 20);
				x += icon.getWidth() + 3;
			}

			g.setColor(palette[7][theme]);
			g.drawString(label, x, originY + (titleHeight - fontHeight) / 2, 20);
		}

		if (keyHeight > 0) {
			int y = originY + height - keyHeight;
			g.setColor(palette[13][theme]);
			g.fillRect(originX, y, width, keyHeight);
			g.setColor(palette[14][theme]);
			regions[1] = null;
			regions[2] = null;
			if (leftArrow != null) {
				g.drawString(key1Label, originX + 3, y + 2, 20);
				regions[1] = new int[]{originX, y, width / 2, keyHeight};
			}

			if (rightArrow != null) {
				g.drawString(key2Label, originX + width - 3, y + 2, 24);
				regions[2] = new int[]{originX + width / 2, y, width - width / 2, keyHeight};
			}
		}

		if (framed) {
			g.setColor(palette[5][theme]);
			g.drawRect(originX, originY, width - 1, height - 1);
		}
	}

	/** Whether the screen wants a repaint: moving content, a change, or the selection fade. */
	public boolean hasChanged() {
		return active && (ready || changed || mode == 24 || fade < 6);
	}

	public void setActive(boolean active) {
		if (this.active != active) {
			this.changed = true;
		}

		this.active = active;
	}

	/** Called after screenWidth/screenHeight changed. */
	public void resize(boolean swapped) {
		this.changed = true;
		sizeChanged(swapped);
	}

	/** Windows stay centred; full-screen ones follow the screen size. */
	protected void sizeChanged(boolean swapped) {
		if (fullScreen || width > screenWidth) {
			this.width = screenWidth;
		}

		if (fullScreen || height > screenHeight) {
			this.height = screenHeight;
		}

		this.originX = (screenWidth - width) / 2;
		this.originY = (screenHeight - height) / 2;
		layoutArea();
	}

	public void handleCommand(int command) {
		this.changed = true;
		this.lastInputTime = System.currentTimeMillis();
		switch (command) {
			case 101:
				if (primaryMenu != null) {
					listener.openFromScript(false, this, primaryMenu);
				}
				break;
			case 102:
				if (secondaryMenu != null) {
					listener.openFromScript(false, this, secondaryMenu);
				}
				break;
			case 103:
				if (count > 0) {
					this.selected = (selected + count - 1) % count;
					this.fade = 0;
				}
				break;
			case 104:
				if (count > 0) {
					this.selected = (selected + 1) % count;
					this.fade = 0;
				}
				break;
			case 105:
				// Reached from a left key (pendingCommand 1) it takes the second soft key.
				softKey(pendingCommand == 1);
				break;
			case 110:
				softKey(false);
				break;
			case 111:
			case 115:
				softKey(true);
				break;
			case 114:
				listener.dispatch(target, 1, getSelectedLabel(), null, this);
				break;
			default:
				break;
		}
	}

	/** Dispatches the first or second soft key's code with the current item, if that key exists. */
	private void softKey(boolean second) {
		if (second ? rightArrow != null : leftArrow != null) {
			listener.dispatch(target, second ? key2Code : key1Code, getSelectedLabel(), null, this);
		}
	}

	public void pointerPressed(int x, int y) {
		this.changed = true;
		this.hovered = true;
		this.downX = x;
		this.downY = y;
		handlePointer(x, y);
	}

	/** A drag started on an item scrolls the content with the pointer. */
	public void pointerDragged(int x, int y) {
		if (dragging) {
			this.offsets[0] += downY - y;
			if (offsets[0] < 0) {
				this.offsets[0] = 0;
			}

			this.downX = x;
			this.downY = y;
			this.changed = true;
		}
	}

	public void pointerReleased(int x, int y) {
		this.dragging = false;
		this.hovered = false;
		this.changed = true;
	}

	/** Taps on a soft key run it; returns whether the tap was used. */
	public boolean handlePointer(int x, int y) {
		if (inside(regions[1], x, y)) {
			handleCommand(110);
			return true;
		}

		if (inside(regions[2], x, y)) {
			handleCommand(111);
			return true;
		}

		return false;
	}

	private static boolean inside(int[] r, int x, int y) {
		return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
	}

	public boolean contains(int x, int y) {
		return inside(new int[]{originX, originY, width, height}, x, y);
	}

	/** Selects the item with this id; the selection stays when there is none. */
	public void setSelection(String id) {
		int previous = selected;
		for (selected = 0; selected < count; selected++) {
			if (getSelectedLabel().equals(id)) {
				this.changed = true;
				return;
			}
		}

		this.selected = previous;
	}

	/** Extra data of the entry, sent along with the actions that go to the server. */
	public String getParams() {
		return extra != null && extra.length() > 0 ? extra : null;
	}

	/** The input screen this one was opened from, or null. */
	public BaseScreen getInputScreen() {
		return parent instanceof InputWidget ? parent : null;
	}

	/** Bit 1: takes a kind 34 side menu; bit 2: takes a kind 35 one. Bars take none. */
	public int getMenuFlags() {
		if (!isWindow()) {
			return 0;
		}

		return (primaryMenu == null ? 1 : 0) | (secondaryMenu == null ? 2 : 0);
	}

	public void attachPrimaryMenu(String entry) {
		this.primaryMenu = entry;
	}

	public void attachSecondaryMenu(String entry) {
		this.secondaryMenu = entry;
	}

	/** Partial-repaint request: paint again, and keep painting for n frames. */
	public void scheduleRedraw(int n) {
		this.changed = true;
		this.pendingFrames = n;
	}

	public static void cinitclone() {
		// Columns: 0 light, 1 dark, 2 green.
		palette = new int[][]{
				{0xD8E4F0, 0x303840, 0xCFE8C8}, // 0 icon bar panel
				{0xFFFFFF, 0x202428, 0xF4FFF0}, // 1 window background
				{0x1060C0, 0x60A0FF, 0x207020}, // 2 selection frame outer
				{0x80B0F0, 0x305080, 0x90D080}, // 3 selection frame inner
				{0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, // 4 button text
				{0x405060, 0x808890, 0x306030}, // 5 window border
				{0x2060A0, 0x404850, 0x2E7D32}, // 6 title background
				{0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, // 7 title text
				{0x000000, 0xE0E0E0, 0x000000}, // 8 progress text, open part
				{0xE0E0E0, 0x404040, 0xE0F0E0}, // 9 progress open part
				{0x2060A0, 0x60A0FF, 0x2EBB03}, // 10 progress filled part
				{0xFFFFFF, 0x000000, 0xFFFFFF}, // 11 progress text, filled part
				{0x000000, 0xE8E8E8, 0x102010}, // 12 text
				{0xD0D8E0, 0x383C40, 0xC8E0C0}, // 13 soft key bar
				{0x000000, 0xFFFFFF, 0x000000}, // 14 soft key text
				{0x2060A0, 0x60A0FF, 0x2E7D32}, // 15 selected row
				{0x2060A0, 0x505860, 0x2E7D32}, // 16 button background
				{0xFFFFFF, 0x000000, 0xFFFFFF}, // 17 selected row text
				{0x606060, 0xA0A0A0, 0x406040}, // 18 row value text
				{0xFFFFFF, 0x101010, 0xFFFFFF}, // 19 input field
				{0x2060A0, 0x60A0FF, 0x2E7D32}, // 20 input field border
				{0x000000, 0xFFFFFF, 0x000000}, // 21 input text
				{0xA0A8B0, 0x606870, 0x90B090}, // 22 scroll bar
				{0x000000, 0x000000, 0x000000}, // 23 spare
				{0x103050, 0x000000, 0x103010}, // 24 ticker background
				{0xFFFFFF, 0xFFD040, 0xFFFFFF}, // 25 ticker text
				{0x000000, 0x000000, 0x000000}, // 26 spare
				{0x000000, 0x000000, 0x000000}, // 27 spare
				{0x000000, 0x000000, 0x000000}, // 28 spare
				{0x000000, 0x000000, 0x000000}, // 29 spare
				{0x000000, 0xE8E8E8, 0x102010}, // 30 list text
				{0xC0D8F0, 0x405870, 0xC8E8C0}, // 31 list selection
				{0xF0F4F8, 0x181C20, 0xF4FFF0}, // 32 list background
				{0x2060A0, 0x404850, 0x2E7D32}, // 33 first label background
				{0x4080C0, 0x606870, 0x4CAF50}, // 34 second label background
				{0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, // 35 first label text
				{0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, // 36 second label text
		};
	}

	public static void clears() {
		palette = null;
	}
}
