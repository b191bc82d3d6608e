/*
 * Implements one widget whose drawing and input depend on screenType: a ticker that scrolls queued
 * items across the screen (23), a fill bar that grows over a set duration (24), a scrolling list
 * with a bubble image that grows and shrinks (30), an icon bar centred along the top or slid in at
 * the left or right edge (31, 34, 35), and a pair of coloured labels (32). loadData parses
 * this.text for the current mode. drawScene paints one frame, moves the animation on, and calls
 * listener.dispatch to ask for more frames. sizeChanged takes the screen dimensions, and for modes
 * 30 and 32 it runs loadData again. handleCommand and handlePointer turn keys and taps into
 * selection changes or superclass commands. The ticker queues, list entries and bubble images are
 * static, so all instances share them; cinitclone builds them when the class loads, and after
 * clears it has to run again before modes 23 or 30 are used.
 */
package unnamed;

import java.util.Vector;

import ixteza.BrowserMidlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends Widget {
    private int totalFrames = 0;
    /**
     * Static frame counter for mode 30's bubble, read as imageFrame / 2 to choose an image;
     * handlePointer sets it back to 0 once it passes four times the image count, which replays the
     * animation.
     */
    private static int imageFrame;
    /**
     * Static tick count for mode 30: an active draw issues command 101 when it equals 24, and only
     * cinitclone and clears reset it.
     */
    private static int tickCount;
    /**
     * Four bubble frames: index 0 is the loaded image and indexes 1 to 3 are copies scaled down by
     * factors 75, 50 and 25.
     */
    private static Image[] bubbleImages;
    /**
     * The larger of twice lineHeight and the full bubble width, used both to place the bubble and
     * to hit-test taps on it.
     */
    private static int bubbleWidth;
    /**
     * Static rows of mode 30. Each row is an Object[] whose [0] is the name getSelectedName
     * returns, [2] is the content that gets measured, [3] is an int[] whose [1] is the row height,
     * [4] is null on rows that cannot be selected, and [5] is an optional sprite.
     */
    private static Vector entries;
    /**
     * Sum of every row height in entries. handlePointer compares it with height to decide whether
     * the scroll strip is active.
     */
    private int totalHeight;
    private int scrollOffset;
    private int viewHeight;
    /**
     * One-element array, so drawList can write the scroll state back; loadData zeroes it when
     * reset is set.
     */
    private int[] scrollState = new int[1];
    private int listX;
    private int listY;
    /**
     * Width the mode 24 bar gains per animPos step, multiplied by 1000 to keep integer precision.
     */
    private int stepWidth;
    private int frameDelay = 8;
    /**
     * Last animPos value of the mode 24 bar before it wraps back to 0.
     */
    private int cycleLength = 0;
    private String[] labels;
    private int[] labelWidths;
    private AnimatedSprite[] icons;
    /**
     * One row per icon-bar option: [0] is the name getSelectedName returns and [1] is the
     * unescaped label drawn beside the selected icon.
     */
    private String[][] options;
    /**
     * Starts at 16 and grows to the first icon's height on each draw, so every slot is as large as
     * icon 0.
     */
    private int itemSize = 16;
    private int itemGap = 4;
    /**
     * Five parallel ticker queues: a single index refers to the same item in every queue, so
     * loadData appends to all five together and advanceQueue removes from all five together.
     */
    private static Vector queuedKeys;
    private static Vector queuedPositions;
    private static Vector queuedPriorities;
    private static Vector queuedItems;
    private static Vector queuedIcons;
    /**
     * Ticker slots: the current item is dequeued, while the next item is only read from the queue
     * head and stays queued.
     */
    private Object[] currentItem;
    private Object[] nextItem;
    private AnimatedSprite currentIcon;
    private AnimatedSprite nextIcon;
    /**
     * Pixel widths of the two ticker slots, set by advanceQueue. When both are zero, drawScene
     * shows nothing and tries to start the queue.
     */
    private int currentWidth = 0;
    private int nextWidth = 0;
    private int[] currentPos = new int[] {0, 0};
    private int[] nextPos = new int[] {0, 0};
    private int[] currentSize = new int[] {0, 0};
    private int[] nextSize = new int[] {0, 0};
    /**
     * Ticker x positions, relative to originX.
     */
    private int currentX;
    private int nextX;
    /**
     * Priority of the items on screen. Zero moves the ticker left, and any other value moves it
     * right.
     */
    private int currentPriority = 0;

    /**
     * Parses this.text for the current mode into the fields and static collections that drawScene
     * and the input handlers read.
     */
    public final void loadData() {
        switch(this.screenType) {
        case 23:
            this.redraw = true;
            // Each item splits into args: [0] is the text, [1] and [2] are ranges, the optional
            // [3] is a priority and the optional [4] is a sprite name. Items with fewer than three
            // args are skipped.
            String[] items = StringUtil.split(this.text, CMSItem.ITEM_SEP);
            // Wider padding around each text when speed is above 1.
            String padding = this.speed > 1 ? "    " : " ";

            for(int i = 0; i < items.length; ++i) {
                String[] args;
                if ((args = StringUtil.split(items[i], CMSItem.ARG_SEP)).length >= 3) {
                    String key = StringUtil.unescape(args[0], CMSItem.QUOTE_CHAR);
                    key = padding + key + padding;
                    // An item is dropped only when its key matches the last key in the queue, so
                    // the same text can still be queued again after a different one.
                    if (queuedKeys.size() == 0 || ((String)queuedKeys.lastElement()).compareTo(key) != 0) {
                        int priority = 0;
                        if (args.length >= 4) {
                            // A non-numeric priority throws NumberFormatException, which this
                            // method does not catch.
                            priority = Integer.parseInt(args[3]);
                        }

                        queuedPriorities.addElement(new Integer(priority));
                        queuedKeys.addElement(key);
                        Object[] parsed = ScreenRenderer.parseItem(key);
                        // Only priority 1 items are reversed, and only when right-to-left layout
                        // is on.
                        if (priority == 1 && BrowserMidlet.rightToLeft) {
                            // reverse the item order
                            int count = parsed.length;
                            Object[] reversed = new Object[count];

                            // With count 3: j=1 writes reversed[2]=parsed[0], j=2 writes
                            // reversed[1]=parsed[1], and j=3 writes reversed[0]=parsed[2].
                            for(int j = 1; j <= count; ++j) {
                                reversed[count - j] = parsed[j - 1];
                            }

                            parsed = reversed;
                        }

                        queuedItems.addElement(parsed);
                        // Range 0 becomes the slot's position and range 1 its size when
                        // advanceQueue takes this item.
                        int[][] range;
                        (range = new int[2][2])[0] = ScreenRenderer.parseRange(args[1]);
                        range[1] = ScreenRenderer.parseRange(args[2]);
                        queuedPositions.addElement(range);
                        AnimatedSprite icon = null;
                        // Only a non-empty fifth arg loads a sprite; otherwise null is queued,
                        // which keeps the five queues the same length.
                        if (args.length >= 4 && args.length >= 5 && args[4].length() > 0) {
                            icon = AnimatedSprite.get(args[4]);
                        }

                        queuedIcons.addElement(icon);
                    }
                }
            }
            break;
        case 24:
            // Example: text "2000" with frameDelay 8 gives cycleLength 2000/(1000/8)=16, and width
            // 240 gives stepWidth 240000000/16000=15000. The bar is then animPos*15 pixels wide
            // and fills all 240 at animPos 16. A count of 0 throws ArithmeticException.
            this.totalFrames = Integer.parseInt(this.text);
            this.cycleLength = this.totalFrames / (1000 / this.frameDelay);
            this.stepWidth = this.width * 1000 * 1000 / (this.totalFrames * this.frameDelay);
            break;
        case 30:
            this.redraw = true;
            bubbleImages = new Image[4];
            if (this.lineHeight > 18) {
                bubbleImages[0] = StringUtil.loadImage("msg");
            } else {
                bubbleImages[0] = StringUtil.loadImage("smsg");
            }

            // Only the base image is scaled for the device; the smaller frames are derived from
            // it.
            bubbleImages[0] = AnimatedSprite.scaleForDevice(bubbleImages[0], 1, 2);
            // step is 100/4=25, so frames 1 to 3 get factors 75, 50 and 25.
            int step = 100 / bubbleImages.length;

            for(int i = 1; i < bubbleImages.length; ++i) {
                bubbleImages[i] = AnimatedSprite.scaleByFactor(bubbleImages[0], 100 - step * i);
            }

            if (2 * this.lineHeight > bubbleImages[0].getWidth()) {
                bubbleWidth = 2 * this.lineHeight;
            } else {
                bubbleWidth = bubbleImages[0].getWidth();
            }

            String[] lines = StringUtil.split(this.text, CMSItem.ITEM_SEP);
            // The text is emptied once it has been split, so these lines reach layoutEntries only
            // once, even when sizeChanged calls loadData again.
            this.text = "";
            // Without reset, the scroll state and position carry over into the new layout.
            if (this.reset) {
                this.scrollState[0] = 0;
                this.scrollPos[0] = 0;
            }

            // Rows are laid out 10 pixels narrower than the widget. The call returns the selection
            // to keep.
            this.selected = ScreenRenderer.layoutEntries(lines, entries, this.selected, this.width - 10, CMSItem.ARG_SEP, CMSItem.QUOTE_CHAR, this.font, this.lineHeight, this.reset);
            this.itemCount = entries.size();
            this.totalHeight = 0;

            for(int i = 0; i < this.itemCount; ++i) {
                this.totalHeight += ((int[])((Object[])entries.elementAt(i))[3])[1];
            }

            // listX holds a vertical offset (originY + 1) and listY a horizontal one (originX +
            // 1). drawList receives them as listY, listX, and viewHeight is measured from
            // listX.
            this.listX = this.originY + 1;
            this.listY = this.originX + 1;
            // Visible list height, taken from the vertical offset in listX and leaving one pixel
            // at the bottom.
            this.viewHeight = this.height - this.listX - 1;
            // Scroll target for the selected row. Every selection change below recomputes it the
            // same way.
            this.scrollOffset = ScreenRenderer.scrollOffsetFor(entries, this.selected);
            break;
        case 31:
        case 34:
        case 35:
            this.inset = 4;
            // Each option needs at least three args (name, label, sprite name), or indexing
            // optionArgs throws.
            String[] optionItems = StringUtil.split(this.text, CMSItem.ITEM_SEP);
            this.itemCount = optionItems.length;
            this.options = new String[this.itemCount][2];
            this.icons = new AnimatedSprite[this.itemCount];

            for(int i = 0; i < this.itemCount; ++i) {
                String[] optionArgs = StringUtil.split(optionItems[i], CMSItem.ARG_SEP);
                this.options[i][0] = optionArgs[0];
                this.options[i][1] = StringUtil.unescape(optionArgs[1], CMSItem.QUOTE_CHAR);
                this.icons[i] = AnimatedSprite.get(optionArgs[2]);
            }

            // Starts the slide-in: drawScene adds 2 each frame (-20, -18 and so on up to 4) and
            // caps it at 5 on the 13th frame.
            this.animPos = -20;
            break;
        case 32:
            this.redraw = true;
            this.labelWidths = new int[2];
            // Mode 32 needs at least two items; the panel is right-aligned by moving originX left
            // by both label widths plus 2.
            this.labels = StringUtil.split(this.text, CMSItem.ITEM_SEP);
            this.labelWidths[0] = this.font.stringWidth(this.labels[0]);
            this.labelWidths[1] = this.font.stringWidth(this.labels[1]);
            this.originX = this.width - this.labelWidths[0] - this.labelWidths[1] - 2;
        }

    }

    /**
     * Paints one frame for the current mode and moves its animation on. Calls to listener.dispatch
     * request more frames while something is still moving.
     */
    public final void drawScene(Graphics graphics) {
        switch(this.screenType) {
        case 23:
            // When either slot has width, the ticker is running; otherwise the else-if below tries
            // to dequeue and start it.
            if (this.currentWidth > 0 || this.nextWidth > 0) {
                if (this.currentPriority == 0) {
                    ScreenRenderer.drawItem(this.currentIcon, this.currentItem, this.currentPos, this.currentSize, this.paletteIndex, true, this.font, this.lineHeight, graphics, this.originX + this.currentX, this.originY, this.lineHeight, 0, this.layoutMode, this.currentPriority);
                    ScreenRenderer.drawItem(this.nextIcon, this.nextItem, this.nextPos, this.nextSize, this.paletteIndex, true, this.font, this.lineHeight, graphics, this.originX + this.nextX, this.originY, this.lineHeight, 0, this.layoutMode, this.currentPriority);
                    if (this.active) {
                        // Speed 1 moves 5 pixels a frame; other speeds move 4*speed, so speed 2
                        // moves 8.
                        if (this.speed == 1) {
                            this.currentX -= 5;
                            this.nextX -= 5;
                        } else {
                            this.currentX -= 4 * this.speed;
                            this.nextX -= 4 * this.speed;
                        }

                        // The current item has fully left past the left edge.
                        if (this.currentX + this.currentWidth < this.originX) {
                            if (this.nextWidth > 0) {
                                // The next item is still at the queue head, so advanceQueue
                                // dequeues it as the new current, which takes over nextX.
                                // advanceQueue has already set currentWidth to that item's width,
                                // so the new next item starts half a screen width past it.
                                this.advanceQueue();
                                this.currentX = this.nextX;
                                this.nextX = this.currentX + this.currentWidth + this.width / 2;
                            } else {
                                // With no next item, whatever is queued now (if anything) starts
                                // again at the right edge.
                                this.advanceQueue();
                                this.currentX = this.width;
                                this.nextX = this.currentX + this.currentWidth + this.width / 2;
                            }
                        }
                    }
                } else {
                    ScreenRenderer.drawItem(this.currentIcon, this.currentItem, this.currentPos, this.currentSize, this.paletteIndex, true, this.font, this.lineHeight, graphics, this.originX + this.currentX, this.originY, this.lineHeight, 0, this.layoutMode, this.currentPriority);
                    ScreenRenderer.drawItem(this.nextIcon, this.nextItem, this.nextPos, this.nextSize, this.paletteIndex, true, this.font, this.lineHeight, graphics, this.originX + this.nextX, this.originY, this.lineHeight, 0, this.layoutMode, this.currentPriority);
                    if (this.active) {
                        // Rightward items move 4*speed with no speed-1 special case, and they
                        // change once the current item passes originX+width.
                        this.currentX += 4 * this.speed;
                        this.nextX += 4 * this.speed;
                        if (this.currentX > this.originX + this.width) {
                            if (this.nextWidth > 0) {
                                this.advanceQueue();
                                this.currentX = this.nextX;
                                // Moving right, the next item waits half a screen width to the
                                // left of the current one.
                                this.nextX = this.currentX - this.nextWidth - this.width / 2;
                            } else {
                                this.advanceQueue();
                                this.currentX = this.originX - this.currentWidth;
                                this.nextX = this.currentX - this.nextWidth - this.width / 2;
                            }
                        }
                    }
                }

                // The false flag separates this per-frame ticker request from the true used by the
                // other modes.
                this.listener.dispatch(this, 0, false);
            } else if (this.advanceQueue()) {
                if (this.currentPriority == 0) {
                    this.currentX = this.width;
                    this.nextX = this.currentX + this.currentWidth + this.width / 2;
                } else {
                    this.currentX = this.originX - this.currentWidth;
                    this.nextX = this.currentX - this.width / 2 - this.nextWidth;
                }
            }
            break;
        case 24:
            // animPos wraps to 0 once it passes cycleLength, so the bar restarts.
            if (this.animPos > this.cycleLength) {
                this.animPos = 0;
            }

            // The caption is drawn twice under two clips: over the filled part in palette 11 on
            // 10, and over the rest in palette 8 on 9, so its colour changes where the fill ends.
            // Anchor 20 is Graphics.TOP|LEFT.
            graphics.setClip(this.originX, this.originY, this.animPos * this.stepWidth / 1000, this.lineHeight);
            graphics.setColor(Colors.palette[10][this.paletteIndex]);
            graphics.fillRect(this.originX, this.originY, this.animPos * this.stepWidth / 1000, this.lineHeight);
            graphics.setColor(Colors.palette[11][this.paletteIndex]);
            graphics.drawString(this.caption, this.originX + 1, this.originY, 20);
            graphics.setClip(this.originX + this.animPos * this.stepWidth / 1000, this.originY, this.width - this.animPos * this.stepWidth / 1000, this.lineHeight);
            graphics.setColor(Colors.palette[9][this.paletteIndex]);
            graphics.fillRect(this.originX + this.animPos * this.stepWidth / 1000, this.originY, this.width - this.animPos * this.stepWidth / 1000, this.lineHeight);
            graphics.setColor(Colors.palette[8][this.paletteIndex]);
            graphics.drawString(this.caption, this.originX + 1, this.originY, 20);
            this.listener.dispatch(this, 0, true);
            break;
        case 30:
            graphics.setColor(Colors.palette[32][this.paletteIndex]);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // drawList reports whether the list is still scrolling; the dispatch at the end of
            // this case relies on that result.
            boolean scrolling = ScreenRenderer.drawList(graphics, this.listY, this.listX, this.width - 2, this.viewHeight, this.trackImage, this.thumbImage, this.scrollOffset, this.scrollState, this.speed, this.scrollPos, this.font, this.lineHeight, this.paletteIndex, this.itemCount, this.selected, this.totalHeight, entries, Colors.palette[30][this.paletteIndex], Colors.palette[31][this.paletteIndex], this.animPos, this.highlight);
            graphics.setClip(this.originX, this.originY, this.width, this.height);
            // hitAreas is rebuilt every frame. Slot 1 holds the left option button and slot 2 the
            // right one, moved right by one button width when the left one exists.
            this.hitAreas = new int[3][];
            int optionOffset;
            if (this.leftOption != null) {
                this.hitAreas[1] = ScreenRenderer.drawOption(graphics, this.originX + 1 + 1, this.originY + this.lineHeight + 1, this.lineHeight + 1, this.lineHeight + 1, Colors.palette[16][this.paletteIndex], Colors.palette[4][this.paletteIndex], false, "L", this.focused);
                optionOffset = this.lineHeight + 2;
            } else {
                optionOffset = 0;
            }

            if (this.rightOption != null) {
                this.hitAreas[2] = ScreenRenderer.drawOption(graphics, this.originX + 1 + 1 + optionOffset, this.originY + this.lineHeight + 1, this.lineHeight + 1, this.lineHeight + 1, Colors.palette[16][this.paletteIndex], Colors.palette[4][this.paletteIndex], false, "R", this.focused);
            }

            if (this.active) {
                if (tickCount == 24) {
                    this.handleCommand(101);
                }

                ++tickCount;
                // Trace with 4 images: each image shows for two frames. Phases 0 to 3 pick indexes
                // 3,2,1,0 (smallest to full size), phases 4 to 7 pick 0,1,2,3, and from phase 8
                // (imageFrame 16) nothing is drawn.
                int frameCount = bubbleImages.length;
                int phase = imageFrame / 2;
                ++imageFrame;
                // fade the bubble out and back in once
                if (phase < frameCount << 1) {
                    int index;
                    if (phase < frameCount) {
                        index = frameCount - phase - 1;
                    } else {
                        index = phase - frameCount;
                    }

                    // Bottom-right corner. handlePointer tests the same rectangle to send command
                    // 111.
                    graphics.drawImage(bubbleImages[index], this.width - bubbleWidth - this.lineHeight / 2 - 2, this.height - bubbleWidth - this.lineHeight / 2 - 2, 20);
                }
            }

            if (scrolling) {
                this.listener.dispatch(this, this.speed, true);
            }
            break;
        case 31:
        case 34:
        case 35:
            this.animPos += 2;
            // Once animPos passes 5 it stays capped at 5. Until then, each frame resets
            // highlightLevel to 0.
            if (this.animPos > 5) {
                this.animPos = 5;
            } else {
                this.highlightLevel = 0;
            }

            this.itemSize = 16;
            if (this.icons[0] != null && this.icons[0].getHeight() > this.itemSize) {
                this.itemSize = this.icons[0].getHeight();
            }

            int y = 0;
            int x = 0;
            // Length of the bar along its axis with no trailing gap: 3 items give (16+4)*3-4 = 56.
            int span = (this.itemSize + this.itemGap) * this.itemCount - this.itemGap;
            // Mode 31 centres the bar horizontally and slides it down from originY. Mode 34 slides
            // in from the left edge and mode 35 from the right, both centred vertically.
            switch(this.screenType) {
            case 31:
                x = (this.width - span) / 2;
                y = this.originY + this.animPos;
                break;
            case 34:
                x = this.originX + this.animPos - 1;
                y = (this.height - span) / 2;
                break;
            case 35:
                x = this.originX + this.width - this.animPos - this.itemGap - this.itemSize + 3;
                y = (this.height - span) / 2;
            }

            if (this.screenType == 31) {
                ScreenRenderer.drawPanel(graphics, this.originX, y - 4, this.width, this.itemSize + 10, Colors.palette[0][this.paletteIndex], -1, false, false, true, false, this.focused);
            } else {
                ScreenRenderer.drawPanel(graphics, x - 4, this.originY + (this.height - span) / 2 - 3, this.itemSize + 10, span + 6, Colors.palette[0][this.paletteIndex], -1, true, true, this.screenType == 34, true, this.focused);
            }

            // The selected option's label appears when the widget is focused or highlightLevel is
            // above 2.
            if (this.active && (this.highlightLevel > 2 || this.focused)) {
                int labelWidth = this.font.stringWidth(this.options[this.selected][1]);
                int labelX = 0;
                int labelY = 0;
                switch(this.screenType) {
                case 31:
                    // Example: selected 0, itemSize 16, gap 4 and a label 40 wide give labelX =
                    // x-14. The filled box is then centred at x+8, about under the first icon,
                    // which is drawn from x+1.
                    labelX = x + (this.selected + 1) * (this.itemSize + this.itemGap) - (this.itemSize + labelWidth) / 2 - 2 - this.itemGap;
                    labelY = y + this.itemSize + 5;
                    break;
                case 34:
                    labelX = x + this.itemSize + 4;
                    labelY = y + this.selected * (this.itemSize + this.itemGap) + (this.itemSize - this.lineHeight) / 2;
                    break;
                case 35:
                    labelX = x - 7 - labelWidth;
                    labelY = y + this.selected * (this.itemSize + this.itemGap) + (this.itemSize - this.lineHeight) / 2;
                }

                // The label is kept inside the left edge of the screen and the right edge of the
                // widget.
                if (labelX < 0) {
                    labelX = 0;
                }

                if (labelX + labelWidth + 4 > this.originX + this.width) {
                    labelX = this.originX + this.width - labelWidth - 4;
                }

                // Fixed RGB fills. Every path into this block sets a colour: focus or
                // highlightLevel above 5 gives one colour, and levels 3, 4 and 5 each have their
                // own.
                if (this.disabled) {
                    graphics.setColor(11711154);
                } else if (this.highlightLevel > 5 || this.focused) {
                    graphics.setColor(16777215);
                } else if (this.highlightLevel == 3) {
                    graphics.setColor(9211020);
                } else if (this.highlightLevel == 4) {
                    graphics.setColor(11711154);
                } else if (this.highlightLevel == 5) {
                    graphics.setColor(14211288);
                }

                graphics.fillRect(labelX + 1, labelY, labelWidth + 2, this.lineHeight);
                graphics.setColor(0);
                graphics.drawString(this.options[this.selected][1], labelX + 2, labelY, 20);
                graphics.drawRect(labelX, labelY - 1, labelWidth + 3, this.lineHeight + 1);
            }

            int iconX = x + 1;
            int iconY = y + 1;

            for(int i = 0; i < this.itemCount; ++i) {
                // Only the selected icon gets a frame. When enabled, it is drawn one pixel up and
                // left with the highlighted flag set; when disabled, it uses the frame variant
                // that also takes the scroll images and animPos.
                if (i == this.selected) {
                    if (!this.disabled) {
                        AnimatedSprite.draw(this.icons[i], true, this.highlightLevel, graphics, iconX - 1, iconY - 1, 20);
                        ScreenRenderer.drawFrame(graphics, iconX - 3, iconY - 3, this.itemSize + 4, this.itemSize + 4, Colors.palette[2][this.paletteIndex], Colors.palette[3][this.paletteIndex], -1);
                    } else {
                        AnimatedSprite.draw(this.icons[i], false, this.highlightLevel, graphics, iconX, iconY, 20);
                        ScreenRenderer.drawFrame(graphics, iconX - 2, iconY - 2, this.itemSize + 4, this.itemSize + 4, Colors.palette[2][this.paletteIndex], Colors.palette[3][this.paletteIndex], false, Colors.palette[0][this.paletteIndex], this.trackImage, this.thumbImage, this.animPos);
                    }
                } else {
                    AnimatedSprite.draw(this.icons[i], false, this.highlightLevel, graphics, iconX, iconY, 20);
                }

                switch(this.screenType) {
                case 31:
                    iconX += this.itemSize + this.itemGap;
                    break;
                case 34:
                case 35:
                    iconY += this.itemSize + this.itemGap;
                    break;
                default:
                    break;
                }
            }

            // Frames are requested only while the slide-in is still running.
            if (this.animPos < 5) {
                this.listener.dispatch(this, this.speed, true);
            }
            break;
        case 32:
            graphics.setColor(Colors.palette[33][this.paletteIndex]);
            graphics.fillRect(this.originX, this.originY, this.labelWidths[0], this.lineHeight);
            graphics.setColor(Colors.palette[34][this.paletteIndex]);
            graphics.fillRect(this.originX + this.labelWidths[0], this.originY, this.labelWidths[1], this.lineHeight);
            graphics.setColor(Colors.palette[35][this.paletteIndex]);
            graphics.drawString(this.labels[0], this.originX, this.originY, 20);
            graphics.setColor(Colors.palette[36][this.paletteIndex]);
            graphics.drawString(this.labels[1], this.originX + this.labelWidths[0], this.originY, 20);
        }

    }

    /**
     * Adopts the screen size for the current mode.
     */
    protected final void sizeChanged(boolean resized) {
        switch(this.screenType) {
        case 23:
            this.width = this.screenWidth;
            break;
        case 30:
            this.height = this.screenHeight;
            this.width = this.screenWidth;
            // Clearing reset makes the loadData call below keep the current scroll position.
            this.reset = false;
            this.totalHeight = 0;

            // Each row is measured again for the new font metrics. A selectable row grows to its
            // sprite's height and then gains two thirds of lineHeight: lineHeight 18 adds 36/3 =
            // 12.
            for(int i = 0; i < entries.size(); ++i) {
                Object[] entry;
                (entry = (Object[])entries.elementAt(i))[3] = ScreenRenderer.measureEntry(entry[2], this.font, this.lineHeight);
                if (entry[4] != null) {
                    AnimatedSprite icon;
                    if ((icon = (AnimatedSprite)entry[5]) != null && icon.getHeight() > ((int[])entry[3])[1]) {
                        ((int[])entry[3])[1] = icon.getHeight();
                    }

                    ((int[])entry[3])[1] = ((int[])entry[3])[1] + (this.lineHeight << 1) / 3;
                }

                this.totalHeight += ((int[])entry[3])[1];
            }

            this.loadData();
            break;
        case 31:
        case 34:
        case 35:
            this.height = this.screenHeight;
            this.width = this.screenWidth;
            break;
        case 32:
            // loadData runs again because originX depends on the new width.
            this.width = this.screenWidth;
            this.loadData();
        }

    }

    /**
     * Maps commands to list navigation, notifications or superclass commands. Commands are ignored
     * while the widget is inactive.
     */
    public final void handleCommand(int command) {
        if (this.active) {
            switch(this.screenType) {
            case 30:
                switch(command) {
                // 101 and 105/111 all end in super 105; only pending (1 or 0) records which one it
                // was.
                case 101:
                    this.pending = 1;
                    super.handleCommand(105);
                    break;
                case 102:
                    this.lastInput = System.currentTimeMillis();
                    String name = this.getSelectedName();
                    // Names starting with "-" are dispatched with code 320, and all other names
                    // with -20.
                    this.listener.dispatch(this.owner, name.startsWith("-") ? 320 : -20, name, null, this);
                    break;
                case 103:
                    this.lastInput = System.currentTimeMillis();

                    // Moves up past rows whose [4] is null. The check for 0 comes before the loop
                    // test, so elementAt(-1) is never read, and row 0 is kept even if it cannot be
                    // selected.
                    do {
                        --this.selected;
                        if (this.selected <= 0) {
                            this.selected = 0;
                            break;
                        }
                    } while(((Object[])entries.elementAt(this.selected))[4] == null);

                    this.scrollOffset = ScreenRenderer.scrollOffsetFor(entries, this.selected);
                    break;
                case 104:
                    this.lastInput = System.currentTimeMillis();
                    int previous = this.selected;

                    // Moves down past rows that cannot be selected. Going past the end restores
                    // the previous selection.
                    do {
                        ++this.selected;
                        if (this.selected >= this.itemCount) {
                            this.selected = previous;
                            break;
                        }
                    } while(((Object[])entries.elementAt(this.selected))[4] == null);

                    this.scrollOffset = ScreenRenderer.scrollOffsetFor(entries, this.selected);
                    break;
                case 105:
                case 111:
                    this.pending = 0;
                    super.handleCommand(105);
                    break;
                case 110:
                    super.handleCommand(115);
                    break;
                case 114:
                    this.listener.dispatch(this.owner, -210, null, null, this);
                    break;
                default:
                    this.pending = 0;
                    super.handleCommand(command);
                }
                break;
            case 31:
                // On the horizontal bar, 101/102 become super 103/104 followed by a -200 notice,
                // and 103/104 become 114.
                switch(command) {
                case 101:
                    super.handleCommand(103);
                    this.listener.dispatch(this.owner, -200, null, null, this);
                    break;
                case 102:
                    super.handleCommand(104);
                    this.listener.dispatch(this.owner, -200, null, null, this);
                    break;
                case 103:
                case 104:
                    super.handleCommand(114);
                    break;
                default:
                    super.handleCommand(command);
                }
                break;
            case 34:
            case 35:
                // On the side bars, 103/104 pass through with a -200 notice, and 101/102 become
                // 114.
                switch(command) {
                case 101:
                case 102:
                    super.handleCommand(114);
                    break;
                case 103:
                case 104:
                    super.handleCommand(command);
                    this.listener.dispatch(this.owner, -200, null, null, this);
                    break;
                default:
                    super.handleCommand(command);
                }
            }
        }

    }

    /**
     * Returns the name of the selected row or option, or an empty string for other modes or an
     * empty list.
     */
    public final String getSelectedName() {
        String name = "";
        switch(this.screenType) {
        case 30:
            if (this.itemCount > 0) {
                // An out-of-range selection is clamped to the last entry, and this clamped value
                // is written back to selected.
                if (this.selected >= entries.size()) {
                    this.selected = entries.size() - 1;
                }

                name = (String)((Object[])entries.elementAt(this.selected))[0];
            }
            break;
        case 31:
        case 34:
        case 35:
            name = this.options[this.selected][0];
        }

        return name;
    }

    /**
     * Maps a tap to a selection or command. The result is always true, so the tap always counts as
     * handled.
     */
    public final boolean handlePointer(int x, int y) {
        switch(this.screenType) {
        case 30:
            if (imageFrame > bubbleImages.length << 2) {
                imageFrame = 0;
            }

            this.lastInput = System.currentTimeMillis();
            // The superclass handles the tap first; if it takes it, nothing below runs.
            if (super.handlePointer(x, y)) {
                return true;
            }

            // A tap in the right-hand strip of an overflowing list picks a row in proportion to
            // its height: y 100 with 20 rows and height 200 gives row 10. The selection then moves
            // up to the nearest selectable row.
            if (x > this.width - this.lineHeight - 3 && this.totalHeight > this.height) {
                this.selected = y * this.itemCount / this.height;

                do {
                    if (this.selected <= 0) {
                        this.selected = 0;
                        break;
                    }

                    if (((Object[])entries.elementAt(this.selected))[4] != null) {
                        break;
                    }

                    --this.selected;
                } while(((Object[])entries.elementAt(this.selected))[4] == null);

                this.scrollOffset = ScreenRenderer.scrollOffsetFor(entries, this.selected);
                return true;
            }

            // The top line sends 115 in its right quarter and 101 elsewhere.
            if (y < this.lineHeight + 1) {
                if (x > this.width * 3 / 4) {
                    this.handleCommand(115);
                } else {
                    this.handleCommand(101);
                }
            } else {
                // The bottom band (outside the outer eighths) or the bubble rectangle sends 111.
                // The break leaves the switch and still returns true.
                if (y > this.height - this.lineHeight - 5 && x > this.width / 8 && x < this.width - this.width / 8 || y > this.height - bubbleWidth - this.lineHeight / 2 - 2 && x > this.width - bubbleWidth - this.lineHeight / 2 - 2) {
                    this.handleCommand(111);
                    break;
                }

                // Row tops are cumulative heights minus scrollPos[0]. The bounds are strict, so at
                // most one row matches, and a tap exactly on a border matches none.
                int offset = 0;

                for(int i = 0; i < this.itemCount; ++i) {
                    int top = offset - this.scrollPos[0];
                    int rowHeight = ((int[])((Object[])entries.elementAt(i))[3])[1];
                    offset += rowHeight;
                    if (y > top && y < top + rowHeight) {
                        int row = i;

                        do {
                            if (row <= 0) {
                                row = 0;
                                break;
                            }

                            if (((Object[])entries.elementAt(row))[4] != null) {
                                break;
                            }

                            --row;
                        } while(((Object[])entries.elementAt(row))[4] == null);

                        this.scrollOffset = ScreenRenderer.scrollOffsetFor(entries, row);
                        this.pointerX = x;
                        this.pointerY = y;
                        this.pressed = true;
                        // A tap on the row that is already selected activates it through 102; a
                        // tap on any other row only selects it.
                        if (this.selected == row) {
                            this.handleCommand(102);
                        } else {
                            this.selected = row;
                        }
                    }
                }
            }
            break;
        case 31:
            if (y < this.itemSize + this.itemGap + this.lineHeight) {
                // The x offset is measured from the left of the centred bar. For example, width
                // 240 and span 56 give a margin of 92, so x 100 becomes offset 8, which is icon 0.
                this.selectAt(x - (this.width - ((this.itemSize + this.itemGap) * this.itemCount - this.itemGap)) / 2);
            } else {
                super.handleCommand(114);
            }
            break;
        case 34:
            // Taps outside the band next to the bar send 114. In the band, y is measured from the
            // top of the vertically centred bar.
            if (x < this.itemSize + this.itemGap + this.lineHeight) {
                this.selectAt(y - (this.height - ((this.itemSize + this.itemGap) * this.itemCount - this.itemGap)) / 2);
            } else {
                super.handleCommand(114);
            }
            break;
        case 35:
            if (x > this.width - this.itemSize - this.itemGap - this.lineHeight) {
                this.selectAt(y - (this.height - ((this.itemSize + this.itemGap) * this.itemCount - this.itemGap)) / 2);
            } else {
                super.handleCommand(114);
            }
        }

        return true;
    }

    /**
     * Turns an offset along the bar into an icon index. Offsets that fall before or past the bar
     * send 114.
     */
    private void selectAt(int offset) {
        // The upper bound includes the trailing gap: with 3 items, offsets 56 to 59 give 56/20 =
        // 2, the last icon.
        if (offset < (this.itemSize + this.itemGap) * this.itemCount) {
            int index;
            // Integer division truncates toward zero. With itemSize 16 and itemGap 4, offsets from
            // -19 to -1 still give index 0, and only -20 or less is negative and only sends 114.
            if ((index = offset / (this.itemSize + this.itemGap)) < 0) {
                super.handleCommand(114);
                return;
            }

            // Picking a new icon selects it, restarts its highlight and sends -200; picking the
            // current icon sends 105.
            if (this.selected != index) {
                this.selected = index;
                this.highlightLevel = 0;
                this.listener.dispatch(this.owner, -200, null, null, this);
            } else {
                super.handleCommand(105);
            }
        } else {
            super.handleCommand(114);
        }

    }

    /**
     * Dequeues the queue head into the current slot and peeks the following item into the next
     * slot. Returns true only when something was dequeued.
     */
    private boolean advanceQueue() {
        boolean advanced = false;
        boolean first = false;
        // Nothing is on screen, so the head's priority is accepted even if it changes direction.
        if (this.currentItem == null || this.currentWidth == 0) {
            first = true;
        }

        // Both slots are cleared first. If the head's priority differs, or anything below throws,
        // the slots stay empty and currentItem is null, so the next call treats the head as first.
        this.currentItem = null;
        this.nextItem = null;

        try {
            if (queuedKeys.size() > 0) {
                queuedPriorities.firstElement();
                int priority = peekPriority();
                if (first || this.currentPriority == priority) {
                    this.currentPriority = priority;
                    this.currentItem = (Object[])queuedItems.firstElement();
                    this.currentPos = ((int[][])queuedPositions.firstElement())[0];
                    this.currentSize = ((int[][])queuedPositions.firstElement())[1];
                    this.currentIcon = (AnimatedSprite)queuedIcons.firstElement();
                    queuedKeys.removeElementAt(0);
                    queuedPositions.removeElementAt(0);
                    queuedPriorities.removeElementAt(0);
                    queuedItems.removeElementAt(0);
                    queuedIcons.removeElementAt(0);
                    advanced = true;
                    // The next item is only peeked and stays at the head, so the next call
                    // dequeues it as current. drawScene relies on this when it moves currentX to
                    // nextX.
                    if (queuedKeys.size() > 0) {
                        queuedPriorities.firstElement();
                        int nextPriority = peekPriority();
                        if (this.currentPriority == nextPriority) {
                            this.nextItem = (Object[])queuedItems.firstElement();
                            this.nextPos = ((int[][])queuedPositions.firstElement())[0];
                            this.nextSize = ((int[][])queuedPositions.firstElement())[1];
                            this.nextIcon = (AnimatedSprite)queuedIcons.firstElement();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Widths are measured from the slots as they end up, including empty ones. drawScene reads
        // these widths right after each call.
        this.currentWidth = ScreenRenderer.measureEntry(this.currentItem, this.font, this.lineHeight)[0];
        this.nextWidth = ScreenRenderer.measureEntry(this.nextItem, this.font, this.lineHeight)[0];
        return advanced;
    }

    /**
     * Unboxes the head priority; callers check the queue size first.
     */
    private static int peekPriority() {
        return ((Integer)queuedPriorities.firstElement()).intValue();
    }

    /**
     * Builds empty shared state: a 60-entry list growing by 10, and five ticker queues of 7
     * growing by 2.
     */
    public static void cinitclone() {
        imageFrame = 0;
        tickCount = 0;
        bubbleImages = null;
        bubbleWidth = 0;
        entries = new Vector(60, 10);
        queuedKeys = new Vector(7, 2);
        queuedPositions = new Vector(7, 2);
        queuedPriorities = new Vector(7, 2);
        queuedItems = new Vector(7, 2);
        queuedIcons = new Vector(7, 2);
    }

    /**
     * Drops all shared state. Modes 23 and 30 need cinitclone to run again before they are loaded
     * or drawn.
     */
    public static void clears() {
        imageFrame = 0;
        tickCount = 0;
        bubbleImages = null;
        bubbleWidth = 0;
        entries = null;
        queuedKeys = null;
        queuedPositions = null;
        queuedPriorities = null;
        queuedItems = null;
        queuedIcons = null;
    }

    static {
        Static.regClass(3);
        // Runs when the class loads, so the static collections exist before any instance uses
        // them.
        cinitclone();
    }
}
