package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field; data "text=maxLength=" with the text escaped. 105 opens the device's text editor
 * (its two commands carry the widget's soft-key labels), the right soft key confirms: it
 * dispatches the right action with the escaped text as data. The left soft key cancels.
 */
public final class InputWidget extends Widget implements CommandListener {
    private String value;
    private int maxLength;
    private TextBox editor;
    private Displayable canvas;

    public final void loadData() {
        String[] fields = StringUtil.split(this.text, CMSItem.ARG_SEP);
        this.value = StringUtil.unescape(fields[0], CMSItem.QUOTE_CHAR);
        this.maxLength = Integer.parseInt(fields[1]);
    }

    public final void setText(String text) {
        this.value = StringUtil.unescape(text, CMSItem.QUOTE_CHAR);
    }

    public final void drawScene(Graphics graphics) {
        int x = this.originX + 4;
        int y = this.bodyTop() + 4;
        int w = this.width - 8;
        graphics.setColor(Colors.palette[1][this.paletteIndex]);
        graphics.fillRect(x, y, w, this.lineHeight + 4);
        graphics.setColor(Colors.palette[17][this.paletteIndex]);
        graphics.drawRect(x, y, w - 1, this.lineHeight + 3);
        graphics.setClip(x + 1, y + 1, w - 2, this.lineHeight + 2);
        graphics.setFont(this.font);
        graphics.setColor(Colors.palette[5][this.paletteIndex]);
        // a text wider than the field shows its end
        int textWidth = this.font.stringWidth(this.value);
        int textX = textWidth > w - 6 ? x + w - 3 - textWidth : x + 3;
        graphics.drawString(this.value, textX, y + 2, 20);
        if (this.active && (this.animPos & 4) == 0) {
            graphics.drawLine(textX + textWidth, y + 2, textX + textWidth, y + this.lineHeight + 1);
        }
    }

    public final void handleCommand(int command) {
        if (command == 105) {
            this.canvas = this.display.getCurrent();
            this.editor = new TextBox(this.caption, this.value, Math.max(this.maxLength, this.value.length()), this.screenType == 13 ? TextField.PASSWORD : TextField.ANY);
            this.editor.addCommand(new Command(this.rightLabel, Command.OK, 1));
            this.editor.addCommand(new Command(this.leftLabel, Command.BACK, 1));
            this.editor.setCommandListener(this);
            this.display.setCurrent(this.editor);
        } else {
            super.handleCommand(command);
        }
    }

    /**
     * The editor's OK keeps the edited text; both commands return to the canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            this.value = this.editor.getString();
        }

        this.editor = null;
        this.display.setCurrent(this.canvas);
    }

    /**
     * The escaped text, dispatched as data by the soft keys.
     */
    public final String getSelectedName() {
        return StringUtil.escape(this.value, CMSItem.QUOTE_CHAR);
    }

    /**
     * A tap on the text field opens the editor.
     */
    public final boolean handlePointer(int x, int y) {
        if (!super.handlePointer(x, y) && y < this.bodyTop() + this.lineHeight + 8) {
            this.handleCommand(105);
        }

        return true;
    }

    public final Widget getEditor() {
        return this;
    }
}
