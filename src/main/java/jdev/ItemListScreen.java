/*
 * Shows the wrapped text of one entry from context.entries, either browsing through all listable
 * entries or handling one preselected entry. An entry is listable when its state field [0] is 1 or
 * 2; pageSize counts these entries, and selectedSlot is the position among them. displayMode holds
 * context.selectedEntry: -1 means browsing with left and right, and any other value is the fixed
 * entry index, which select sets to state 1 and -7 sets to state 0 before the screen resets.
 * wrapItemText turns labels[entry + 10] plus a progress suffix into lines, and cursor is the first
 * line shown.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Inherited fields take screen-specific meanings here: scrollOffset is the wrap width in px,
 * contentHeight the visible line count, and lastClick the index of the entry being browsed.
 */
public final class ItemListScreen extends MenuPanel {

    public ItemListScreen(final GameCanvas canvas) {
        super(canvas);
        this.reader = canvas.reader;

        // contentHeight is a line count: the gap less 8 px divided by lineHeight, so 200 px with
        // 16 px lines gives 12.
        this.contentHeight = (short) ((measureGap(3, 3, 3, 4, true) - 8) / this.reader.lineHeight);
        final short left = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 3, 3)[0];
        // The wrap width is the box width less 10 px, and paint draws the text 5 px in from the
        // left edge.
        this.scrollOffset = (short) (DataReader.screenWidth - (left << 1) - 10);
        // count the entries that can be listed (state 1 or 2)
        for (int i = 0; i < this.context.entries.length; ++i) {
            if (this.context.entries[i][0] == 1 || this.context.entries[i][0] == 2) {
                ++this.pageSize;
            }
        }
        // Assigning selectedEntry to displayMode and testing it in the same step chooses between
        // browsing and a fixed entry.
        if ((this.displayMode = this.context.selectedEntry) == -1) {
            // no preselected entry: show the first listable one
            for (int j = 0; j < this.context.entries.length; ++j) {
                // If no entry is listable, wrapItemText is not called; paint shows texts[98]
                // whenever lines is null.
                if (this.context.entries[j][0] == 1 || this.context.entries[j][0] == 2) {
                    this.lastClick = (short) j;
                    this.wrapItemText(this.lastClick, this.scrollOffset);
                    break;
                }
            }
            return;
        }
        this.contentHeight = (short) ((measureGap(3, 3, 3, 4, true) - 8) / this.reader.lineHeight);
        // A fixed entry is wrapped to a width taken from the buttonStyle layout at point (9, 2)
        // rather than from the box. It is wrapped only once, because left and right do nothing in
        // this mode.
        final short buttonLeft = this.reader.layoutPoint(null, this.reader.buttonStyle, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 2)[0];
        this.scrollOffset = (short) (DataReader.screenWidth - (buttonLeft << 1) - 10);
        this.wrapItemText(this.displayMode, this.scrollOffset);
    }

    @Override
    final void paint(final Graphics g) {
        drawPanel(g, 3, 0);
        final short[] topLeft = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 3, 3);
        final short left = topLeft[0];
        final short top = topLeft[1];
        final short bottom = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 3, 4)[1];
        this.reader.drawBox(g, left, top, DataReader.screenWidth - (left << 1), bottom - top, 16772050, 17, 17, 0, 0, 2);
        // Lines start 4 px below the box top and step by lineHeight.
        int y = top + 4;
        if (this.lines != null) {
            for (int i = 0; i < this.contentHeight; ++i) {
                // cursor is the scroll position, the index of the first line drawn.
                final int line = i + this.cursor;
                if (line >= this.lines.length) {
                    break;
                }
                g.setColor(2102371);
                g.drawString(this.lines[line], left + 5, y, 0);
                y += this.reader.lineHeight;
            }
        }
        else {
            g.setColor(2102371);
            g.drawString(this.context.texts[98], DataReader.screenWidth / 2 - this.reader.font.stringWidth(this.context.texts[98]) / 2, y + (bottom - top) / 2 - this.reader.font.getHeight() / 2, 0);
        }
        // Up and down arrows show when lines are hidden above or below the window.
        if (this.cursor > 0) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, top - 7, 1, 6, null);
        }
        if (this.lines != null && this.cursor + this.contentHeight < this.lines.length) {
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, bottom, 1, 5, null);
        }
        // Browsing draws left and right arrows beside the box; a fixed entry draws two buttons
        // labelled texts[78] and texts[79] instead.
        if (this.displayMode == -1) {
            // The side arrows bob 1 to 3 px outward as animation advances.
            final int bob = this.context.animation[0] / 2 % 3 + 1;
            this.reader.drawSprite(g, this.reader.arrowImage, left - bob, DataReader.screenHeight / 2 - 7, 4, 0, null);
            this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth - left + bob, DataReader.screenHeight / 2 - 7, 4, 1, null);
            this.drawArrows(g, 3, 13, 3);
            this.drawSoftKeys(g, "", "\u8fd4\u56de");
        }
        else {
            // The buttons are centred 23 px in from each box edge and 5 px below it, with their
            // labels centred on them.
            this.reader.drawSprite(g, this.reader.buttonStyle, left + 28 - 5, bottom + 5, 7, -1, null);
            this.reader.drawSprite(g, this.reader.buttonStyle, DataReader.screenWidth - left - 28 + 5, bottom + 5, 7, -1, null);
            DataReader.drawText(this.context.texts[78], left + 28 - 5 - this.reader.font.stringWidth(this.context.texts[78]) / 2, bottom + 5 + 13 - this.reader.font.getHeight() / 2, g, 16769377, 8522752);
            DataReader.drawText(this.context.texts[79], DataReader.screenWidth - left + 5 - 28 - this.reader.font.stringWidth(this.context.texts[79]) / 2, bottom + 5 + 13 - this.reader.font.getHeight() / 2, g, 16769377, 8522752);
        }
        this.context.dirtyFlags = 0;
    }

    @Override
    final void onKey(final int key) {
        switch (key) {
            case -7: {
                // Back on a fixed entry writes state 0 to it. In both modes selectedEntry is
                // cleared, so the constructor browses on the next opening.
                if (this.displayMode != -1) {
                    this.context.entries[this.displayMode][0] = 0;
                }
                this.context.selectedEntry = -1;
                this.reset();
                return;
            }
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8: {
                if (this.lines != null) {
                    // The range passed is the number of top-line positions that keep the window
                    // full: 12 lines with 8 visible give 5, for tops 0 to 4.
                    this.cursor = (byte) DataReader.wrapIndex(this.cursor, this.lines.length - this.contentHeight + 1, key, 2);
                }
                this.reader.refresh();
                break;
            }
            case -4:
            case -3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6: {
                // Left and right act only while browsing, and the new entry is shown from its
                // first line.
                if (this.displayMode == -1) {
                    this.cursor = 0;
                    // selectedSlot steps within the pageSize listable entries, and the loop maps
                    // that position to an index in entries. With states 0, 1, 0, 2, position 1 is
                    // entry 3.
                    this.selectedSlot = (byte) DataReader.wrapIndex(this.selectedSlot, this.pageSize, key, 1);
                    // find the entry at the selected position among the listable ones
                    byte position = 0;
                    for (int i = 0; i < this.context.entries.length; ++i) {
                        if (this.context.entries[i][0] == 1 || this.context.entries[i][0] == 2) {
                            if (position == this.selectedSlot) {
                                this.lastClick = (short) i;
                                this.wrapItemText(this.lastClick, this.scrollOffset);
                                break;
                            }
                            ++position;
                        }
                    }
                }
                this.reader.refresh();
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // Select acts only on a fixed entry, marking it state 1 and leaving; while
                // browsing it only refreshes.
                if (this.displayMode != -1) {
                    this.context.entries[this.displayMode][0] = 1;
                    this.context.selectedEntry = -1;
                    this.reset();
                    return;
                }
                this.reader.refresh();
                break;
            }
            case Canvas.KEY_NUM1: {
                // Switching screens works only while browsing; 3 is the panel number this class
                // passes to drawPanel.
                if (this.displayMode == -1) {
                    this.switchScreen(-3, 3);
                }
                this.reader.refresh();
                break;
            }
            case Canvas.KEY_NUM3: {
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

    /**
     * Rebuilds lines for entry at the given pixel width, and leaves the unwrapped parts in
     * descriptions.
     */
    private void wrapItemText(final int entry, final int width) {
        final Vector vector = new Vector();
        // The text for entry is labels[entry + 10], split into parts at each newline.
        this.descriptions = DataReader.wrapLines(this.reader.labels[entry + 10], '\n');
        for (int i = 0; i < this.descriptions.length; ++i) {
            // the third line carries the entry's progress
            if (i == 2) {
                // The progress kind is entries[entry][1]. Kind 0 adds nothing, 1 shows [2] + 7 over
                // [3], 3 shows [2] formatted with both flags set, and any other kind shows [4]
                // over [3]. The suffix is written into this.descriptions, which is reassigned from
                // labels at the top of every call, so it does not pile up.
                if (this.context.entries[entry][1] != 0) {
                    if (this.context.entries[entry][1] == 1) {
                        this.descriptions[i] = this.descriptions[i] + "   " + this.context.formatNumber(this.context.entries[entry][2] + 7, false, false) + "/" + this.context.entries[entry][3];
                    }
                    else if (this.context.entries[entry][1] == 3) {
                        this.descriptions[i] = this.descriptions[i] + "   " + this.context.formatNumber(this.context.entries[entry][2], true, true) + "/" + this.context.entries[entry][3];
                    }
                    else {
                        this.descriptions[i] = this.descriptions[i] + "   " + this.context.entries[entry][4] + "/" + this.context.entries[entry][3];
                    }
                }
            }
            // Each part is wrapped to width, and its pieces are appended in order, which
            // flattens all parts into one list of lines.
            final String[] pieces = this.context.reader.wrapText(this.descriptions[i], width, false, 0, true);
            for (int j = 0; j < pieces.length; ++j) {
                vector.addElement(pieces[j]);
            }
        }
        // The Vector is copied into a String array sized to the total number of pieces.
        this.lines = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            this.lines[k] = (String) vector.elementAt(k);
        }
        vector.removeAllElements();
    }
}
