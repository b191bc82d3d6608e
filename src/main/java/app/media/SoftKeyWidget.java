package app.media;

import javax.microedition.lcdui.Graphics;

/**
 * Kinds 17 and 18: a soft-key bar along the bottom of the screen, full width: the title, one line
 * of '~'-escaped data and the two soft keys, which run as in every window.
 */
public final class SoftKeyWidget extends BaseScreen {
	public final void setupContent() {
		sizeChanged(false);
	}

	protected final void sizeChanged(boolean swapped) {
		this.width = screenWidth;
		this.height = titleHeight + fontHeight + 2 * spacing + keyHeight;
		this.originX = 0;
		this.originY = screenHeight - height;
		layoutArea();
	}

	public final void drawContent(Graphics g) {
		g.setFont(font);
		g.setColor(palette[12][theme]);
		g.drawString(StringUtil.unescape(text, decoder), areaX, areaY, 20);
	}
}
