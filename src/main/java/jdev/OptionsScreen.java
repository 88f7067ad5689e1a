/*
 * Shows a five-entry menu as a column of buttons with a bobbing cursor, and applies the chosen
 * entry through reader.canSelect. The constructor fixes the row height and the visible row count
 * in grid[2] and grid[1], and paint scrolls the window so the cursor row stays in view. Entry 2
 * draws texts[1] or texts[2] depending on reader.showAlt; the other entries take their labels from
 * the newline-separated parts of labels[1].
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A fixed menu of five entries (lastClick), shown a few rows at a time. grid[2] is the row
 * height in px, and grid[1] is the number of visible rows.
 */
public final class OptionsScreen extends MenuPanel {
    public OptionsScreen(final GameCanvas canvas) {
        super(canvas);
        this.reader = canvas.reader;

        // Rows share the gap evenly but are never shorter than 26 px, and at most 5 are shown. A
        // 100 px height gives 20, raised to 26, so 3 rows fit; a 200 px height gives 40 px rows
        // and all 5.
        final int height = measureGap(4, 3, 4, 4, true) - 8;
        this.lastClick = 5;
        this.grid[2] = (byte) (height / this.lastClick);
        if (this.grid[2] < 26) {
            this.grid[2] = 26;
        }
        this.grid[1] = (byte) (height / this.grid[2]);
        if (this.grid[1] > this.lastClick) {
            this.grid[1] = (byte) this.lastClick;
        }
    }

    @Override
    final void paint(final Graphics g) {
        drawPanel(g, 4, 0);
        final short top = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 4, 3)[1];
        final short bottom = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 4, 4)[1];
        final byte rows = this.grid[1];
        int cursorX = -1;
        int cursorY = -1;
        // Once the cursor passes the last visible row, the window ends on it: 3 rows with cursor 4
        // show entries 2 to 4.
        int first = this.cursor - rows + 1;
        if (first < 0) {
            first = 0;
        }
        int y = top + 4;
        final byte rowHeight = this.grid[2];
        for (int i = 0; i < rows; ++i) {
            final int entry = (i + first) % this.lastClick;
            this.reader.drawSprite(g, this.reader.buttonStyle, DataReader.screenWidth / 2, y, 6, -1, null);
            if (entry == 2) {
                if (this.reader.showAlt) {
                    DataReader.drawText(this.context.texts[1], DataReader.screenWidth / 2 - this.reader.font.stringWidth(this.context.texts[1]) / 2, y + 3, g, 16777041, 3684408);
                }
                else {
                    DataReader.drawText(this.context.texts[2], DataReader.screenWidth / 2 - this.reader.font.stringWidth(this.context.texts[2]) / 2, y + 3, g, 16777041, 3684408);
                }
            }
            else {
                final String s = DataReader.wrapLines(this.reader.labels[1], '\n')[entry];
                DataReader.drawText(s, DataReader.screenWidth / 2 - this.reader.font.stringWidth(s) / 2, y + 3, g, 16777041, 3684408);
            }
            // remember where to draw the selection cursor
            if (entry == this.cursor) {
                // The cursor mark sits 32 px right of centre and 12 px below the row top, and
                // paint then offsets it by 1 to 3 px diagonally as animation advances.
                cursorX = DataReader.screenWidth / 2 + 30 + 2;
                cursorY = y + 10 + 2;
            }
            y += rowHeight;
        }
        if (cursorX != -1 && cursorY != -1) {
            final int bob = this.context.animation[0] / 2 % 3 + 1;
            this.reader.drawSprite(g, this.reader.cursorImage, cursorX + bob, cursorY + bob, 5, 2, null);
        }
        if (first > 0) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, top, 1, 6, null);
        }
        if (first + rows < this.lastClick) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, bottom, 1, 5, null);
        }
        this.drawArrows(g, 4, 13, 3);
        this.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
        this.context.dirtyFlags = 0;
    }

    @Override
    final void onKey(final int key) {
        switch (key) {
            case -7: {
                this.reset();
                return;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                this.reader.refresh();
                // The menu closes only when canSelect accepts the cursor's entry; otherwise it
                // stays open.
                if (this.reader.canSelect(this.cursor, 0)) {
                    this.reset();
                    return;
                }
                this.reader.refresh();
                break;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                // All eight direction keys go through wrapIndex with count 5, one for each entry.
                this.cursor = (byte) DataReader.wrapIndex(this.cursor, 5, key, 6);
                this.reader.refresh();
                break;
            }
            case Canvas.KEY_NUM1: {
                this.switchScreen(-3, 4);
                this.reader.refresh();
                break;
            }
            case Canvas.KEY_NUM3: {
                this.switchScreen(-4, 4);
                this.reader.refresh();
                break;
            }
        }
        this.selectedIndex = 6;
        this.context.dirtyFlags |= 0x1;
    }
}
