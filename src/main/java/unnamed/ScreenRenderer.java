package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static layout and drawing helpers of the widgets.
 *
 * A list entry built by layoutEntries is an Object[6]: [0] the name, [1] the colour of its first
 * line (Integer, or null), [2] the lines (String[]), [3] the size {w, h}, [4] non-null when the
 * entry can be selected and [5] its icon. A ticker item from parseItem is an Object[] of words.
 */
public final class ScreenRenderer {

    /**
     * Splits ticker text into its words; each word is drawn followed by one space, so leading and
     * trailing spaces are kept as empty words.
     */
    public static Object[] parseItem(String text) {
        String[] words = StringUtil.split(text, ' ');
        Object[] item = new Object[words.length];

        for(int i = 0; i < words.length; ++i) {
            item[i] = words[i];
        }

        return item;
    }

    /**
     * Reads "rrggbb" or "rrggbb,rrggbb" as two colours; an empty or missing one is -1 (the theme's
     * colour).
     */
    public static int[] parseRange(String text) {
        String[] parts = StringUtil.split(text, ',');
        int[] range = new int[] {-1, -1};

        for(int i = 0; i < 2 && i < parts.length; ++i) {
            if (parts[i].length() > 0) {
                range[i] = Integer.parseInt(parts[i], 16);
            }
        }

        if (parts.length < 2) {
            range[1] = range[0];
        }

        return range;
    }

    /**
     * Word-wraps text into lines no wider than width; '\r' and '\n' start a new line.
     */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector(8, 4);
        int start = 0;

        for(int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\r' || text.charAt(i) == '\n') {
                String paragraph = text.substring(start, i);

                do {
                    int end = paragraph.length();
                    while(end > 1 && font.stringWidth(paragraph.substring(0, end)) > width) {
                        int space = paragraph.lastIndexOf(' ', end - 1);
                        end = space > 0 ? space : end - 1;
                    }

                    lines.addElement(paragraph.substring(0, end));
                    paragraph = paragraph.substring(end).trim();
                } while(paragraph.length() > 0);

                start = i + 1;
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Adds the rows "name=colour=icon=title=text..." to entries (after clearing them when reset)
     * and returns the selection moved onto a selectable entry. Rows with fewer than three fields
     * are skipped; a row with an empty name cannot be selected.
     */
    public static int layoutEntries(String[] lines, Vector entries, int selected, int width, char argSep, char quote, Font font, int lineHeight, boolean reset) {
        if (reset) {
            entries.removeAllElements();
        }

        for(int i = 0; i < lines.length; ++i) {
            String[] fields = StringUtil.split(lines[i], argSep);
            if (fields.length < 3) {
                continue;
            }

            Object[] entry = new Object[6];
            entry[0] = fields[0];
            if (fields[1].length() > 0) {
                entry[1] = new Integer(Integer.parseInt(fields[1], 16));
            }

            AnimatedSprite icon = AnimatedSprite.get(fields[2]);
            entry[5] = icon;
            int textWidth = width - (icon != null ? icon.getWidth() + 4 : 0);
            Vector rows = new Vector(4, 2);

            for(int j = 3; j < 5 && j < fields.length; ++j) {
                String[] wrapped = wrap(StringUtil.unescape(fields[j], quote), font, textWidth);
                for(int k = 0; k < wrapped.length; ++k) {
                    rows.addElement(wrapped[k]);
                }
            }

            String[] content = new String[rows.size()];
            rows.copyInto(content);
            entry[2] = content;
            int[] size = measureEntry(content, font, lineHeight);
            if (fields[0].length() > 0) {
                entry[4] = fields[0];
                if (icon != null && icon.getHeight() > size[1]) {
                    size[1] = icon.getHeight();
                }

                size[1] += (lineHeight << 1) / 3;
            }

            entry[3] = size;
            entries.addElement(entry);
        }

        if (selected >= entries.size()) {
            selected = 0;
        }

        for(int i = selected; i < entries.size(); ++i) {
            if (((Object[])entries.elementAt(i))[4] != null) {
                return i;
            }
        }

        return selected;
    }

    /**
     * Pixel offset of entry index from the top of the list.
     */
    public static int scrollOffsetFor(Vector entries, int index) {
        int offset = 0;

        for(int i = 0; i < index && i < entries.size(); ++i) {
            offset += ((int[])((Object[])entries.elementAt(i))[3])[1];
        }

        return offset;
    }

    /**
     * {width, height} of a block of lines (String[]) or of a ticker item (words on one line); a
     * null item has width 0.
     */
    public static int[] measureEntry(Object item, Font font, int lineHeight) {
        int[] size = new int[] {0, lineHeight};
        if (item instanceof String[]) {
            String[] lines = (String[])item;
            size[1] = lines.length * lineHeight;

            for(int i = 0; i < lines.length; ++i) {
                if (font.stringWidth(lines[i]) > size[0]) {
                    size[0] = font.stringWidth(lines[i]);
                }
            }
        } else if (item != null) {
            Object[] words = (Object[])item;

            for(int i = 0; i < words.length; ++i) {
                size[0] += font.stringWidth((String)words[i]) + font.charWidth(' ');
            }
        }

        return size;
    }

    /**
     * Draws a ticker item at x, y: the icon, then the words in colours[0] (or the theme's text
     * colour) on background[0] when that is set.
     */
    public static void drawItem(AnimatedSprite icon, Object[] item, int[] colours, int[] background, int palette, boolean withIcon, Font font, int lineHeight, Graphics graphics, int x, int y, int height, int spacing, int layoutMode, int priority) {
        if (item == null) {
            return;
        }

        int width = measureEntry(item, font, lineHeight)[0];
        if (background[0] >= 0) {
            graphics.setColor(background[0]);
            graphics.fillRect(x, y, width, height);
        }

        if (withIcon && icon != null) {
            AnimatedSprite.draw(icon, false, 0, graphics, x, y + (height - icon.getHeight()) / 2, 20);
            x += icon.getWidth() + 2;
        }

        graphics.setFont(font);
        graphics.setColor(colours[0] >= 0 ? colours[0] : Colors.palette[5][palette]);

        for(int i = 0; i < item.length; ++i) {
            String word = (String)item[i];
            graphics.drawString(word, x, y + spacing, 20);
            x += font.stringWidth(word) + font.charWidth(' ');
        }
    }

    /**
     * Draws the list of entries into x, y, w, h, scrolled by scrollPos[0], with a scroll bar when
     * it is longer than h. scrollState[0] is the scroll position being moved to: it changes only
     * when the selected entry would leave the view, and scrollPos[0] steps towards it. Returns
     * true while it is still moving.
     */
    public static boolean drawList(Graphics graphics, int x, int y, int w, int h, Object track, Object thumb, int scrollOffset, int[] scrollState, int speed, int[] scrollPos, Font font, int lineHeight, int palette, int count, int selected, int totalHeight, Vector entries, int textColour, int selectedColour, int animPos, Object highlight) {
        int selectedHeight = 0;
        if (selected < entries.size()) {
            selectedHeight = ((int[])((Object[])entries.elementAt(selected))[3])[1];
        }

        int target = scrollState[0];
        if (scrollOffset < target) {
            target = scrollOffset;
        } else if (scrollOffset + selectedHeight > target + h) {
            target = scrollOffset + selectedHeight - h;
        }

        scrollState[0] = target;
        int step = lineHeight * (speed > 0 ? speed : 1);
        if (scrollPos[0] < target) {
            scrollPos[0] = Math.min(target, scrollPos[0] + step);
        } else if (scrollPos[0] > target) {
            scrollPos[0] = Math.max(target, scrollPos[0] - step);
        }

        boolean bar = totalHeight > h;
        int rowWidth = bar ? w - 4 : w;
        graphics.setClip(x, y, w, h);
        graphics.setFont(font);
        int top = y - scrollPos[0];

        for(int i = 0; i < count && i < entries.size(); ++i) {
            Object[] entry = (Object[])entries.elementAt(i);
            int rowHeight = ((int[])entry[3])[1];
            if (top + rowHeight > y && top < y + h) {
                if (i == selected && entry[4] != null) {
                    graphics.setColor(selectedColour);
                    graphics.fillRect(x, top, rowWidth, rowHeight);
                }

                int textX = x + 2;
                AnimatedSprite icon = (AnimatedSprite)entry[5];
                if (icon != null) {
                    AnimatedSprite.draw(icon, i == selected, animPos, graphics, textX, top + (rowHeight - icon.getHeight()) / 2, 20);
                    textX += icon.getWidth() + 4;
                }

                String[] lines = (String[])entry[2];
                int textY = top + (rowHeight - lines.length * lineHeight) / 2;

                for(int j = 0; j < lines.length; ++j) {
                    graphics.setColor(j == 0 && entry[1] != null ? ((Integer)entry[1]).intValue() : textColour);
                    graphics.drawString(lines[j], textX, textY + j * lineHeight, 20);
                }
            }

            top += rowHeight;
        }

        if (bar) {
            graphics.setColor(Colors.palette[17][palette]);
            graphics.drawRect(x + w - 3, y, 2, h - 1);
            graphics.fillRect(x + w - 3, y + scrollPos[0] * h / totalHeight, 3, h * h / totalHeight);
        }

        return scrollPos[0] != target;
    }

    /**
     * Draws a small labelled button and returns its rectangle {x, y, w, h}.
     */
    public static int[] drawOption(Graphics graphics, int x, int y, int w, int h, int background, int foreground, boolean pressed, String label, boolean focused) {
        graphics.setColor(background);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(foreground);
        if (pressed || focused) {
            graphics.drawRect(x, y, w - 1, h - 1);
        }

        graphics.drawString(label, x + w / 2, y + 1, 17);
        return new int[] {x, y, w, h};
    }

    /**
     * Fills a panel with colour and outlines it in border (unless -1).
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h, int colour, int border, boolean top, boolean bottom, boolean left, boolean right, boolean focused) {
        graphics.setColor(colour);
        graphics.fillRect(x, y, w, h);
        if (border != -1) {
            graphics.setColor(border);
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Two nested rectangles, outer in c1 and inner in c2.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h, int c1, int c2, int unused) {
        graphics.setColor(c1);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(c2);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * The cursor around an item that cannot be chosen: the two colours swap with animPos.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h, int c1, int c2, boolean filled, int c3, Object track, Object thumb, int animPos) {
        if ((animPos & 1) == 0) {
            drawFrame(graphics, x, y, w, h, c1, c3, 0);
        } else {
            drawFrame(graphics, x, y, w, h, c3, c1, 0);
        }
    }
}
