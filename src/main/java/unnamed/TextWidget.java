package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A notice: title with icon, word-wrapped text ('\r' breaks a line) and the soft keys; 103 and
 * 104 scroll the text by a line. Kind 25 is the start screen: data "id=0=image=rrggbb..." gives
 * an image drawn in the middle of a screen filled with that colour; any key or tap runs the left
 * action.
 */
public final class TextWidget extends Widget {
    private String[] lines;
    private int visibleLines;
    private AnimatedSprite image;
    private int colour;

    public final void loadData() {
        if (this.screenType == 15 || this.screenType == 25) {
            this.originX = 0;
            this.originY = 0;
            this.width = this.screenWidth;
            this.height = this.screenHeight;
        }

        if (this.screenType == 25) {
            String[] fields = StringUtil.split(this.text, CMSItem.ARG_SEP);
            this.image = AnimatedSprite.get(fields[2]);
            this.colour = Integer.parseInt(fields[3], 16);
            this.lines = new String[0];
        } else {
            this.lines = ScreenRenderer.wrap(StringUtil.unescape(this.text, CMSItem.QUOTE_CHAR), this.font, this.width - 8);
        }

        this.visibleLines = (this.bodyHeight() - 4) / this.lineHeight;
        // selected is the first line shown
        this.itemCount = this.lines.length - this.visibleLines + 1;
        if (this.itemCount < 1) {
            this.itemCount = 1;
        }

        if (this.selected >= this.itemCount) {
            this.selected = this.itemCount - 1;
        }
    }

    public final void drawScene(Graphics graphics) {
        if (this.screenType == 25) {
            graphics.setColor(this.colour);
            graphics.fillRect(this.originX, this.bodyTop(), this.width, this.bodyHeight());
            if (this.image != null) {
                AnimatedSprite.draw(this.image, true, this.animPos, graphics, (this.width - this.image.getWidth()) / 2, (this.height - this.image.getHeight()) / 2, 20);
            }

            return;
        }

        graphics.setFont(this.font);
        graphics.setColor(Colors.palette[5][this.paletteIndex]);
        int y = this.bodyTop() + 2;

        for(int i = this.selected; i < this.lines.length && i < this.selected + this.visibleLines; ++i) {
            // speed holds the alignment field of the script: 2 centres the lines
            if (this.speed == 2) {
                graphics.drawString(this.lines[i], this.originX + this.width / 2, y, 17);
            } else {
                graphics.drawString(this.lines[i], this.originX + 4, y, 20);
            }

            y += this.lineHeight;
        }

        if (this.itemCount > 1) {
            int top = this.bodyTop();
            int h = this.bodyHeight();
            graphics.setColor(Colors.palette[17][this.paletteIndex]);
            graphics.fillRect(this.originX + this.width - 3, top + this.selected * h / this.lines.length, 2, this.visibleLines * h / this.lines.length);
        }
    }

    public final void handleCommand(int command) {
        super.handleCommand(this.screenType == 25 ? 105 : command);
    }

    /**
     * A tap on the start screen runs 105; on a notice, a tap in the upper or lower half of the
     * text scrolls up or down.
     */
    public final boolean handlePointer(int x, int y) {
        if (super.handlePointer(x, y)) {
            return true;
        }

        if (this.screenType == 25) {
            this.handleCommand(105);
        } else if (y < this.bodyTop() + this.bodyHeight() / 2) {
            this.handleCommand(103);
        } else {
            this.handleCommand(104);
        }

        return true;
    }
}
