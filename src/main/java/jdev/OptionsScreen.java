package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * A fixed menu of five entries (lastClick), shown a few rows at a time. grid[2] is the row
 * height in px, and grid[1] is the number of visible rows.
 */
public final class OptionsScreen extends MenuPanel {
    public OptionsScreen(final GameCanvas canvas) {
        super(canvas);
        this.reader = canvas.reader;

        final int n = measureGap(4, 3, 4, 4, true) - 8;
        this.lastClick = 5;
        // Rows get an equal share of the height, but at least 26 px, and the visible count is then
        // capped at 5. For example, 100 px gives 100 / 5 = 20, raised to 26, so 100 / 26 = 3 rows.
        this.grid[2] = (byte) (n / this.lastClick);
        if (this.grid[2] < 26) {
            this.grid[2] = 26;
        }
        this.grid[1] = (byte) (n / this.grid[2]);
        if (this.grid[1] > this.lastClick) {
            this.grid[1] = (byte) this.lastClick;
        }
    }

    @Override
    final void paint(final Graphics g) {
        drawPanel(g, 4, 0);
        Object o = null;
        final short[] b = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 4, 3);
        final short top = b[1];
        final short[] a = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 4, 4);
        final byte b2 = this.grid[1];
        final int n = 0;
        final int n2 = 0;
        final int n3 = 0;
        final int n4 = 0;
        int n5 = -1;
        int n6 = -1;
        byte b3 = b2;
        if (b2 > b2) {
            b3 = b2;
        }
        int n7;
        // The first visible entry is chosen so the cursor sits on the last shown row. For example,
        // cursor 4 with 3 rows shows entries 2 to 4.
        if ((n7 = this.cursor - b3 + 1) < 0) {
            n7 = 0;
        }
        int n8 = top + 4;
        final byte b4 = this.grid[2];
        for (int i = 0; i < b3; ++i) {
            final int n9 = (i + n7) % this.lastClick;
            this.reader.drawSprite(g, this.reader.buttonStyle, DataReader.screenWidth / 2, n8, 6, -1, null);
            // Entry 2 shows one of two texts depending on showAlt. The other entries come from the
            // newline-separated parts of labels[1], so labels[1] needs a part for each index up to
            // 4.
            if (n9 == 2) {
                if (this.reader.showAlt) {
                    DataReader.drawText(this.context.texts[1], DataReader.screenWidth / 2 - this.reader.font.stringWidth(this.context.texts[1]) / 2, n8 + 3, g, 16777041, 3684408);
                }
                else {
                    DataReader.drawText(this.context.texts[2], DataReader.screenWidth / 2 - this.reader.font.stringWidth(this.context.texts[2]) / 2, n8 + 3, g, 16777041, 3684408);
                }
            }
            else {
                final String[] wrapLines = DataReader.wrapLines(this.reader.labels[1], '\n');
                final String s = wrapLines[n9];
                DataReader.drawText(s, DataReader.screenWidth / 2 - this.reader.font.stringWidth(s) / 2, n8 + 3, g, 16777041, 3684408);
            }
            // remember where to draw the selection cursor
            if (n9 == this.cursor) {
                n5 = DataReader.screenWidth / 2 + 30 + 2;
                n6 = n8 + 10 + 2;
            }
            n8 += b4;
        }
        if (n5 != -1 && n6 != -1) {
            final int n12 = this.context.animation[0] / 2 % 3 + 1;
            this.reader.drawSprite(g, this.reader.cursorImage, n5 + n12, n6 + n12, 5, 2, null);
        }
        if (n7 > 0) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, top, 1, 6, null);
        }
        if (n7 + b3 < this.lastClick) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, a[1], 1, 5, null);
        }
        this.drawArrows(g, 4, 13, 3);
        this.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
        this.context.dirtyFlags = 0;
    }

    @Override
    final void onKey(final int n) {
        switch (n) {
            case -7: {
                this.reset();
                return;
            }
            case -6:
            case -5:
            case 53: {
                this.reader.refresh();
                // The screen closes only when canSelect accepts the entry under the cursor;
                // otherwise it stays open.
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
            case 50:
            case 52:
            case 54:
            case 56: {
                // All eight direction keys cycle the cursor through the five entries.
                this.cursor = (byte) DataReader.wrapIndex(this.cursor, 5, n, 6);
                this.reader.refresh();
                break;
            }
            case 49: {
                this.switchScreen(-3, 4);
                this.reader.refresh();
                break;
            }
            case 51: {
                this.switchScreen(-4, 4);
                this.reader.refresh();
                break;
            }
        }
        this.selectedIndex = 6;
        this.context.dirtyFlags |= 0x1;
    }
}
