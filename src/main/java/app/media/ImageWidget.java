package app.media;

import javax.microedition.lcdui.Graphics;

/**
 * Selectable list (kinds 1 and 33): rows "id=label=value=icon" joined by '^', label and value
 * '~'-escaped. Up and down move the selection round the list; choosing a row (fire, the first
 * soft key, or a tap on the selected row) dispatches the first soft key's code with the row id.
 */
public class ImageWidget extends BaseScreen {
	private String[][] rows;
	private ImageCache[] icons;
	private int rowHeight;

	public final void setupContent() {
		String[] lines = StringUtil.split(text, rowSeparator);
		this.count = lines.length;
		this.rows = new String[count][];
		this.icons = new ImageCache[count];
		this.rowHeight = fontHeight + 4;
		for (int i = 0; i < count; i++) {
			String[] fields = StringUtil.split(lines[i], fieldSeparator);
			// id, label, value; a row of one field is its own label
			this.rows[i] = new String[]{fields[0], StringUtil.unescape(fields.length > 1 ? fields[1] : fields[0], decoder),
					fields.length > 2 ? StringUtil.unescape(fields[2], decoder) : ""};
			this.icons[i] = fields.length > 3 ? ImageCache.loadImage(fields[3]) : null;
			if (icons[i] != null && icons[i].getHeight() + 2 > rowHeight) {
				this.rowHeight = icons[i].getHeight() + 2;
			}
		}
	}

	public final String getSelectedLabel() {
		return selected < count ? rows[selected][0] : "";
	}

	/** First row shown, so that the selected row is in view. */
	private int firstRow() {
		int visible = areaH / rowHeight > 0 ? areaH / rowHeight : 1;
		return selected >= visible ? selected - visible + 1 : 0;
	}

	public final void drawContent(Graphics g) {
		g.setFont(font);
		int first = firstRow();
		int y = areaY;
		for (int i = first; i < count && y < areaY + areaH; i++) {
			int x = areaX + 2;
			if (i == selected) {
				g.setColor(palette[15][theme]);
				g.fillRect(areaX, y, areaW, rowHeight);
			}

			if (icons[i] != null) {
				ImageCache.draw(icons[i], i == selected, animPos, g, x, y + (rowHeight - icons[i].getHeight()) / 2, 20);
				x += icons[i].getWidth() + 3;
			}

			int textY = y + (rowHeight - fontHeight) / 2;
			g.setColor(palette[i == selected ? 17 : 18][theme]);
			g.drawString(rows[i][2], areaX + areaW - 2, textY, 24);
			g.setColor(palette[i == selected ? 17 : 12][theme]);
			g.drawString(rows[i][1], x, textY, 20);
			y += rowHeight;
		}

		if (first > 0 || y < areaY + (count - first) * rowHeight) {
			// scroll bar: the list is longer than the window
			g.setColor(palette[22][theme]);
			g.fillRect(areaX + areaW - 2, areaY + first * areaH / count, 2, areaH * (y - areaY) / rowHeight / count);
		}
	}

	/** A tap on a row selects it; a tap on the selected row chooses it. */
	public final boolean handlePointer(int x, int y) {
		if (super.handlePointer(x, y)) {
			return true;
		}

		if (x >= areaX && x < areaX + areaW && y >= areaY && y < areaY + areaH) {
			int row = firstRow() + (y - areaY) / rowHeight;
			if (row < count) {
				if (row == selected) {
					handleCommand(105);
				} else {
					this.selected = row;
					this.fade = 0;
				}
				return true;
			}
		}

		return false;
	}
}
