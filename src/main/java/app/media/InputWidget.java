package app.media;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input (kinds 12 and 13, 13 hiding the text): data "text=maxLength=", the text '~'-escaped.
 * Fire or a tap on the field opens the phone's text editor; its first command confirms, its
 * second goes back. Confirming (also the second soft key) dispatches the second soft key's code
 * with "escapedText="; the first soft key cancels.
 */
public final class InputWidget extends BaseScreen implements CommandListener {
	private String value;
	private int maxLength;
	private TextBox editor;
	private Displayable canvas;

	public final void setupContent() {
		String[] fields = StringUtil.split(text, fieldSeparator);
		this.value = StringUtil.unescape(fields[0], decoder);
		this.maxLength = Integer.parseInt(fields[1]);
	}

	/** Replaces the text with the '~'-escaped s. */
	public final void setText(String s) {
		this.value = StringUtil.unescape(s, decoder);
		this.changed = true;
	}

	public final void drawContent(Graphics g) {
		g.setFont(font);
		int y = areaY + (areaH - fontHeight - 4) / 2;
		g.setColor(palette[19][theme]);
		g.fillRect(areaX, y, areaW, fontHeight + 4);
		g.setColor(palette[20][theme]);
		g.drawRect(areaX, y, areaW - 1, fontHeight + 3);
		g.setColor(palette[21][theme]);
		String shown = value;
		if (mode == 13) {
			shown = "";
			for (int i = 0; i < value.length(); i++) {
				shown += '*';
			}
		}

		// a text wider than the field shows its end
		int x = areaX + 3;
		if (font.stringWidth(shown) > areaW - 6) {
			x = areaX + areaW - 3 - font.stringWidth(shown);
		}

		g.drawString(shown, x, y + 2, 20);
	}

	private void confirm() {
		listener.dispatch(target, key2Code, StringUtil.escape(value, decoder) + fieldSeparator, null, this);
	}

	private void edit() {
		this.canvas = display.getCurrent();
		this.editor = new TextBox(label, value, maxLength > value.length() ? maxLength : value.length(),
				mode == 13 ? TextField.PASSWORD : TextField.ANY);
		this.editor.addCommand(new Command(key2Label, Command.OK, 1));
		this.editor.addCommand(new Command(key1Label, Command.BACK, 2));
		this.editor.setCommandListener(this);
		display.setCurrent(editor);
	}

	public final void commandAction(Command c, Displayable d) {
		display.setCurrent(canvas);
		if (c.getCommandType() == Command.OK) {
			this.value = editor.getString();
			confirm();
		}
	}

	public final void handleCommand(int command) {
		switch (command) {
			case 105:
				edit();
				break;
			case 111:
			case 115:
				confirm();
				break;
			default:
				super.handleCommand(command);
		}
	}

	public final boolean handlePointer(int x, int y) {
		if (super.handlePointer(x, y)) {
			return true;
		}

		if (x >= areaX && x < areaX + areaW && y >= areaY && y < areaY + areaH) {
			edit();
			return true;
		}

		return false;
	}
}
