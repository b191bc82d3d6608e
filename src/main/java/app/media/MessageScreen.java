/*
 * Drives one of several screen behaviours chosen by the inherited mode: a scrolling ticker of
 * queued messages (23), a bar that fills across the width over a parsed duration (24), a
 * scrollable item list with a fading image (30), two side-by-side labels (32), and a row (31) or
 * left/right column (34/35) of icons with a tooltip. setupContent parses the inherited text into
 * per-mode state, and sizeChanged re-measures and sometimes reruns it. drawContent paints each
 * frame, advances animation and requests repaints while motion continues, while handleCommand and
 * handlePointer move the selection and dispatch to the listener. Ticker queues and list items live
 * in static Vectors shared by every instance; cinitclone must have run before they are used.
 */
package app.media;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends BaseScreen {
	/**
	 * Parsed from text in mode 24 and divided by 1000/frameRate, so it is treated as milliseconds.
	 */
	private int duration = 0;
	/**
	 * Fill width per frame scaled by 1000. Example: width 200, duration 2000, frameRate 8 gives
	 * stepWidth 12500 and frameLimit 16, and 16 * 12500 / 1000 = 200 fills the full width.
	 */
	private int stepWidth;
	private int frameRate = 8;
	private int frameLimit = 0;
	/**
	 * Icon cell size in modes 31/34/35; drawContent raises it to the first icon's height when that
	 * is taller than 16.
	 */
	private int rowHeight = 16;
	private int rowGap = 4;
	/**
	 * Offsets from originX of the pending (slideX) and next (slideY) ticker messages.
	 */
	private int slideX;
	private int slideY;
	/**
	 * Priority 0 scrolls messages leftwards, any other value rightwards; the queue only advances
	 * to a message of the same priority unless the ticker is empty.
	 */
	private int currentPriority = 0;
	/**
	 * Single-element scroll state handed to Layouts.drawList; zeroed together with offsets[0] when
	 * setupContent runs with reset set.
	 */
	private int[] scrollState = new int[1];
	private int listTop;
	private int listLeft;
	private int listHeight;
	private int totalHeight;
	/**
	 * Position of the selected list item, recomputed by Layouts.offsetOf whenever the selection
	 * changes.
	 */
	private int selectedOffset;
	private String[] labels;
	private int[] labelWidths;
	/**
	 * One row per icon: [0] is the label returned by getSelectedLabel, [1] the unescaped text
	 * shown in the tooltip.
	 */
	private String[][] entries;
	private ImageCache[] icons;
	/**
	 * Fade counter shared by all instances; each phase lasts two frames, and handlePointer
	 * restarts it once it passes 16.
	 */
	private static int animStep;
	/**
	 * Counts active frames in mode 30; at exactly 24 drawContent issues command 101 once, until
	 * the statics are reset.
	 */
	private static int hintCount;
	private static Image[] animFrames;
	private static int frameSize;
	/**
	 * Rows are Object[]: [0] label, [2] content measured by Layouts.measure, [3] int[] size whose
	 * [1] is the height, [4] null for rows that navigation skips, [5] optional icon.
	 */
	private static Vector menuItems;
	/**
	 * These five queues are parallel: index i in each belongs to the same ticker message, so
	 * additions and removals must always touch all five together.
	 */
	private static Vector textCache;
	private static Vector colorCache;
	private static Vector priorityCache;
	private static Vector objectCache;
	private static Vector iconCache;
	/**
	 * The message currently scrolling (pending) and the one following it at the same priority
	 * (next); null when none.
	 */
	private Object[] pendingObjects;
	private Object[] nextObjects;
	private ImageCache pendingIcon;
	private ImageCache nextIcon;
	/**
	 * Measured widths of the pending and next messages; both at or below zero means the ticker is
	 * empty.
	 */
	private int pendingWidth = 0;
	private int nextWidth = 0;
	/**
	 * Colour arrays passed to drawTicker, taken from fields 1 and 2 of each ticker row.
	 */
	private int[] pendingStart = new int[]{0, 0};
	private int[] nextStart = new int[]{0, 0};
	private int[] pendingEnd = new int[]{0, 0};
	private int[] nextEnd = new int[]{0, 0};

	static {
		// Creating the shared Vectors here means they exist before any instance calls setupContent
		// or drawContent.
		Static.regClass(3);
		cinitclone();
	}

	/**
	 * Builds per-mode state from text, rowSeparator and fieldSeparator; must run before
	 * drawContent for the same mode.
	 */
	public final void setupContent() {
		switch (mode) {
			case 23: {
				this.ready = true;
				// Each row needs at least three fields and is skipped otherwise; a row whose
				// padded text equals the last queued text is dropped, so only consecutive
				// duplicates are filtered.
				String[] lines = StringUtil.split(text, rowSeparator);
				// Faster tickers get four spaces of padding on each side, otherwise one, which
				// widens the gap between messages.
				String padding = speed > 1 ? "    " : " ";

				for (int i = 0; i < lines.length; i++) {
					String[] fields;
					if ((fields = StringUtil.split(lines[i], fieldSeparator)).length >= 3) {
						String rawText = StringUtil.unescape(fields[0], decoder);
						String paddedText = padding + rawText + padding;
						if (textCache.size() == 0 || ((String) textCache.lastElement()).compareTo(paddedText) != 0) {
							int priority = 0;
							if (fields.length >= 4) {
								// A non-numeric priority field throws NumberFormatException out of
								// setupContent.
								priority = Integer.parseInt(fields[3]);
							}

							// The priority, text, tokens, colours and icon are appended in one
							// pass so the five queues stay aligned.
							priorityCache.addElement(new Integer(priority));
							textCache.addElement(paddedText);
							Object[] objects = Layouts.tokenize(paddedText);
							// For priority 1 with PageLoader.reverseOrder set the token order is flipped, so
							// [a, b, c] becomes [c, b, a].
							if (priority == 1 && app.media.ixteza.PageLoader.reverseOrder) {
								Object[] reversed = new Object[objects.length];

								for (int j = 1; j <= reversed.length; j++) {
									reversed[reversed.length - j] = objects[j - 1];
								}

								objects = reversed;
							}

							objectCache.addElement(objects);
							int[][] colors;
							(colors = new int[2][2])[0] = Layouts.parseColor(fields[1]);
							colors[1] = Layouts.parseColor(fields[2]);
							colorCache.addElement(colors);
							ImageCache icon = null;
							// The icon comes from field 4 only when at least five fields exist and
							// it is non-empty; otherwise null is still queued to keep the queues
							// aligned.
							if (fields.length >= 4 && fields.length >= 5 && fields[4].length() > 0) {
								icon = ImageCache.loadImage(fields[4]);
							}

							iconCache.addElement(icon);
						}
					}
				}
				break;
			}
			case 24: {
				this.duration = Integer.parseInt(this.text);
				// A duration of 0 leaves frameLimit at 0 but makes the next line divide by zero,
				// throwing ArithmeticException.
				this.frameLimit = this.duration / (1000 / this.frameRate);
				this.stepWidth = this.width * 1000 * 1000 / (this.duration * this.frameRate);
				break;
			}
			case 30: {
				this.ready = true;
				// Frame 0 is the base image (larger variant when fontHeight exceeds 18); frames 1
				// to 3 are derived from it with arguments 75, 50 and 25, since opacityStep is 25.
				animFrames = new Image[4];
				if (this.fontHeight > 18) {
					animFrames[0] = StringUtil.loadImage("msg");
				} else {
					animFrames[0] = StringUtil.loadImage("smsg");
				}

				animFrames[0] = ImageCache.scaleImage(animFrames[0], 1, 2);
				int opacityStep = 100 / animFrames.length;

				for (int i = 1; i < animFrames.length; i++) {
					animFrames[i] = ImageCache.scaleTo(animFrames[0], 100 - opacityStep * i);
				}

				// frameSize is the larger of twice the font height and the image width;
				// drawContent and handlePointer both use it to place and hit-test the image at the
				// bottom right.
				if (2 * this.fontHeight > animFrames[0].getWidth()) {
					frameSize = 2 * this.fontHeight;
				} else {
					frameSize = animFrames[0].getWidth();
				}

				String[] lines = StringUtil.split(this.text, this.rowSeparator);
				// text is emptied after splitting, so a later setupContent call from sizeChanged
				// splits an empty string.
				this.text = "";
				if (this.reset) {
					this.scrollState[0] = 0;
					this.offsets[0] = 0;
				}

				// Items are built ten pixels narrower than the screen, and the selection returned
				// by buildItems replaces the current one.
				this.selected = Layouts.buildItems(lines, menuItems, this.selected, this.width - 10, this.fieldSeparator,
						this.decoder, this.font, this.fontHeight, this.reset);
				this.count = menuItems.size();
				this.totalHeight = 0;

				for (int i = 0; i < this.count; i++) {
					this.totalHeight += ((int[]) ((Object[]) menuItems.elementAt(i))[3])[1];
				}

				// The list sits one pixel inside the origin, and listHeight subtracts listTop plus
				// one more pixel from the full height.
				this.listTop = this.originY + 1;
				this.listLeft = this.originX + 1;
				this.listHeight = this.height - this.listTop - 1;
				this.selectedOffset = Layouts.offsetOf(menuItems, this.selected);
				break;
			}
			case 32: {
				this.ready = true;
				this.labelWidths = new int[2];
				this.labels = StringUtil.split(this.text, this.rowSeparator);
				this.labelWidths[0] = this.font.stringWidth(this.labels[0]);
				this.labelWidths[1] = this.font.stringWidth(this.labels[1]);
				// Right-aligns both labels with a 2-pixel margin; text with fewer than two rows
				// throws ArrayIndexOutOfBoundsException.
				this.originX = this.width - this.labelWidths[0] - this.labelWidths[1] - 2;
				break;
			}
			case 31:
			case 34:
			case 35: {
				this.spacing = 4;
				String[] lines = StringUtil.split(this.text, this.rowSeparator);
				this.count = lines.length;
				this.entries = new String[this.count][2];
				this.icons = new ImageCache[this.count];

				for (int i = 0; i < this.count; i++) {
					// Each row needs three fields: key, escaped tooltip text and icon name.
					String[] fields = StringUtil.split(lines[i], this.fieldSeparator);
					this.entries[i][0] = fields[0];
					this.entries[i][1] = StringUtil.unescape(fields[1], this.decoder);
					this.icons[i] = ImageCache.loadImage(fields[2]);
				}

				// Starts the slide-in: drawContent adds 2 per frame and caps at 5, so -20 reaches
				// the cap after 13 frames.
				this.animPos = -20;
			}
		}
	}

	public final void drawContent(Graphics g) {
		switch (mode) {
			case 23: {
				// With nothing on screen, the first queued message is loaded and placed
				// off-screen; nothing is drawn and no repaint is requested in that frame.
				if (this.pendingWidth <= 0 && this.nextWidth <= 0) {
					if (this.advanceQueue()) {
						if (this.currentPriority == 0) {
							// Priority 0 starts at the right edge, with the next message half a
							// screen width behind the pending one's end.
							this.slideX = this.width;
							this.slideY = this.slideX + this.pendingWidth + this.width / 2;
						} else {
							// Other priorities mirror this, starting fully left of originX with
							// the next message further left.
							this.slideX = this.originX - this.pendingWidth;
							this.slideY = this.slideX - this.width / 2 - this.nextWidth;
						}
					}
					break;
				} else if (this.currentPriority == 0) {
					Layouts.drawTicker(this.pendingIcon, this.pendingObjects, this.pendingStart, this.pendingEnd, this.theme, true,
							this.font, this.fontHeight, g, this.originX + this.slideX, this.originY, this.fontHeight, 0, this.bias,
							this.currentPriority);
					Layouts.drawTicker(this.nextIcon, this.nextObjects, this.nextStart, this.nextEnd, this.theme, true, this.font,
							this.fontHeight, g, this.originX + this.slideY, this.originY, this.fontHeight, 0, this.bias,
							this.currentPriority);
					if (this.active) {
						// Speed 1 moves 5 pixels per frame, otherwise 4 * speed, e.g. 8 pixels at
						// speed 2.
						if (this.speed == 1) {
							this.slideX -= 5;
							this.slideY -= 5;
						} else {
							this.slideX -= 4 * this.speed;
							this.slideY -= 4 * this.speed;
						}

						// Once the pending message has fully passed originX, the next one becomes
						// pending at its current position; nextWidth is checked before
						// advanceQueue replaces it. Without a next message, the new pending
						// restarts at the right edge.
						if (this.slideX + this.pendingWidth < this.originX) {
							if (this.nextWidth > 0) {
								this.advanceQueue();
								this.slideX = this.slideY;
								this.slideY = this.slideX + this.pendingWidth + this.width / 2;
							} else {
								this.advanceQueue();
								this.slideX = this.width;
								this.slideY = this.slideX + this.pendingWidth + this.width / 2;
							}
						}
					}
				} else {
					Layouts.drawTicker(this.pendingIcon, this.pendingObjects, this.pendingStart, this.pendingEnd, this.theme, true,
							this.font, this.fontHeight, g, this.originX + this.slideX, this.originY, this.fontHeight, 0, this.bias,
							this.currentPriority);
					Layouts.drawTicker(this.nextIcon, this.nextObjects, this.nextStart, this.nextEnd, this.theme, true, this.font,
							this.fontHeight, g, this.originX + this.slideY, this.originY, this.fontHeight, 0, this.bias,
							this.currentPriority);
					if (this.active) {
						this.slideX += 4 * this.speed;
						this.slideY += 4 * this.speed;
						// Mirror of the leftward case: a message is finished once slideX passes
						// the right edge.
						if (this.slideX > this.originX + this.width) {
							if (this.nextWidth > 0) {
								this.advanceQueue();
								this.slideX = this.slideY;
								this.slideY = this.slideX - this.nextWidth - this.width / 2;
							} else {
								this.advanceQueue();
								this.slideX = this.originX - this.pendingWidth;
								this.slideY = this.slideX - this.nextWidth - this.width / 2;
							}
						}
					}
				}

				this.listener.requestRepaint(this, 0, false);
				break;
			}
			case 24: {
				// animPos wraps to 0 once it exceeds frameLimit, so the bar refills from empty.
				if (this.animPos > this.frameLimit) {
					this.animPos = 0;
				}

				// The label is drawn twice under two clips split at the fill boundary, so its
				// colour changes where the filled part ends.
				g.setClip(this.originX, this.originY, this.animPos * this.stepWidth / 1000, this.fontHeight);
				g.setColor(palette[10][this.theme]);
				g.fillRect(this.originX, this.originY, this.animPos * this.stepWidth / 1000, this.fontHeight);
				g.setColor(palette[11][this.theme]);
				g.drawString(this.label, this.originX + 1, this.originY, 20);
				g.setClip(this.originX + this.animPos * this.stepWidth / 1000, this.originY,
						this.width - this.animPos * this.stepWidth / 1000, this.fontHeight);
				g.setColor(palette[9][this.theme]);
				g.fillRect(this.originX + this.animPos * this.stepWidth / 1000, this.originY,
						this.width - this.animPos * this.stepWidth / 1000, this.fontHeight);
				g.setColor(palette[8][this.theme]);
				g.drawString(this.label, this.originX + 1, this.originY, 20);
				this.listener.requestRepaint(this, 0, true);
				break;
			}
			case 30: {
				g.setColor(palette[32][this.theme]);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				// The return value decides below whether another repaint is requested at the
				// current speed.
				boolean isMoreAvailable = Layouts.drawList(g, this.listLeft, this.listTop, this.width - 2, this.listHeight,
						this.cursor, this.cursorStyle, this.selectedOffset, this.scrollState, this.speed, this.offsets, this.font,
						this.fontHeight, this.theme, this.count, this.selected, this.totalHeight, menuItems,
						palette[30][this.theme], palette[31][this.theme], this.animPos, this.listStyle);
				g.setClip(this.originX, this.originY, this.width, this.height);
				// Slot 1 holds the left button's region and slot 2 the right one's; the second
				// button shifts right by fontHeight + 2 only when the first is present.
				this.regions = new int[3][];
				int offsetX = 1;
				if (this.leftArrow != null) {
					this.regions[1] = Layouts.drawButton(g, this.originX + 1 + 1, this.originY + this.fontHeight + 1,
							this.fontHeight + 1, this.fontHeight + 1, palette[16][this.theme], palette[4][this.theme], false, "L",
							this.hovered);
					offsetX += this.fontHeight + 2;
				}

				if (this.rightArrow != null) {
					this.regions[2] = Layouts.drawButton(g, this.originX + 1 + offsetX, this.originY + this.fontHeight + 1,
							this.fontHeight + 1, this.fontHeight + 1, palette[16][this.theme], palette[4][this.theme], false, "R",
							this.hovered);
				}

				if (this.active) {
					if (hintCount == 24) {
						this.handleCommand(101);
					}

					++hintCount;
					// Eight phases: phases 0 to 3 draw frames 3, 2, 1, 0 and phases 4 to 7 draw
					// frames 0, 1, 2, 3. After phase 7 nothing is drawn until handlePointer resets
					// animStep.
					int totalFrames = animFrames.length * 2;
					int currentPhase = animStep / 2;
					++animStep;
					// fade the hint image out and back in
					if (currentPhase < totalFrames) {
						int fadePhase;
						if (currentPhase < animFrames.length) {
							fadePhase = animFrames.length - currentPhase - 1;
						} else {
							fadePhase = currentPhase - animFrames.length;
						}

						g.drawImage(animFrames[fadePhase], this.width - frameSize - this.fontHeight / 2 - 2,
								this.height - frameSize - this.fontHeight / 2 - 2, 20);
					}
				}

				if (isMoreAvailable) {
					this.listener.requestRepaint(this, this.speed, true);
				}
				break;
			}
			case 31:
			case 34:
			case 35: {
				this.animPos += 2;
				// While still sliding in, fade is reset to 0 each frame.
				if (this.animPos > 5) {
					this.animPos = 5;
				} else {
					this.fade = 0;
				}

				this.rowHeight = 16;
				if (this.icons[0] != null && this.icons[0].getHeight() > this.rowHeight) {
					this.rowHeight = this.icons[0].getHeight();
				}

				int barX = 0;
				int barY = 0;
				// Length of the bar along its axis, e.g. rowHeight 16, gap 4 and count 3 give 20 *
				// 3 - 4 = 56.
				int totalSize = (this.rowHeight + this.rowGap) * this.count - this.rowGap;
				switch (mode) {
					// Mode 31 is centred horizontally and slides down from originY; 34 slides in
					// from the left and 35 from the right, both centred vertically.
					case 31:
						barX = (this.width - totalSize) / 2;
						barY = this.originY + this.animPos;
						break;
					case 34:
						barX = this.originX + this.animPos - 1;
						barY = (this.height - totalSize) / 2;
						break;
					case 35:
						barX = this.originX + this.width - this.animPos - this.rowGap - this.rowHeight + 3;
						barY = (this.height - totalSize) / 2;
				}

				if (mode == 31) {
					Layouts.drawPanel(g, this.originX, barY - 4, this.width, this.rowHeight + 10, palette[0][this.theme], -1, false,
							false, true, false, this.hovered);
				} else {
					Layouts.drawPanel(g, barX - 4, this.originY + (this.height - totalSize) / 2 - 3, this.rowHeight + 10,
							totalSize + 6, palette[0][this.theme], -1, true, true, mode == 34, true, this.hovered);
				}

				// The tooltip shows the selected entry's text when active and either fade is above
				// 2 or the bar is hovered.
				if (this.active && (this.fade > 2 || this.hovered)) {
					int tooltipWidth = this.font.stringWidth(this.entries[this.selected][1]);
					int tooltipX = 0;
					int tooltipY = 0;
					switch (mode) {
						case 31:
							tooltipX = barX + (this.selected + 1) * (this.rowHeight + this.rowGap) - (this.rowHeight + tooltipWidth) / 2
									- 2 - this.rowGap;
							tooltipY = barY + this.rowHeight + 5;
							break;
						case 34:
							tooltipX = barX + this.rowHeight + 4;
							tooltipY = barY + this.selected * (this.rowHeight + this.rowGap) + (this.rowHeight - this.fontHeight) / 2;
							break;
						case 35:
							tooltipX = barX - 7 - tooltipWidth;
							tooltipY = barY + this.selected * (this.rowHeight + this.rowGap) + (this.rowHeight - this.fontHeight) / 2;
					}

					// Clamped to the left edge first and then to originX + width, so a tooltip
					// wider than the area ends up aligned to the right edge.
					if (tooltipX < 0) {
						tooltipX = 0;
					}

					if (tooltipX + tooltipWidth + 4 > this.originX + this.width) {
						tooltipX = this.originX + this.width - tooltipWidth - 4;
					}

					int fillColor;
					// The fill depends on highlighted, hovered and fade; fade values 3, 4 and 5
					// each pick their own fill.
					if (this.highlighted) {
						fillColor = 11711154;
					} else if (this.fade <= 5 && !this.hovered) {
						if (this.fade == 3) {
							fillColor = 9211020;
						} else if (this.fade == 4) {
							fillColor = 11711154;
						} else if (this.fade == 5) {
							fillColor = 14211288;
						} else {
							fillColor = 0;
						}
					} else {
						fillColor = 16777215;
					}

					g.setColor(fillColor);
					g.fillRect(tooltipX + 1, tooltipY, tooltipWidth + 2, this.fontHeight);
					g.setColor(0);
					g.drawString(this.entries[this.selected][1], tooltipX + 2, tooltipY, 20);
					g.drawRect(tooltipX, tooltipY - 1, tooltipWidth + 3, this.fontHeight + 1);
				}

				// Icons sit one pixel inside the bar; a selected icon that is not highlighted is
				// drawn one pixel up-left under a frame.
				++barY;
				++barX;

				for (int i = 0; i < this.count; i++) {
					if (i == this.selected) {
						if (!this.highlighted) {
							ImageCache.draw(this.icons[i], true, this.fade, g, barX - 1, barY - 1, 20);
							Layouts.drawFrame(g, barX - 3, barY - 3, this.rowHeight + 4, this.rowHeight + 4, palette[2][this.theme],
									palette[3][this.theme], -1);
						} else {
							ImageCache.draw(this.icons[i], false, this.fade, g, barX, barY, 20);
							Layouts.drawCursor(g, barX - 2, barY - 2, this.rowHeight + 4, this.rowHeight + 4, palette[2][this.theme],
									palette[3][this.theme], false, palette[0][this.theme], this.cursor, this.cursorStyle, this.animPos);
						}
					} else {
						ImageCache.draw(this.icons[i], false, this.fade, g, barX, barY, 20);
					}

					// Mode 31 steps along x and modes 34/35 along y by one cell plus the gap.
					switch (mode) {
						case 31:
							barX += this.rowHeight + this.rowGap;
							break;
						case 34:
						case 35:
							barY += this.rowHeight + this.rowGap;
					}
				}

				// Repaints continue only until the slide-in reaches its cap of 5.
				if (this.animPos < 5) {
					this.listener.requestRepaint(this, this.speed, true);
				}
				break;
			}
			case 32: {
				g.setColor(palette[33][this.theme]);
				g.fillRect(this.originX, this.originY, this.labelWidths[0], this.fontHeight);
				g.setColor(palette[34][this.theme]);
				g.fillRect(this.originX + this.labelWidths[0], this.originY, this.labelWidths[1], this.fontHeight);
				g.setColor(palette[35][this.theme]);
				g.drawString(this.labels[0], this.originX, this.originY, 20);
				g.setColor(palette[36][this.theme]);
				g.drawString(this.labels[1], this.originX + this.labelWidths[0], this.originY, 20);
			}
		}
	}

	protected final void sizeChanged(boolean changed) {
		Object[] item;
		int i;
		switch (mode) {
			case 23: {
				// Modes 23 and 32 only follow the screen width; mode 32 reruns setupContent to
				// right-align its labels again.
				this.width = this.screenWidth;
				break;
			}
			case 30: {
				this.height = this.screenHeight;
				this.width = this.screenWidth;
				// reset is cleared so the setupContent call below keeps the scroll state, which it
				// zeroes only when reset is true.
				this.reset = false;
				this.totalHeight = 0;

				// Each item is re-measured for the current font; rows with a non-null [4] grow to
				// their icon's height plus two thirds of the font height, e.g. 10 extra pixels for
				// fontHeight 15.
				for (i = 0; i < menuItems.size(); i++) {
					(item = (Object[]) menuItems.elementAt(i))[3] = Layouts.measure(item[2], this.font, this.fontHeight);
					if (item[4] != null) {
						ImageCache icon;
						if ((icon = (ImageCache) item[5]) != null && icon.getHeight() > ((int[]) item[3])[1]) {
							((int[]) item[3])[1] = icon.getHeight();
						}

						((int[]) item[3])[1] = ((int[]) item[3])[1] + (this.fontHeight << 1) / 3;
					}

					this.totalHeight += ((int[]) item[3])[1];
				}

				this.setupContent();
				break;
			}
			case 31:
			case 34:
			case 35: {
				this.height = this.screenHeight;
				this.width = this.screenWidth;
				break;
			}
			case 32: {
				this.width = this.screenWidth;
				this.setupContent();
			}
		}
	}

	public final void handleCommand(int command) {
		// Commands are ignored while the screen is not active.
		if (this.active) {
			switch (mode) {
				case 30: {
					switch (command) {
						case 101:
							// pendingCommand records which route reached base command 105: 1 from
							// 101, 0 from 105, 111 and unhandled commands.
							this.pendingCommand = 1;
							super.handleCommand(105);
							break;
						case 102:
							this.lastInputTime = System.currentTimeMillis();
							String itemAction = this.getSelectedLabel();
							// Labels starting with "-" are dispatched with code 320, all others
							// with -20.
							this.listener.dispatch(this.target, itemAction.startsWith("-") ? 320 : -20, itemAction, null, this);
							break;
						case 103:
							this.lastInputTime = System.currentTimeMillis();
							// move up to the previous selectable item
							do {
								this.selected--;
								if (this.selected <= 0) {
									this.selected = 0;
									break;
								}
							} while (((Object[]) menuItems.elementAt(this.selected))[4] == null);

							this.selectedOffset = Layouts.offsetOf(menuItems, this.selected);
							break;
						case 104: {
							this.lastInputTime = System.currentTimeMillis();
							int previous = this.selected;
							// move down to the next selectable item, stay put if there is none
							do {
								this.selected++;
								if (this.selected >= this.count) {
									this.selected = previous;
									break;
								}
							} while (((Object[]) menuItems.elementAt(this.selected))[4] == null);

							this.selectedOffset = Layouts.offsetOf(menuItems, this.selected);
							break;
						}
						case 105:
						case 111:
							this.pendingCommand = 0;
							super.handleCommand(105);
							break;
						case 110:
							super.handleCommand(115);
							break;
						case 114:
							this.listener.dispatch(this.target, -210, null, null, this);
							break;
						default:
							this.pendingCommand = 0;
							super.handleCommand(command);
					}
					break;
				}
				case 31: {
					// Mode 31 turns commands 101 and 102 into base 103 and 104 and routes 103/104
					// to 114; modes 34 and 35 do the reverse. Each selection change is followed by
					// dispatch -200.
					switch (command) {
						case 101:
							super.handleCommand(103);
							this.listener.dispatch(this.target, -200, null, null, this);
							break;
						case 102:
							super.handleCommand(104);
							this.listener.dispatch(this.target, -200, null, null, this);
							break;
						case 103:
						case 104:
							super.handleCommand(114);
							break;
						default:
							super.handleCommand(command);
					}
					break;
				}
				case 34:
				case 35: {
					switch (command) {
						case 101:
						case 102:
							super.handleCommand(114);
							break;
						case 103:
						case 104:
							super.handleCommand(command);
							this.listener.dispatch(this.target, -200, null, null, this);
							break;
						default:
							super.handleCommand(command);
					}
				}
			}
		}
	}

	/**
	 * Returns "" for other modes or an empty list; in mode 30 an out-of-range selection is first
	 * clamped to the last item.
	 */
	public final String getSelectedLabel() {
		String label = "";
		switch (mode) {
			case 30: {
				if (this.count > 0) {
					if (this.selected >= menuItems.size()) {
						this.selected = menuItems.size() - 1;
					}

					label = (String) ((Object[]) menuItems.elementAt(this.selected))[0];
				}
				break;
			}
			case 31:
			case 34:
			case 35: {
				label = this.entries[this.selected][0];
			}
		}

		return label;
	}

	public final boolean handlePointer(int x, int y) {
		switch (mode) {
			case 30: {
				// 16 equals eight fade phases of two frames, so a touch after the fade has
				// finished replays it.
				if (animStep > animFrames.length << 2) {
					animStep = 0;
				}

				this.lastInputTime = System.currentTimeMillis();
				// The base class gets the first chance at the pointer; mode 30 always reports the
				// event as handled.
				if (super.handlePointer(x, y)) {
					return true;
				} else {
					// The right strip acts as a scrollbar when content is taller than the screen:
					// y maps proportionally to an index, e.g. height 300, count 30 and y 150 give
					// 15, then the loop steps back to a row with non-null [4].
					if (x > this.width - this.fontHeight - 3 && this.totalHeight > this.height) {
						this.selected = y * this.count / this.height;
						// step back to the nearest selectable item
						while (true) {
							if (this.selected <= 0) {
								this.selected = 0;
								break;
							}

							if (((Object[]) menuItems.elementAt(this.selected))[4] != null) {
								break;
							}

							this.selected--;
						}

						this.selectedOffset = Layouts.offsetOf(menuItems, this.selected);
						return true;
					} else if (y < this.fontHeight + 1) {
						if (x > this.width * 3 / 4) {
							this.handleCommand(115);
						} else {
							this.handleCommand(101);
						}
					} else if (y > this.height - this.fontHeight - 5 && x > this.width / 8 && x < this.width - this.width / 8
							|| y > this.height - frameSize - this.fontHeight / 2 - 2
							&& x > this.width - frameSize - this.fontHeight / 2 - 2) {
						this.handleCommand(111);
					} else {
						int pos = 0;

						// itemTop is the cumulative height minus the scroll offset; the strict
						// comparisons leave boundary pixels unmatched. Tapping the
						// already-selected row activates it via 102, any other row only selects
						// it.
						for (int i = 0; i < this.count; i++) {
							int itemTop = pos - this.offsets[0];
							int itemHeight = ((int[]) ((Object[]) menuItems.elementAt(i))[3])[1];
							pos += itemHeight;
							if (y > itemTop && y < itemTop + itemHeight) {
								int newSelected = i;
								while (true) {
									if (newSelected <= 0) {
										newSelected = 0;
										break;
									}

									if (((Object[]) menuItems.elementAt(newSelected))[4] != null) {
										break;
									}

									newSelected--;
								}

								this.selectedOffset = Layouts.offsetOf(menuItems, newSelected);
								this.downX = x;
								this.downY = y;
								this.dragging = true;
								if (this.selected == newSelected) {
									this.handleCommand(102);
								} else {
									this.selected = newSelected;
								}
							}
						}
					}

					return true;
				}
			}
			case 31: {
				if (y < this.rowHeight + this.rowGap + this.fontHeight) {
					// The offset is measured from the start of the centred bar, e.g. width 240 and
					// bar length 56 put the start at 92, so x 120 gives offset 28.
					this.selectRow(x - (this.width - ((this.rowHeight + this.rowGap) * this.count - this.rowGap)) / 2);
				} else {
					super.handleCommand(114);
				}
				break;
			}
			case 34: {
				if (x < this.rowHeight + this.rowGap + this.fontHeight) {
					this.selectRow(y - (this.height - ((this.rowHeight + this.rowGap) * this.count - this.rowGap)) / 2);
				} else {
					super.handleCommand(114);
				}
				break;
			}
			case 35: {
				if (x > this.width - this.rowHeight - this.rowGap - this.fontHeight) {
					this.selectRow(y - (this.height - ((this.rowHeight + this.rowGap) * this.count - this.rowGap)) / 2);
				} else {
					super.handleCommand(114);
				}
			}
		}

		return true;
	}

	/**
	 * Converts an offset along the bar into a row index: offset 28 with 20-pixel cells selects row
	 * 1. Offsets past the last cell, or of -20 and below, go to 114. Offsets from -19 to -1
	 * truncate to row 0.
	 */
	private void selectRow(int offset) {
		if (offset < (this.rowHeight + this.rowGap) * this.count) {
			if ((offset = offset / (this.rowHeight + this.rowGap)) < 0) {
				super.handleCommand(114);
				return;
			}

			// Choosing a new row resets fade and dispatches -200; choosing the current row again
			// passes 105 to the base class.
			if (this.selected != offset) {
				this.selected = offset;
				this.fade = 0;
				this.listener.dispatch(this.target, -200, null, null, this);
			} else {
				super.handleCommand(105);
			}
		} else {
			super.handleCommand(114);
		}

	}

	// Takes the next queued message; one with another priority waits until the ticker is empty.
	private boolean advanceQueue() {
		// On a first load (no pending message or zero width) any priority is accepted; otherwise a
		// head of another priority leaves both slots null and returns false.
		boolean advanced = false;
		boolean isFirstLoad = false;
		if (this.pendingObjects == null || this.pendingWidth == 0) {
			isFirstLoad = true;
		}

		this.pendingObjects = null;
		this.nextObjects = null;

		try {
			if (textCache.size() > 0) {
				priorityCache.firstElement();
				int firstPriority = peekPriority();
				if (isFirstLoad || this.currentPriority == firstPriority) {
					this.currentPriority = firstPriority;
					// The head is removed from all five queues, while the next message is only
					// peeked so it becomes the head on the following call.
					this.pendingObjects = (Object[]) objectCache.firstElement();
					this.pendingStart = ((int[][]) colorCache.firstElement())[0];
					this.pendingEnd = ((int[][]) colorCache.firstElement())[1];
					this.pendingIcon = (ImageCache) iconCache.firstElement();
					textCache.removeElementAt(0);
					colorCache.removeElementAt(0);
					priorityCache.removeElementAt(0);
					objectCache.removeElementAt(0);
					iconCache.removeElementAt(0);
					advanced = true;
					if (textCache.size() > 0) {
						priorityCache.firstElement();
						int p = peekPriority();
						if (this.currentPriority == p) {
							this.nextObjects = (Object[]) objectCache.firstElement();
							this.nextStart = ((int[][]) colorCache.firstElement())[0];
							this.nextEnd = ((int[][]) colorCache.firstElement())[1];
							this.nextIcon = (ImageCache) iconCache.firstElement();
						}
					}
				}
			}
		} catch (Exception ignored) {

		}

		// Widths are measured after the try block, so they always match whatever ended up in the
		// two slots, including null.
		this.pendingWidth = Layouts.measure(this.pendingObjects, this.font, this.fontHeight)[0];
		this.nextWidth = Layouts.measure(this.nextObjects, this.font, this.fontHeight)[0];
		return advanced;
	}

	private static int peekPriority() {
		// Unboxes the head priority; callers check the queue size first because an empty Vector
		// throws on firstElement.
		return (Integer) priorityCache.firstElement();
	}

	/**
	 * Creates the shared list and ticker queues (initial capacity 60 growing by 10, and 7 growing
	 * by 2) and zeroes the shared animation counters.
	 */
	public static void cinitclone() {
		animStep = 0;
		hintCount = 0;
		animFrames = null;
		frameSize = 0;
		menuItems = new Vector<>(60, 10);
		textCache = new Vector<>(7, 2);
		colorCache = new Vector<>(7, 2);
		priorityCache = new Vector<>(7, 2);
		objectCache = new Vector<>(7, 2);
		iconCache = new Vector<>(7, 2);
	}

	/**
	 * After this, any mode that reads the shared Vectors throws NullPointerException until
	 * cinitclone runs again.
	 */
	public static void clears() {
		animStep = 0;
		hintCount = 0;
		animFrames = null;
		frameSize = 0;
		menuItems = null;
		textCache = null;
		colorCache = null;
		priorityCache = null;
		objectCache = null;
		iconCache = null;
	}
}
