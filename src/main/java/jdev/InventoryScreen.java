/*
 * Draws and drives the equipment and bag screen. paint renders either the grid page holding the
 * cursor or, when detailView is 1, the detail panel; onKey moves focus, opens details and carries
 * out the chosen action. The constructor sizes the grid into grid[0..2], fills optionTable through
 * buildOptions(2) and takes the slot count lastClick from the bag size. Focus lives in
 * selectedSlot while displayMode is 0 and in cursor while it is 1, and category, fixed when a
 * detail view opens, routes the next select key. onKey sets bit 0 of dirtyFlags unless it returns
 * early, and paint clears all flags.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Equipment and inventory screen. In displayMode 0, selectedSlot moves over six equipment slots.
 * In displayMode 1, cursor moves over a grid of lastClick item cells. detailView 1 shows details of the
 * chosen thing, and category decides what the select key does there.
 */
public final class InventoryScreen extends MenuPanel {

    /**
     * Sizing is done once here from layout points 3 and 4 of panel 1, which paint also reads to
     * place the box; grid, contentHeight and pageSize are not recomputed later.
     */
    public InventoryScreen(final GameCanvas canvas) {
        super(canvas);
        this.reader = canvas.reader;
        // Grid cells are 20 px square. grid[1] is the number of rows that fit and
        // grid[0] the number of columns. For example, 240 px wide with a 10 px margin gives
        // (240 - 20 - 12) / 20 = 10 columns.
        this.grid[2] = 20;
        // The 8 px subtracted here is the same allowance paint uses for marginY, where rows start
        // 4 px below the box top.
        this.grid[1] = (byte) ((measureGap(1, 3, 1, 4, true) - 8) / this.grid[2]);
        // Only the x of layout point 3 is used; it is the box's left edge, and the box is
        // mirrored, so the right margin has the same width.
        final short left = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 1, 3)[0];
        this.grid[0] = (byte) ((DataReader.screenWidth - (left << 1) - 12) / this.grid[2]);
        // optionTable must be filled before anything reads it; paint accepts a null table or one
        // shorter than lastClick and then draws empty slot frames.
        this.buildOptions(2);
        // lastClick is used as the slot count: paint and onKey treat indices 0 to lastClick - 1 as
        // slots.
        this.lastClick = this.context.skills.bagSize;
        // contentHeight is the panel gap less 40 px, and pageSize is how many 26 px lines fit in
        // it; onKey uses pageSize to bound scrollOffset in the detail view. For example, a 200 px
        // gap gives 160 and 6 lines.
        this.contentHeight = (short) (measureGap(1, 0, 1, 1, true) - 20 - 20);
        this.pageSize = (byte) (this.contentHeight / 26);
    }

    @Override
    final void paint(final Graphics g) {
        // Any detailView other than 1 draws the grid; the detail view draws only the item list for
        // panel 1.
        if (this.detailView != 1) {
            this.drawPanel(g, 1, 0);
            final short[] topLeft = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 1, 3);
            final short left = topLeft[0];
            final short top = topLeft[1];
            final short bottom = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 1, 4)[1];
            this.reader.drawBox(g, left, top, DataReader.screenWidth - (left << 1), bottom - top, 16772050, 17, 17, 0, 0, 2);
            final byte cellSize = this.grid[2];
            final byte columns = this.grid[0];
            // marginX centres the columns by splitting the width left over after whole cells
            // between both sides. With 240 px width and a 10 px left edge, (240 - 20 - 12) % 20 =
            // 8, so marginX is 4.
            final int marginX = (DataReader.screenWidth - (left << 1) - 12) % this.grid[2] / 2;
            // marginY does the same vertically, from the box height less 8 px.
            final int marginY = (bottom - top - 8) % this.grid[2] / 2;
            // number of grid rows needed for all slots
            final int totalRows = this.lastClick / columns + (this.lastClick % columns + (columns - 1)) / columns;
            // totalRows is the ceiling of lastClick / columns. For example, 23 slots in 10 columns
            // give 2 + (3 + 9) / 10 = 3 rows.
            int rows = totalRows;
            // A grid taller than the box is shown one page at a time, with grid[1] rows per page.
            if (totalRows > this.grid[1]) {
                rows = this.grid[1];
            }
            // first slot of the page holding the cursor
            final int pageStart = this.cursor / (rows * columns) * (rows * columns);
            int y = top + 4 + marginY;
            // cursorX and cursorY stay -1 unless the cursor's slot falls on the page being drawn.
            int cursorX = -1;
            int cursorY = -1;
            int cell = 0;
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    cell = i * columns + j + pageStart;
                    // Columns step a fixed 20 px, after the 6 px inner padding and marginX.
                    final int x = left + 6 + j * 20 + marginX;
                    // Stopping at lastClick leaves the rest of the last row blank; the check after
                    // the row loop then stops further rows.
                    if (cell >= this.lastClick) {
                        break;
                    }
                    // Every slot below lastClick gets the frame sprite, occupied or not.
                    this.reader.drawSprite(g, this.reader.sprites, x + 9, y + 9, 7, 0, null);
                    // Only slots that have a row in optionTable get an icon.
                    if (this.optionTable != null && cell < this.optionTable.length) {
                        // Field [3] selects the icon. Values from 10 up pass field [0] straight
                        // through with argument 3; lower values use argument 2 with a number
                        // chosen case by case below.
                        if (this.optionTable[cell][3] >= 10) {
                            this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 3, this.optionTable[cell][0], null);
                        }
                        else {
                            // Types not listed in this switch, such as 0, draw no icon.
                            switch (this.optionTable[cell][3]) {
                                case 1: {
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 0, null);
                                    break;
                                }
                                case 3: {
                                    // Type 3 offsets the id by 14, so id 15 draws number 1.
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, this.optionTable[cell][0] - 14, null);
                                    break;
                                }
                                case 2: {
                                    // Ids 15 and 16 get their own numbers, 1 and 3; any other type
                                    // 2 id uses 2.
                                    if (this.optionTable[cell][0] == 15 || this.optionTable[cell][0] == 16) {
                                        if (this.optionTable[cell][0] == 15) {
                                            this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 1, null);
                                            break;
                                        }
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 3, null);
                                        break;
                                    }
                                    else {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 2, null);
                                        break;
                                    }
                                }
                                case 4: {
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 5, null);
                                    break;
                                }
                                case 5: {
                                    // Types 5, 6 and 7 each have three tiers split by id. For type
                                    // 5, ids up to 32 use 6, ids 33 to 47 use 9, and higher ids
                                    // use 12.
                                    if (this.optionTable[cell][0] <= 32) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 6, null);
                                        break;
                                    }
                                    if (this.optionTable[cell][0] <= 47) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 9, null);
                                        break;
                                    }
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 12, null);
                                    break;
                                }
                                case 6: {
                                    if (this.optionTable[cell][0] <= 33) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 7, null);
                                        break;
                                    }
                                    if (this.optionTable[cell][0] <= 48) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 10, null);
                                        break;
                                    }
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 13, null);
                                    break;
                                }
                                case 7: {
                                    if (this.optionTable[cell][0] <= 34) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 8, null);
                                        break;
                                    }
                                    if (this.optionTable[cell][0] <= 49) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 11, null);
                                        break;
                                    }
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 14, null);
                                    break;
                                }
                                case 8: {
                                    // Type 8 offsets the id by 48, so id 50 draws number 2.
                                    this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, this.optionTable[cell][0] - 48, null);
                                    break;
                                }
                                case 9: {
                                    // Type 9 ids above 79 draw no icon.
                                    if (this.optionTable[cell][0] <= 74) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 15, null);
                                        break;
                                    }
                                    if (this.optionTable[cell][0] <= 79) {
                                        this.reader.drawSprite(g, this.reader.iconImage, x + 2, y + 2, 2, 16, null);
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // The cursor mark is placed 12 px in from the cell's top-left corner.
                    if (cell == this.cursor) {
                        cursorX = x + 12;
                        cursorY = y + 12;
                    }
                }
                // cell still holds the last index tried in the row just drawn, so a row that
                // reached lastClick ends the outer loop.
                if (cell >= this.lastClick) {
                    break;
                }
                y += cellSize;
            }
            // The cursor mark is drawn only while the grid has focus (displayMode 1); in equipment
            // mode the grid is shown without it.
            if (cursorX != -1 && cursorY != -1 && this.displayMode == 1) {
                this.reader.drawSprite(g, this.reader.cursorImage, cursorX, cursorY, 5, 2, null);
            }
            // An up arrow appears whenever the cursor is past the first page.
            if (this.cursor >= rows * columns) {
                this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, top, 1, 6, null);
            }
            // The right side is the first index of the last page. For 23 slots and 20 per page, 22
            // / 20 * 20 = 20, so the down arrow shows while the cursor is below 20.
            if (this.cursor < (this.lastClick - 1) / (rows * columns) * (rows * columns)) {
                this.reader.drawSprite(g, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, bottom - 8, 1, 5, null);
            }
            this.drawArrows(g, 1, 13, 3);
            this.drawSoftKeys(g, "说明", "返回");
        }
        else {
            this.drawPanel(g, 1, 1);
            this.drawItemList(g, 1);
        }
        // Clearing dirtyFlags after drawing consumes the repaint request that onKey sets.
        this.context.dirtyFlags = 0;
    }

    @Override
    final void onKey(final int key) {
        switch (key) {
            // -7 steps back one level: from the grid it resets the screen and returns, from the
            // detail view it goes back to the grid, and for any other detailView it only asks for
            // a repaint.
            case -7: {
                switch (this.detailView) {
                    case 0: {
                        this.reset();
                        return;
                    }
                    case 1: {
                        // Closing the detail view keeps cursor and selectedSlot, so focus returns
                        // to the same slot.
                        this.detailView = 0;
                        this.reader.refresh();
                        this.selectedIndex = 3;
                        this.context.dirtyFlags |= 0x1;
                        return;
                    }
                    default: {
                        this.selectedIndex = 3;
                        this.context.dirtyFlags |= 0x1;
                        return;
                    }
                }
            }
            // -1 is handled together with KEY_NUM2 as up and -2 together with KEY_NUM8 as down in
            // the focus checks below; the remaining keys go straight to navigate.
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                if (this.detailView == 0) {
                    switch (this.displayMode) {
                        case 1: {
                            // moving up from the top grid row returns to the equipment slots
                            if (this.cursor < this.grid[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
                                // The right half of the top row goes to equipment slot 5, and the
                                // left half goes to slot 4.
                                this.displayMode = 0;
                                if (this.cursor >= this.grid[0] / 2) {
                                    this.selectedSlot = 5;
                                }
                                else {
                                    this.selectedSlot = 4;
                                }
                                this.cursor = 0;
                                break;
                            }
                            // rows is the ceiling of lastClick / grid[0] over all pages, so
                            // navigation covers every slot, and paint later picks the page that
                            // holds cursor.
                            final int rows = this.lastClick / this.grid[0] + (this.lastClick % this.grid[0] + (this.grid[0] - 1)) / this.grid[0];
                            // navigate receives the full grid shape and lastClick - 1, the last
                            // slot index.
                            this.cursor = (short) navigate(this.cursor, rows, this.grid[0], this.lastClick - 1, key);
                            break;
                        }
                        case 0: {
                            // moving down from the lower slots enters the item grid
                            if (this.selectedSlot >= 4 && (key == -2 || key == Canvas.KEY_NUM8)) {
                                this.displayMode = 1;
                                // Entering the grid always starts at slot 0 and resets
                                // selectedSlot to 0.
                                this.cursor = (this.selectedSlot = 0);
                                break;
                            }
                            // Equipment focus uses a 3-row, 2-column shape whose highest index is
                            // 5, one index for each of the six placements.
                            this.selectedSlot = (short) navigate(this.selectedSlot, 3, 2, 5, key);
                            break;
                        }
                    }
                }
                else {
                    // In the detail view, subIndex (read by the select key in categories 2 to 4)
                    // is handled by updateSubIndex. The scroll range is lines.length + 1 -
                    // pageSize, so 10 lines with 6 per page give 5 top positions.
                    updateSubIndex(key);
                    this.scrollOffset = (byte) DataReader.wrapIndex(this.scrollOffset, this.lines.length + 1 - this.pageSize, key, 2);
                }
                this.reader.refresh();
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                if (this.detailView == 0) {
                    // A detail view opens on subIndex 0 and category 0. Category stays 0 for
                    // equipment slots, where the select key inside the detail view then does
                    // nothing.
                    this.subIndex = 0;
                    this.category = 0;
                    if (this.displayMode == 0) {
                        // Placements hold id + 1, so a positive [0] means the slot is occupied; an
                        // empty slot leaves detailView at 0.
                        if (this.context.skills.placements[this.selectedSlot][0] > 0) {
                            this.loadItemInfo(this.context.skills.placements[this.selectedSlot], -1, 2);
                            this.category = 0;
                            this.detailView = 1;
                        }
                        else {
                            this.detailView = 0;
                        }
                    }
                    else if (this.optionTable != null && this.cursor < this.optionTable.length) {
                        this.loadItemInfo(this.optionTable[this.cursor], 0, 2);
                        // Category follows field [3]: below 10 gives 2, above 10 gives 1, and
                        // exactly 10 gives 3, except id 6, which gives 4.
                        if (this.optionTable[this.cursor][3] < 10) {
                            this.category = 2;
                        }
                        else if (this.optionTable[this.cursor][3] == 10) {
                            if (this.optionTable[this.cursor][0] == 6) {
                                this.category = 4;
                            }
                            else {
                                this.category = 3;
                            }
                        }
                        else {
                            this.category = 1;
                        }
                        this.detailView = 1;
                    }
                    else {
                        this.detailView = 0;
                    }
                }
                else {
                    // Every action here reads optionTable[cursor]. Direction keys in this state
                    // change only subIndex and scrollOffset, so cursor still names the row whose
                    // details are open.
                    switch (this.category) {
                        case 1: {
                            // Category 1 has a single action: after confirmation with texts[91] it
                            // calls useItem with the negated field [2]. A refused dialog keeps the
                            // detail view open.
                            if (Dialog.of(this.context).confirm(this.context.texts[91], 0)) {
                                this.useItem(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], -this.optionTable[this.cursor][2], this.optionTable[this.cursor][1]);
                                this.buildOptions(2);
                                this.detailView = 0;
                            }
                            break;
                        }
                        case 2: {
                            switch (this.subIndex) {
                                case 0: {
                                    final String[] name = {""};
                                    // The item's name is read from itemTable into name[0] for the
                                    // message shown before the swap.
                                    DataReader.readField(this.context.reader.itemTable, this.optionTable[this.cursor][0], 0, 0, name, false);
                                    Dialog.of(this.context).show(this.context.texts[102] + name[0], null, 2);
                                    // swap the equipped item with the chosen one
                                    if (this.optionTable[this.cursor][3] < 5) {
                                        // Types below 5 all use placement 0. The old item's effect
                                        // is reversed with -1, using its id recovered as [0] - 1,
                                        // before the new item is equipped and its effect applied
                                        // with 1. If placement 0 was empty, the recovered id is
                                        // -1, which applyItem's held[0] >= 0 check skips.
                                        this.applyEffect(this.context.skills.placements[0][0] - 1, this.optionTable[this.cursor][3], -1, this.context.skills.placements[0][1]);
                                        this.reader.setEntry(9, this.optionTable[this.cursor][0] + 9);
                                        this.applyItem(this.context.skills.placements[0], 1, 0);
                                        this.applyItem(this.optionTable[this.cursor], 0, 0);
                                        this.applyEffect(this.context.skills.placements[0][0] - 1, this.context.skills.placements[0][3], 1, this.context.skills.placements[0][1]);
                                    }
                                    else {
                                        // Types 5 and up use placement [3] - 4, so type 7 maps to
                                        // slot 3. The old effect is reversed and the old item
                                        // returned before the new one is applied and equipped.
                                        // Java evaluates the arguments of the last applyItem call
                                        // before buildOptions rebuilds optionTable inside it.
                                        this.applyEffect(this.context.skills.placements[this.optionTable[this.cursor][3] - 4][0] - 1, this.optionTable[this.cursor][3], -1, this.context.skills.placements[this.optionTable[this.cursor][3] - 4][1]);
                                        this.applyItem(this.context.skills.placements[this.optionTable[this.cursor][3] - 4], 1, this.optionTable[this.cursor][3] - 4);
                                        this.applyEffect(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], 1, this.optionTable[this.cursor][1]);
                                        this.applyItem(this.optionTable[this.cursor], 0, this.optionTable[this.cursor][3] - 4);
                                    }
                                    // No buildOptions call is needed here, because applyItem's
                                    // mode 0 already made one.
                                    this.detailView = 0;
                                    break;
                                }
                                case 1: {
                                    if (Dialog.of(this.context).confirm(this.context.texts[91], 0)) {
                                        this.useItem(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], -this.optionTable[this.cursor][2], this.optionTable[this.cursor][1]);
                                        this.buildOptions(2);
                                        this.detailView = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (this.subIndex) {
                                case 0: {
                                    // Category 3, subIndex 0 consumes one unit: regenerate gets
                                    // the id, then useItem takes -1.
                                    this.context.skills.regenerate(this.optionTable[this.cursor][0]);
                                    this.useItem(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], -1, this.optionTable[this.cursor][1]);
                                    // clear quick slots that held the used-up item
                                    if (this.context.skills.inventory[this.optionTable[this.cursor][0]][2] <= 0) {
                                        // Only skillSlots 4 and 5 are checked, and a match is set
                                        // to -1.
                                        if (this.optionTable[this.cursor][0] == this.context.skills.skillSlots[4]) {
                                            this.context.skills.skillSlots[4] = -1;
                                        }
                                        if (this.optionTable[this.cursor][0] == this.context.skills.skillSlots[5]) {
                                            this.context.skills.skillSlots[5] = -1;
                                        }
                                    }
                                    this.buildOptions(2);
                                    this.detailView = 0;
                                    break;
                                }
                                case 1: {
                                    // subIndex 1 in categories 2, 3 and 4 follows the same
                                    // confirm-then-useItem path with the negated field [2] as
                                    // category 1.
                                    if (Dialog.of(this.context).confirm(this.context.texts[91], 0)) {
                                        this.useItem(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], -this.optionTable[this.cursor][2], this.optionTable[this.cursor][1]);
                                        this.buildOptions(2);
                                        this.detailView = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            switch (this.subIndex) {
                                case 0: {
                                    // The prompt is texts[70], the first newline-separated part of
                                    // labels[9], and a question mark.
                                    if (Dialog.of(this.context).confirm(this.context.texts[70] + DataReader.wrapLines(this.reader.labels[9], '\n')[0] + "?", 0)) {
                                        this.useItem(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], -1, this.optionTable[this.cursor][1]);
                                        this.reset();
                                        // After one unit is used, the screen resets and hands the
                                        // first three values of skillTable[2] to world.enter.
                                        // The return skips the repaint request at the end of
                                        // onKey.
                                        this.context.world.enter(this.context.skills.skillTable[2][0], this.context.skills.skillTable[2][1], this.context.skills.skillTable[2][2], 0);
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (Dialog.of(this.context).confirm(this.context.texts[91], 0)) {
                                        this.useItem(this.optionTable[this.cursor][0], this.optionTable[this.cursor][3], -this.optionTable[this.cursor][2], this.optionTable[this.cursor][1]);
                                        this.buildOptions(2);
                                        this.detailView = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                // refresh runs on every select path that does not return, including refused
                // dialogs.
                this.reader.refresh();
                break;
            }
            // KEY_NUM1 and KEY_NUM3 call switchScreen with -3 or -4 and 1, the panel number this
            // class passes to drawPanel, but only from the grid. In the detail view they only
            // refresh.
            case Canvas.KEY_NUM1: {
                if (this.detailView == 0) {
                    this.switchScreen(-3, 1);
                }
                this.reader.refresh();
                break;
            }
            case Canvas.KEY_NUM3: {
                if (this.detailView == 0) {
                    this.switchScreen(-4, 1);
                }
                this.reader.refresh();
                break;
            }
        }
        // Paths that return early skip both this selectedIndex update and the repaint flag.
        this.selectedIndex = 3;
        this.context.dirtyFlags |= 0x1;
    }

    /**
     * Moves an item between the inventory and equipment slot `slot`. Mode 0 equips item into the
     * slot, and mode 1 puts item (a placement) back into the inventory. Does nothing while
     * DataReader.isLocked() is true.
     */
    private void applyItem(final byte[] item, final int mode, final int slot) {
        // The lock check comes first, so no placement, stat or inventory change happens while it
        // holds.
        if (DataReader.isLocked()) {
            return;
        }
        switch (mode) {
            // The slot stores id + 1, so 0 stays free to mark empty, and stats[slot + 14]
            // mirrors that value. The row is copied before useItem and buildOptions run, because
            // item can be an optionTable row. useItem is then given the negated [2] value.
            case 0: {
                // equip the item into the slot
                this.context.skills.placements[slot][0] = (byte) (item[0] + 1);
                this.context.skills.placements[slot][1] = item[1];
                this.context.skills.placements[slot][2] = item[2];
                this.context.skills.placements[slot][3] = item[3];
                this.context.skills.stats[slot + 14] = (byte) (item[0] + 1);
                this.useItem(item[0], item[3], -item[2], item[1]);
                this.buildOptions(2);
                break;
            }
            case 1: {
                // move the unequipped item back into the inventory
                final byte[] held = new byte[4];
                held[0] = (byte) (item[0] - 1);
                held[1] = item[1];
                held[2] = 1;
                held[3] = item[3];
                // An empty placement ([0] = 0) gives id -1 and adds nothing, so returning an empty
                // slot has no effect.
                if (held[0] >= 0) {
                    // The same row goes into heldItems and, field by field, to handler.addItem.
                    this.context.skills.heldItems.addElement(held);
                    this.context.handler.addItem(held[0], held[3], held[2], true);
                    break;
                }
                break;
            }
        }
    }
}
