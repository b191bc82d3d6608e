package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A soft-key bar along the bottom of the screen. Of the kind-34 and kind-35 entries it takes in
 * (see Widget), the left soft key opens the left icon bar and the right one the right bar; a key
 * without such an entry dispatches its action.
 */
public final class SoftKeyWidget extends Widget {
    public final void loadData() {
        this.height = this.lineHeight + 2;
        this.width = this.screenWidth;
        this.originX = 0;
        this.originY = this.screenHeight - this.height;
    }

    public final void drawScene(Graphics graphics) {
    }

    public final void handleCommand(int command) {
        if (command == 110 && this.leftMenu != null) {
            this.listener.parseItems(false, this, this.leftMenu);
        } else if (command == 111 && this.rightMenu != null) {
            this.listener.parseItems(false, this, this.rightMenu);
        } else {
            super.handleCommand(command);
        }
    }
}
