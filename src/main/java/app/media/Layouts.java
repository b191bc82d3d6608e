package app.media;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static parsing and drawing helpers of the bars (MessageScreen). Tokens are Object[] arrays
 * drawn left to right: a String is a text run, an ImageCache an inline icon, and a null element
 * starts a new line. A kind 30 item is Object[6]: [0] the label that is dispatched, [1] its
 * colour, [2] its tokens, [3] {width, height}, [4] non-null when it can be selected (its fields),
 * [5] its icon.
 */
public final class Layouts {
	private Layouts() {
	}

	/** Splits a message into word runs, each keeping the spaces that follow it. */
	public static Object[] tokenize(String s) {
		Vector runs = new Vector();
		int start = 0;
		for (int i = 1; i < s.length(); i++) {
			if (s.charAt(i - 1) == ' ' && s.charAt(i) != ' ') {
				runs.addElement(s.substring(start, i));
				start = i;
			}
		}

		if (start < s.length()) {
			runs.addElement(s.substring(start));
		}

		Object[] tokens = new Object[runs.size()];
		runs.copyInto(tokens);
		return tokens;
	}

	/** A hex colour "2EBB03" gives {0x2EBB03, 1}; an empty field gives {0, 0} (no colour). */
	public static int[] parseColor(String s) {
		if (s.length() == 0) {
			return new int[]{0, 0};
		}

		return new int[]{Integer.parseInt(s, 16), 1};
	}

	/**
	 * Builds the kind 30 items from lines "label=colour=icon=title=text...": a line with a single
	 * field is a spacer that cannot be selected, two empty lines high, which keeps the rows below
	 * clear of the ticker and the label strip over the top of the list. Returns the selection moved
	 * onto a selectable item. No lines leave the items as they are.
	 */
	public static int buildItems(String[] lines, Vector items, int selected, int width, char fieldSep, char esc,
			Font font, int fontHeight, boolean reset) {
		if (lines.length > 0) {
			items.removeAllElements();
			for (int i = 0; i < lines.length; i++) {
				String[] fields = StringUtil.split(lines[i], fieldSep);
				Object[] item = new Object[6];
				item[0] = fields[0];
				Vector tokens = new Vector();
				if (fields.length > 1) {
					item[1] = parseColor(fields[1]);
					ImageCache icon = fields.length > 2 ? ImageCache.loadImage(fields[2]) : null;
					item[5] = icon;
					int textWidth = width - (icon != null ? icon.getWidth() + 6 : 4);
					for (int f = 3; f < fields.length && f < 5; f++) {
						wrap(StringUtil.unescape(fields[f], esc), font, textWidth, tokens);
					}

					item[4] = fields;
				} else {
					tokens.addElement(null);
				}

				item[2] = new Object[tokens.size()];
				tokens.copyInto((Object[]) item[2]);
				int[] size = measure(item[2], font, fontHeight);
				if (item[4] != null) {
					if (item[5] != null && ((ImageCache) item[5]).getHeight() > size[1]) {
						size[1] = ((ImageCache) item[5]).getHeight();
					}

					size[1] += (fontHeight << 1) / 3;
				}

				item[3] = size;
				items.addElement(item);
			}
		}

		if (reset || selected < 0 || selected >= items.size()) {
			selected = 0;
		}

		while (selected < items.size() && ((Object[]) items.elementAt(selected))[4] == null) {
			selected++;
		}

		return selected < items.size() ? selected : 0;
	}

	/**
	 * Appends the lines of text to tokens, broken at char 13 and at spaces to fit width; each
	 * line after the first is preceded by a null.
	 */
	static void wrap(String text, Font font, int width, Vector tokens) {
		String[] paragraphs = StringUtil.split(text, (char) 13);
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			do {
				int end = rest.length();
				while (end > 1 && font.stringWidth(rest.substring(0, end)) > width) {
					int space = rest.lastIndexOf(' ', end - 1);
					end = space > 0 ? space : end - 1;
				}

				if (tokens.size() > 0) {
					tokens.addElement(null);
				}

				tokens.addElement(rest.substring(0, end));
				rest = rest.substring(end).trim();
			} while (rest.length() > 0);
		}
	}

	/** Pixel offset of item index: the heights of the items before it. */
	public static int offsetOf(Vector items, int index) {
		int offset = 0;
		for (int i = 0; i < index && i < items.size(); i++) {
			offset += ((int[]) ((Object[]) items.elementAt(i))[3])[1];
		}

		return offset;
	}

	/** {width, height} of tokens (Object[] or null); an empty or null array is {0, 0}. */
	public static int[] measure(Object tokens, Font font, int fontHeight) {
		Object[] t = (Object[]) tokens;
		if (t == null || t.length == 0) {
			return new int[]{0, 0};
		}

		int lines = 1;
		int x = 0;
		int widest = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i] == null) {
				lines++;
				x = 0;
			} else if (t[i] instanceof ImageCache) {
				x += ((ImageCache) t[i]).getWidth();
			} else {
				x += font.stringWidth((String) t[i]);
			}

			if (x > widest) {
				widest = x;
			}
		}

		return new int[]{widest, lines * fontHeight};
	}

	/** Draws tokens from (x, y), line by line, in the current colour. */
	private static void drawTokens(Graphics g, Object[] t, Font font, int fontHeight, int x, int y) {
		int left = x;
		for (int i = 0; i < t.length; i++) {
			if (t[i] == null) {
				x = left;
				y += fontHeight;
			} else if (t[i] instanceof ImageCache) {
				ImageCache.draw((ImageCache) t[i], false, 0, g, x, y, 20);
				x += ((ImageCache) t[i]).getWidth();
			} else {
				g.drawString((String) t[i], x, y, 20);
				x += font.stringWidth((String) t[i]);
			}
		}
	}

	/**
	 * Draws one ticker message at x: its background (c2, or palette row 24) under the icon and the
	 * text, so the padding wipes the trail of the previous frame, then the text in c1 (or row 25).
	 */
	public static void drawTicker(ImageCache icon, Object[] tokens, int[] c1, int[] c2, int theme, boolean animate,
			Font font, int fontHeight, Graphics g, int x, int y, int h, int unused, int bias, int priority) {
		if (tokens == null) {
			return;
		}

		int iconWidth = icon != null ? icon.getWidth() : 0;
		int w = measure(tokens, font, fontHeight)[0] + iconWidth;
		g.setFont(font);
		g.setColor(c2[1] != 0 ? c2[0] : BaseScreen.palette[24][theme]);
		g.fillRect(x, y, w, h);
		if (icon != null) {
			ImageCache.draw(icon, animate, 0, g, x, y, 20);
		}

		g.setColor(c1[1] != 0 ? c1[0] : BaseScreen.palette[25][theme]);
		drawTokens(g, tokens, font, fontHeight, x + iconWidth, y);
	}

	/**
	 * Draws the kind 30 list in (x, y, w, h). scrollState[0] is the scroll target that keeps the
	 * item at selOffset in view; offsets[0], the drawn position, moves halfway to it per frame.
	 * Returns true while it is still moving.
	 */
	public static boolean drawList(Graphics g, int x, int y, int w, int h, Object cursor, Object cursorStyle,
			int selOffset, int[] scrollState, int speed, int[] offsets, Font font, int fontHeight, int theme, int count,
			int selected, int totalHeight, Vector items, int colour1, int colour2, int animPos, boolean listStyle) {
		int scroll = offsets[0];
		if (selected < count) {
			int itemHeight = ((int[]) ((Object[]) items.elementAt(selected))[3])[1];
			if (selOffset < scroll) {
				scroll = selOffset;
			} else if (selOffset + itemHeight > scroll + h) {
				scroll = selOffset + itemHeight - h;
			}
		}

		if (scroll > totalHeight - h) {
			scroll = totalHeight - h;
		}

		if (scroll < 0) {
			scroll = 0;
		}

		scrollState[0] = scroll;
		int step = (scroll - offsets[0]) / 2;
		offsets[0] = step != 0 ? offsets[0] + step : scroll;
		g.setClip(x, y, w, h);
		g.setFont(font);
		int top = y - offsets[0];
		for (int i = 0; i < count; i++) {
			Object[] item = (Object[]) items.elementAt(i);
			int itemHeight = ((int[]) item[3])[1];
			if (top + itemHeight > y && top < y + h) {
				if (i == selected && item[4] != null) {
					g.setColor(colour2);
					g.fillRect(x, top, w, itemHeight);
				}

				int textX = x + 2;
				ImageCache icon = (ImageCache) item[5];
				if (icon != null) {
					ImageCache.draw(icon, i == selected, animPos, g, textX, top + (itemHeight - icon.getHeight()) / 2, 20);
					textX += icon.getWidth() + 4;
				}

				int[] colour = (int[]) item[1];
				g.setColor(colour != null && colour[1] != 0 ? colour[0] : colour1);
				drawTokens(g, (Object[]) item[2], font, fontHeight, textX, top + fontHeight / 3);
			}

			top += itemHeight;
		}

		// scroll bar in the right strip when the list is taller than the view
		if (totalHeight > h) {
			g.setColor(BaseScreen.palette[22][theme]);
			g.fillRect(x + w - 4, y + offsets[0] * h / totalHeight, 3, h * h / totalHeight);
		}

		return offsets[0] != scroll;
	}

	/** A small button with centred text; returns its hit rectangle {x, y, w, h}. */
	public static int[] drawButton(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean pressed, String text,
			boolean hovered) {
		g.setColor(c1);
		g.fillRect(x, y, w, h);
		g.setColor(c2);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawString(text, x + w / 2, y + 1, 17);
		return new int[]{x, y, w, h};
	}

	/** Bar background in colour, with an outline on the edges asked for (top, bottom, right, left). */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int colour, int colour2, boolean top,
			boolean bottom, boolean right, boolean left, boolean hovered) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		g.setColor(colour2 != -1 ? colour2 : 0x808080);
		if (top) {
			g.drawLine(x, y, x + w - 1, y);
		}

		if (bottom) {
			g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		}

		if (right) {
			g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		}

		if (left) {
			g.drawLine(x, y, x, y + h - 1);
		}
	}

	/** Selection frame: an outer rectangle in c1, an inner one in c2, filled with c3 unless -1. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int c1, int c2, int c3) {
		if (c3 != -1) {
			g.setColor(c3);
			g.fillRect(x, y, w, h);
		}

		g.setColor(c1);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(c2);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** Blinking cursor frame: it swaps its two colours every four ticks of animPos. */
	public static void drawCursor(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean filled, int c0,
			Object cursor, Object cursorStyle, int animPos) {
		boolean swap = (animPos >> 2 & 1) == 1;
		drawFrame(g, x, y, w, h, swap ? c2 : c1, swap ? c1 : c2, filled ? c0 : -1);
	}
}
