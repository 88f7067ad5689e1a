package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lists the entries whose state ([0]) is 1 or 2 and shows the wrapped text of one of them.
 * displayMode is -1 while browsing. Otherwise it holds the index of a single entry, and the screen
 * shows two buttons instead of the side arrows.
 */
public final class ItemListScreen extends MenuPanel {

    public ItemListScreen(final GameCanvas canvas) {
        super(canvas);
        this.reader = canvas.reader;

        // Visible text rows are the usable height less 8 px of padding, divided by the font line
        // height.
        this.contentHeight = (short) ((measureGap(3, 3, 3, 4, true) - 8) / this.reader.lineHeight);
        final short[] b = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 3, 3);
        // Wrap width is the screen width minus both side margins and 10 px. For example, 240 px
        // wide with a 20 px margin gives 240 - 40 - 10 = 190.
        this.scrollOffset = (short) (DataReader.screenWidth - (b[0] << 1) - 10);
        // count the entries that can be listed (state 1 or 2)
        for (int i = 0; i < this.context.entries.length; ++i) {
            if (this.context.entries[i][0] == 1 || this.context.entries[i][0] == 2) {
                ++this.pageSize;
            }
        }
        final ItemListScreen itemListScreen = this;
        // displayMode copies selectedEntry, and -1 means the player is browsing the list.
        if ((this.displayMode = this.context.selectedEntry) == -1) {
            // no preselected entry: show the first listable one
            for (int j = 0; j < this.context.entries.length; ++j) {
                if (this.context.entries[j][0] == 1 || this.context.entries[j][0] == 2) {
                    itemListScreen.lastClick = (short) j;
                    itemListScreen.wrapItemText(itemListScreen.lastClick, itemListScreen.scrollOffset);
                    break;
                }
            }
            return;
        }
        // This mode measures the button-style layout, so its wrap width can differ from the one
        // used while browsing.
        this.contentHeight = (short) ((measureGap(3, 3, 3, 4, true) - 8) / this.reader.lineHeight);
        final short[] a = this.reader.layoutPoint(null, this.reader.buttonStyle, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 2);
        this.scrollOffset = (short) (DataReader.screenWidth - (a[0] << 1) - 10);
        this.wrapItemText(this.displayMode, this.scrollOffset);
    }

    @Override
    final void paint(final Graphics g) {
        drawPanel(g, 3, 0);
        Object o = null;
        final short[] b = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 3, 3);
        final short n = b[0];
        final short top = b[1];
        final short[] a = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 3, 4);
        this.reader.drawBox(g, n, top, DataReader.screenWidth - (n << 1), a[1] - top, 16772050, 17, 17, 0, 0, 2);
        final int n2 = 0;
        final int n3 = 0;
        final byte lineHeight = this.reader.lineHeight;
        final short contentHeight = this.contentHeight;
        int n4 = top + 4;
        if (this.lines != null) {
            for (int i = 0; i < contentHeight; ++i) {
                // cursor is the index of the first line shown.
                final int n5 = i + this.cursor;
                if (n5 >= this.lines.length) {
                    break;
                }
                g.setColor(2102371);
                g.drawString(this.lines[n5], n + 5, n4, 0);
                n4 += lineHeight;
            }
        }
        else {
            // When no text has been wrapped, a placeholder is drawn centred in the frame.
            g.setColor(2102371);
            g.drawString(this.context.texts[98], DataReader.screenWidth / 2 - this.reader.font.stringWidth(this.context.texts[98]) / 2, n4 + (a[1] - top) / 2 - this.reader.font.getHeight() / 2, 0);
        }
        if (this.cursor > 0) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, top - 7, 1, 6, null);
        }
        if (this.lines != null && this.cursor + contentHeight < this.lines.length) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, a[1], 1, 5, null);
        }
        if (this.displayMode == -1) {
            // The side arrows bob 1 to 3 px outward as animation advances.
            final int n6 = this.context.animation[0] / 2 % 3 + 1;
            this.reader.drawSprite(g, this.reader.arrowImage, n - n6, DataReader.screenHeight / 2 - 7, 4, 0, null);
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth - n + n6, DataReader.screenHeight / 2 - 7, 4, 1, null);
            this.drawArrows(g, 3, 13, 3);
            this.drawSoftKeys(g, "", "\u8fd4\u56de");
        }
        else {
            this.reader.drawSprite(g, this.reader.buttonStyle, n + 28 - 5, a[1] + 5, 7, -1, null);
            this.reader.drawSprite(g, this.reader.buttonStyle, DataReader.screenWidth - n - 28 + 5, a[1] + 5, 7, -1, null);
            DataReader.drawText(this.context.texts[78], n + 28 - 5 - this.reader.font.stringWidth(this.context.texts[78]) / 2, a[1] + 5 + 13 - this.reader.font.getHeight() / 2, g, 16769377, 8522752);
            DataReader.drawText(this.context.texts[79], DataReader.screenWidth - n + 5 - 28 - this.reader.font.stringWidth(this.context.texts[79]) / 2, a[1] + 5 + 13 - this.reader.font.getHeight() / 2, g, 16769377, 8522752);
        }
        // Clearing the flags marks this frame as drawn. onKey sets bit 0 again to ask for the next
        // paint.
        this.context.dirtyFlags = 0;
    }

    @Override
    final void onKey(final int n) {
        switch (n) {
            case -7: {
                if (this.displayMode != -1) {
                    // Backing out of a single entry sets its state to 0, which also drops it from
                    // the listable set.
                    this.context.entries[this.displayMode][0] = 0;
                }
                this.context.selectedEntry = -1;
                this.reset();
                return;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                if (this.lines != null) {
                    // cursor ranges over lines.length - contentHeight + 1 positions, so the last
                    // page ends on the last line.
                    this.cursor = (byte) DataReader.wrapIndex(this.cursor, this.lines.length - this.contentHeight + 1, n, 2);
                }
                this.reader.refresh();
                break;
            }
            case -4:
            case -3:
            case 52:
            case 54: {
                if (this.displayMode == -1) {
                    // A newly chosen entry's text starts at its first line.
                    this.cursor = 0;
                    this.selectedSlot = (byte) DataReader.wrapIndex(this.selectedSlot, this.pageSize, n, 1);
                    // find the entry at the selected position among the listable ones
                    byte b = 0;
                    // selectedSlot counts only listable entries, so it is mapped back to an index
                    // in entries. If no listable entry has that position, lastClick and lines keep
                    // their old values.
                    for (int i = 0; i < this.context.entries.length; ++i) {
                        if (this.context.entries[i][0] == 1 || this.context.entries[i][0] == 2) {
                            if (b == this.selectedSlot) {
                                this.lastClick = (short) i;
                                this.wrapItemText(this.lastClick, this.scrollOffset);
                                break;
                            }
                            ++b;
                        }
                    }
                }
                this.reader.refresh();
                break;
            }
            case -6:
            case -5:
            case 53: {
                if (this.displayMode != -1) {
                    // Selecting the shown entry sets its state to 1 and closes the screen.
                    this.context.entries[this.displayMode][0] = 1;
                    this.context.selectedEntry = -1;
                    this.reset();
                    return;
                }
                this.reader.refresh();
                break;
            }
            case 49: {
                if (this.displayMode == -1) {
                    this.switchScreen(-3, 3);
                }
                this.reader.refresh();
                break;
            }
            case 51: {
                if (this.displayMode == -1) {
                    this.switchScreen(-4, 3);
                }
                this.reader.refresh();
                break;
            }
        }
        this.selectedIndex = 5;
        this.context.dirtyFlags |= 0x1;
    }

    private void wrapItemText(final int n, final int n2) {
        final Vector vector = new Vector<Object>();
        // The text for entry n is labels[n + 10], split into parts at each newline.
        this.descriptions = DataReader.wrapLines(this.reader.labels[n + 10], '\n');
        for (int i = 0; i < this.descriptions.length; ++i) {
            // the third line carries the entry's progress
            if (i == 2) {
                // The progress kind is entries[n][1]. Kind 0 adds nothing, 1 shows [2] + 7 over
                // [3], 3 shows [2] formatted with both flags set, and any other kind shows [4]
                // over [3]. The suffix is written into this.descriptions, which is reassigned from
                // labels at the top of every call, so it does not pile up.
                if (this.context.entries[n][1] != 0) {
                    if (this.context.entries[n][1] == 1) {
                        final String[] descriptions = this.descriptions;
                        final int n3 = i;
                        descriptions[n3] = String.valueOf(descriptions[n3]) + "   " + this.context.formatNumber(this.context.entries[n][2] + 7, false, false) + "/" + this.context.entries[n][3];
                    }
                    else if (this.context.entries[n][1] == 3) {
                        final String[] descriptions2 = this.descriptions;
                        final int n4 = i;
                        descriptions2[n4] = String.valueOf(descriptions2[n4]) + "   " + this.context.formatNumber(this.context.entries[n][2], true, true) + "/" + this.context.entries[n][3];
                    }
                    else {
                        final String[] descriptions3 = this.descriptions;
                        final int n5 = i;
                        descriptions3[n5] = String.valueOf(descriptions3[n5]) + "   " + this.context.entries[n][4] + "/" + this.context.entries[n][3];
                    }
                }
            }
            // Each part is wrapped to width n2, and its pieces are appended in order, which
            // flattens all parts into one list of lines.
            final String[] wrapText = this.context.reader.wrapText(this.descriptions[i], n2, false, 0, true);
            for (int j = 0; j < wrapText.length; ++j) {
                vector.addElement(wrapText[j]);
            }
        }
        this.lines = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            this.lines[k] = (String) vector.elementAt(k);
        }
        vector.removeAllElements();
    }
}
