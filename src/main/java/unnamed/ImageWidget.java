/*
 * Parses '^'-joined rows into parallel arrays of ids, labels, values and optional icons, then
 * draws them as a scrolling list. The selected row is highlighted, and a scroll bar appears when
 * not all rows fit. loadData has to run before drawing, because sizeChanged, drawScene and
 * handlePointer all read the arrays and rowHeight. Keys and soft keys come from Widget; a tap
 * either moves the selection or chooses the selected row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A selectable list of rows "id=label=value=icon" joined by '^' under a title, with the soft
 * keys. Choosing a row (105, or a second tap on it) dispatches the left action with the row id.
 */
public class ImageWidget extends Widget {
    private String[] ids;
    private String[] labels;
    private String[] values;
    private AnimatedSprite[] icons;
    /**
     * The taller of a text line or the tallest icon, plus 4 pixels of padding.
     */
    private int rowHeight;
    /**
     * The first row shown; it follows the selection.
     */
    private int firstRow;

    public final void loadData() {
        String[] rows = StringUtil.split(this.text, CMSItem.ITEM_SEP);
        this.itemCount = rows.length;
        this.ids = new String[this.itemCount];
        this.labels = new String[this.itemCount];
        this.values = new String[this.itemCount];
        this.icons = new AnimatedSprite[this.itemCount];

        for(int i = 0; i < this.itemCount; ++i) {
            String[] fields = StringUtil.split(rows[i], CMSItem.ARG_SEP);
            this.ids[i] = fields[0];
            // A row with a single field uses its id as the label, too.
            this.labels[i] = StringUtil.unescape(fields[fields.length > 1 ? 1 : 0], CMSItem.QUOTE_CHAR);
            this.values[i] = fields.length > 2 ? StringUtil.unescape(fields[2], CMSItem.QUOTE_CHAR) : "";
            if (fields.length > 3) {
                this.icons[i] = AnimatedSprite.get(fields[3]);
            }
        }

        // This runs after the icons are loaded, because the row height depends on their heights.
        this.sizeChanged(false);

        // Clamps a selection kept from earlier data. With no rows it goes to -1 and then to 0;
        // getSelectedName checks itemCount, so index 0 is never read.
        if (this.selected >= this.itemCount) {
            this.selected = this.itemCount - 1;
        }

        if (this.selected < 0) {
            this.selected = 0;
        }
    }

    /**
     * A relayout (a new size, or an icon whose download finished) keeps the rows and their icons,
     * which are replaced in place, and only measures the row height again.
     */
    protected final void sizeChanged(boolean swapped) {
        this.rowHeight = this.lineHeight + 4;
        for(int i = 0; i < this.itemCount; ++i) {
            if (this.icons[i] != null && this.icons[i].getHeight() + 4 > this.rowHeight) {
                this.rowHeight = this.icons[i].getHeight() + 4;
            }
        }
    }

    public final void drawScene(Graphics graphics) {
        int top = this.bodyTop();
        int visible = this.bodyHeight() / this.rowHeight;
        // Scrolls just enough to keep the selection visible. For example, with 5 visible rows,
        // firstRow 0 and selected 7, firstRow becomes 3, showing rows 3 to 7.
        if (this.selected < this.firstRow) {
            this.firstRow = this.selected;
        } else if (this.selected >= this.firstRow + visible) {
            this.firstRow = this.selected - visible + 1;
        }

        graphics.setFont(this.font);
        int y = top;

        for(int i = this.firstRow; i < this.itemCount && i < this.firstRow + visible; ++i) {
            int x = this.originX + 4;
            if (i == this.selected) {
                graphics.setColor(Colors.palette[12][this.paletteIndex]);
                graphics.fillRect(this.originX + 1, y, this.width - 2, this.rowHeight);
            }

            if (this.icons[i] != null) {
                AnimatedSprite.draw(this.icons[i], i == this.selected, this.animPos, graphics, x, y + 2, 20);
                x += this.icons[i].getWidth() + 4;
            }

            int textY = y + (this.rowHeight - this.lineHeight) / 2;
            graphics.setColor(Colors.palette[i == this.selected ? 13 : 19][this.paletteIndex]);
            // The value is right-aligned (anchor 24 is TOP|RIGHT) and drawn before the label, so
            // the label is drawn over it where the two overlap.
            graphics.drawString(this.values[i], this.originX + this.width - 4, textY, 24);
            graphics.setColor(Colors.palette[i == this.selected ? 13 : 5][this.paletteIndex]);
            graphics.drawString(this.labels[i], x, textY, 20);
            y += this.rowHeight;
        }

        if (this.itemCount > visible) {
            int h = this.bodyHeight();
            graphics.setColor(Colors.palette[17][this.paletteIndex]);
            // The thumb's position and length are proportional. With a body of 100 px, 10 rows, 5
            // visible and firstRow 3, the thumb starts 30 px down and is 50 px long.
            graphics.fillRect(this.originX + this.width - 3, top + this.firstRow * h / this.itemCount, 2, visible * h / this.itemCount);
        }
    }

    public final String getSelectedName() {
        return this.itemCount > 0 ? this.ids[this.selected] : "";
    }

    /**
     * A tap on a row selects it; a tap on the selected row chooses it.
     */
    public final boolean handlePointer(int x, int y) {
        if (super.handlePointer(x, y)) {
            return true;
        }

        int top = this.bodyTop();
        if (y >= top && y < top + this.bodyHeight()) {
            // For example, with rowHeight 20 and firstRow 2, a tap 45 px below the body top hits
            // row 4.
            int row = this.firstRow + (y - top) / this.rowHeight;
            if (row < this.itemCount) {
                if (row == this.selected) {
                    this.handleCommand(105);
                } else {
                    this.selected = row;
                    this.highlightLevel = 0;
                }
            }
        }

        // Every tap is consumed, even one outside the rows.
        return true;
    }
}
