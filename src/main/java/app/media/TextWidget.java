package app.media;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text screens: notices and message windows (kinds 2, 5, 6, 11, 15 and the kind 16 fallback)
 * show the '~'-escaped text wrapped to the window, char 13 breaking lines; selected is the first
 * line shown, so up and down scroll. Kind 25 is the start screen, data
 * "id=0=image=colour=...": the image centred on the colour, any key or tap runs the first soft
 * key.
 */
public final class TextWidget extends BaseScreen {
	private String[] lines;
	private ImageCache image;
	private int background;

	public final void setupContent() {
		if (mode == 25) {
			String[] fields = StringUtil.split(text, fieldSeparator);
			this.background = Layouts.parseColor(fields[3])[0];
			this.image = ImageCache.loadImage(fields[2]);
			return;
		}

		Vector tokens = new Vector();
		Layouts.wrap(StringUtil.unescape(text, decoder), font, areaW, tokens);
		this.lines = new String[(tokens.size() + 1) / 2];
		for (int i = 0; i < lines.length; i++) {
			this.lines[i] = (String) tokens.elementAt(2 * i);
		}

		this.count = lines.length;
	}

	public final void drawContent(Graphics g) {
		g.setFont(font);
		if (mode == 25) {
			g.setClip(originX, originY, width, height);
			g.setColor(background);
			g.fillRect(originX, originY, width, height);
			if (image != null) {
				ImageCache.draw(image, true, animPos, g, originX + (width - image.getWidth()) / 2,
						originY + (height - image.getHeight()) / 2, 20);
			}
			return;
		}

		g.setColor(palette[12][theme]);
		int y = areaY;
		for (int i = selected; i < lines.length && y + fontHeight <= areaY + areaH; i++) {
			g.drawString(lines[i], areaX, y, 20);
			y += fontHeight;
		}
	}

	/** Lines that fit in the window at once. */
	private int visibleLines() {
		return areaH / fontHeight > 0 ? areaH / fontHeight : 1;
	}

	protected final void sizeChanged(boolean swapped) {
		super.sizeChanged(swapped);
		setupContent();
	}

	public final void handleCommand(int command) {
		if (mode == 25) {
			super.handleCommand(105);
			return;
		}

		switch (command) {
			case 103:
				if (selected > 0) {
					this.selected--;
				}
				this.changed = true;
				break;
			case 104:
				if (selected + visibleLines() < count) {
					this.selected++;
				}
				this.changed = true;
				break;
			default:
				super.handleCommand(command);
		}
	}

	public final boolean handlePointer(int x, int y) {
		if (mode == 25) {
			super.handleCommand(105);
			return true;
		}

		return super.handlePointer(x, y);
	}
}
