/*
 * Draws and drives a shop screen with two kinds of view. Modes 0 and 1 show a short centred option
 * list, and modes 2, 3 and 4 show a paged grid of item cells with a description box below it. In
 * mode 2 a confirmed cell takes money and adds the item to the player's holdings, in mode 3 it
 * credits half the price and removes the item, and in mode 4 it spends half the price and
 * materials to replace the item. onKey changes displayMode, cursor, detailView, optionTable and
 * itemCount, then sets bit 1 of context.dirtyFlags, and paint reads that shared state and clears
 * the flags. Each grid mode has to call buildOptions before itemCount is derived from optionTable.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The grid layout is kept in the inherited grid array: grid[0] is columns, grid[1] is the most
 * rows one page shows, and grid[2] is the cell size in pixels.
 */
public final class ShopMenu extends MenuPanel {
    /**
     * Number of grid cells, which can be more than optionTable.length. Paging, arrow drawing and
     * cursor navigation are all bounded by itemCount - 1, not by the table length.
     */
    private short itemCount;

    /**
     * Works out how many grid rows and columns fit between the layout points of the sprite set,
     * then takes the starting mode from context.
     */
    public ShopMenu(GameCanvas canvas) {
        super(canvas);
        // The cell size must be set before the rows and columns below, which divide by it.
        grid[2] = 20;
        // Rows that fit: the gap between layout points 3 and 4 of group 9, less 8 pixels of
        // padding, divided by the cell size. For example, a 108-pixel gap gives (108 - 8) / 20 = 5
        // rows.
        grid[1] = (byte) ((measureGap(9, 3, 9, 4, true) - 8) / grid[2]);
        // The x of layout point 3 is the grid box's left edge, and the box is assumed symmetric,
        // so the same margin is taken off the right side.
        short left = reader.layoutPoint(null, reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 3)[0];
        // Columns that fit: the screen width less both margins and 12 pixels of padding, divided
        // by the cell size. For example, a width of 240 with left = 20 gives (240 - 40 - 12) / 20
        // = 9 columns.
        grid[0] = (byte) ((DataReader.screenWidth - (left << 1) - 12) / grid[2]);
        // This is only the starting count; each tab resets itemCount when it is opened in onKey.
        itemCount = context.skills.bagSize;
        // The description area height is the gap between layout points 0 and 1 of group 1, less 20
        // pixels above and 20 below.
        contentHeight = (short) (measureGap(1, 0, 1, 1, true) - 20 - 20);
        // Detail text lines that fit, at 26 pixels per line; onKey uses it to bound scrollOffset.
        pageSize = (byte) (contentHeight / 26);
        // The screen opens on whichever option list context.mode selects. Mode 0 leads to the buy
        // and sell grids, and mode 1 leads to the upgrade grid.
        displayMode = context.mode;
    }

    /**
     * Draws one frame from the current state. The detail view replaces the grid entirely, and
     * otherwise displayMode picks between the option list and the grid. Any branch that records a
     * cursor position gets the cursor sprite drawn on top at the end.
     */
    final void paint(Graphics g) {
        // Returning here also leaves context.dirtyFlags set, so the next frame still redraws.
        if (DataReader.isLocked()) return;

        if (detailView == 1) {
            // Detail view: a panel from group 1, then the item's text lines, which loadItemInfo
            // filled in onKey.
            drawPanel(g, 1, 1);
            drawItemList(g, 1);
        } else {
            // A value of -1 in cursorX or cursorY means no cursor position was recorded, so no
            // cursor sprite is drawn.
            int px = 0, py = 0;
            int cursorX = -1, cursorY = -1;
            int cellSize = grid[2];
            int cols = grid[0];

            switch (displayMode) {
                case 0:
                case 1: {
                    // Mode 0 shows three options using texts 3 to 5, and mode 1 shows two using
                    // texts 6 and 7 (offset yOff = 3).
                    int numOpts = 3, yOff = 0;
                    if (displayMode == 1) {
                        numOpts = 2;
                        yOff = 3;
                    }
                    int optW = 106;
                    // Each option takes 27 pixels plus 12 of padding, so three options make 3 * 27
                    // + 12 = 93 pixels and two make 66.
                    int optH = numOpts * 27 + 12;
                    int optX = (DataReader.screenWidth - optW) / 2;
                    // Centres the list vertically. The box drawn below is mirrored with py << 1,
                    // so its top and bottom margins match.
                    py = (DataReader.screenHeight - optH) / 2;
                    // The panel reaches 20 pixels below the centred box so the soft keys drawn
                    // below sit inside it.
                    reader.drawBox(g, optX, py, DataReader.screenWidth - (optX << 1), DataReader.screenHeight - (py << 1) + 20, 16772050, 18, 18, 0, 0, 0);
                    for (int i = 0; i < numOpts; i++) {
                        reader.drawSprite(g, reader.buttonStyle, DataReader.screenWidth / 2, py + 8 + i * 27, 7, -1, null);
                        DataReader.drawText(context.texts[i + 3 + yOff], DataReader.screenWidth / 2 - reader.font.stringWidth(context.texts[i + 3 + yOff]) / 2, py + 8 + i * 27 + 3, g, 16777041, 3684408);
                        // The cursor is placed just right of the centre of the selected option's
                        // button.
                        if (i == cursor) {
                            cursorX = DataReader.screenWidth / 2 + 10;
                            cursorY = py + 8 + i * 27 + 8;
                        }
                    }
                    // The soft-key labels sit 20 pixels below the box's mirrored bottom edge,
                    // inside the extended panel.
                    drawSoftKeysColored(g, "\u786e\u5b9a", "\u8fd4\u56de", optX + 12, DataReader.screenHeight - py + 20, 0);
                    break;
                }

                case 2:
                case 3:
                case 4: {
                    drawPanel(g, 9, 0);
                    // Layout point 3 of group 9 gives the top-left of the grid box, and point 4
                    // gives its bottom.
                    short[] frame = reader.layoutPoint(null, reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 3);
                    px = frame[0];
                    py = frame[1];
                    short[] bounds = reader.layoutPoint(null, reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 4);
                    reader.drawBox(g, px, py, DataReader.screenWidth - (px << 1), bounds[1] - py, 16772050, 17, 17, 0, 0, 2);
                    // This is a ceiling division. With 9 columns, 20 cells give 2 + (2 + 8) / 9 =
                    // 3 rows and 18 cells give 2 + (0 + 8) / 9 = 2 rows.
                    int totalRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
                    // Leftover pixels that don't fill a whole cell are split in half to centre the
                    // grid horizontally; marginY below does the same vertically.
                    int marginX = (DataReader.screenWidth - (px << 1) - 12 - 16) % grid[2] / 2;
                    int marginY = (bounds[1] - py - 8) % grid[2] / 2;
                    int rows = totalRows;
                    if (rows > grid[1]) rows = grid[1];
                    // The page is chosen by rounding cursor down to a multiple of the page size.
                    // With 5 rows of 9, a cursor at 50 gives pageStart 45, so cells 45 to 89 are
                    // drawn.
                    int pageStart = cursor / (rows * cols) * (rows * cols);
                    int rowY = py + 4 + marginY;
                    int cell = 0;
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            cell = i * cols + j + pageStart;
                            // Stops at the last cell. The check after this loop then ends the
                            // outer loop too, because cell keeps its last value.
                            if (cell >= itemCount) break;
                            // Every cell, filled or not, gets the frame sprite centred on it, 9
                            // pixels in from its corner.
                            reader.drawSprite(g, reader.sprites, px + 7 + j * 19 + marginX + 9, rowY + 9, 7, 0, null);
                            // In modes 2 and 4, itemCount is optionTable.length + 9, so the trailing
                            // cells show only an empty frame. The cursor can still land on them.
                            if (optionTable != null && cell < optionTable.length) {
                                // Byte 3 of a row picks how its icon is found. Values above 9 use
                                // frame set 3 with byte 0 as the frame, and values 1 to 9 map byte
                                // 0 to a frame of set 2 through the cases below.
                                if (optionTable[cell][3] > 9) {
                                    reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 3, optionTable[cell][0], null);
                                } else {
                                    switch (optionTable[cell][3]) {
                                        case 1:
                                            reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 0, null);
                                            break;
                                        case 2:
                                            if (optionTable[cell][0] == 15 || optionTable[cell][0] == 16) {
                                                if (optionTable[cell][0] == 15)
                                                    reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 1, null);
                                                else
                                                    reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 3, null);
                                            } else {
                                                reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 2, null);
                                            }
                                            break;
                                        case 3:
                                            // Frame = id - 14, so id 18 would draw frame 4.
                                            reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, optionTable[cell][0] - 14, null);
                                            break;
                                        case 4:
                                            reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 5, null);
                                            break;
                                        case 5:
                                            // The three thresholds split ids into three ranges,
                                            // each with its own frame; cases 6 and 7 do the same
                                            // with thresholds one higher.
                                            if (optionTable[cell][0] <= 32) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 6, null);
                                            else if (optionTable[cell][0] <= 47) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 9, null);
                                            else reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 12, null);
                                            break;
                                        case 6:
                                            if (optionTable[cell][0] <= 33) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 7, null);
                                            else if (optionTable[cell][0] <= 48) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 10, null);
                                            else reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 13, null);
                                            break;
                                        case 7:
                                            if (optionTable[cell][0] <= 34) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 8, null);
                                            else if (optionTable[cell][0] <= 49) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 11, null);
                                            else reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 14, null);
                                            break;
                                        case 8:
                                            // Frame = id - 48, so id 50 would draw frame 2.
                                            reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, optionTable[cell][0] - 48, null);
                                            break;
                                        case 9:
                                            if (optionTable[cell][0] <= 74) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 15, null);
                                            else if (optionTable[cell][0] <= 79) reader.drawSprite(g, reader.iconImage, px + 7 + j * 19 + marginX + 2, rowY + 2, 2, 16, null);
                                            break;
                                    }
                                }
                            }
                            // The cursor marks the middle of the matching cell, 12 pixels in from
                            // the cell's left and top edges.
                            if (cell == cursor) {
                                cursorX = px + 7 + j * 19 + marginX + 12;
                                cursorY = rowY + 12;
                            }
                        }
                        if (cell >= itemCount) break;
                        // Rows step by the cell size, while columns step by a fixed 19 pixels.
                        rowY += cellSize;
                    }

                    // An up arrow appears at the top of the box whenever the cursor is on any page
                    // after the first.
                    if (cursor >= rows * cols) {
                        reader.drawSprite(g, reader.arrowImage, DataReader.screenWidth / 2 - 4, py, 1, 6, null);
                    }
                    // A down arrow appears when the cursor is before the start of the last page.
                    // With itemCount 60 and a page of 45, the last page starts at 59 / 45 * 45 =
                    // 45, so cursors 0 to 44 show it.
                    if (cursor < (itemCount - 1) / (rows * cols) * (rows * cols)) {
                        reader.drawSprite(g, reader.arrowImage, DataReader.screenWidth / 2 - 4, bounds[1] - 8, 1, 5, null);
                    }

                    int gridBottom = bounds[1];
                    // bounds is reused: layout point 1 of group 9 gives the bottom of the
                    // description box drawn just below the grid.
                    bounds = reader.layoutPoint(null, reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 1);
                    reader.drawBox(g, px, gridBottom + 3, DataReader.screenWidth - (px << 1), bounds[1] - gridBottom - 10, 16772050, 17, 17, 0, 0, 2);

                    // In mode 4 the description box shows three slots for the item under the
                    // cursor: the base item, then two materials, each with held and required
                    // counts.
                    if (displayMode == 4) {
                        if (optionTable != null && cursor < optionTable.length) {
                            // The box width, less 15-pixel margins on each side and three 20-pixel
                            // slots, is split into two equal gaps between the slots.
                            int gap = (DataReader.screenWidth - (px << 1) - 60 - 30) / 2;
                            byte[][] slots = buildSlotTable(optionTable[cursor][0], optionTable[cursor][1]);
                            for (int slot = 0; slot < 3; slot++) {
                                // Slots are placed at px + 15, then one slot width plus one gap
                                // further for each next slot.
                                short sx = (short) (px + 15 + slot * 20 + gap * slot);
                                // Centres the 18-pixel slot in the box, raised by 8 more pixels to
                                // leave room for the count text under it.
                                short sy = (short) (gridBottom + 3 + (bounds[1] - gridBottom - 10) / 2 - 9 - 8);
                                reader.drawSprite(g, reader.sprites, sx + 9, sy + 9, 7, 0, null);
                                if (slot == 0) {
                                    // The same icon rules as in the grid, except that the frame
                                    // for values above 9 comes from byte 1 rather than byte 0.
                                    if (optionTable[cursor][3] > 9) {
                                        reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 3, optionTable[cursor][1], null);
                                    } else {
                                        switch (optionTable[cursor][3]) {
                                            case 1:
                                                reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 0, null);
                                                break;
                                            case 2:
                                                if (optionTable[cursor][0] == 15 || optionTable[cursor][0] == 16) {
                                                    if (optionTable[cursor][0] == 15)
                                                        reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 1, null);
                                                    else
                                                        reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 3, null);
                                                } else {
                                                    reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 2, null);
                                                }
                                                break;
                                            case 3:
                                                reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, optionTable[cursor][0] - 14, null);
                                                break;
                                            case 4:
                                                reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 5, null);
                                                break;
                                            case 5:
                                                if (optionTable[cursor][0] <= 32) reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 6, null);
                                                else if (optionTable[cursor][0] <= 47) reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 9, null);
                                                else reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 12, null);
                                                break;
                                            case 6:
                                                if (optionTable[cursor][0] <= 33) reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 7, null);
                                                else if (optionTable[cursor][0] <= 48) reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 10, null);
                                                else reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 13, null);
                                                break;
                                            case 7:
                                                if (optionTable[cursor][0] <= 34) reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 8, null);
                                                else if (optionTable[cursor][0] <= 49) reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 11, null);
                                                else reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 2, 14, null);
                                                break;
                                        }
                                    }
                                    // Shown as held/required. The first number is the same value
                                    // onKey compares against slots[slot][1] before allowing
                                    // the upgrade.
                                    String countText = new StringBuffer(String.valueOf(context.countOwned(slots[slot][0], true, true))).append("/").append(slots[slot][1]).toString();
                                    // Centres the count text under the slot, assuming 7 pixels per
                                    // character.
                                    context.reader.drawText(g, sx + 8 - countText.length() * 7 / 2, sy + 20, countText, false, 4, 7);
                                } else {
                                    // A plus sign is drawn in the gap before each material slot.
                                    context.reader.drawText(g, sx - gap / 2 - 4, sy + 6, "+", false, 4, 7);
                                    reader.drawSprite(g, reader.iconImage, sx + 2, sy + 2, 3, slots[slot][2] + 18, null);
                                    // Material slots address their ids with +18, matching the icon
                                    // frame above and the checks in onKey.
                                    String countText = new StringBuffer(String.valueOf(context.countOwned(slots[slot][0] + 18, false, true))).append("/").append(slots[slot][1]).toString();
                                    context.reader.drawText(g, sx + 8 - countText.length() * 7 / 2, sy + 20, countText, false, 4, 7);
                                }
                            }
                        }
                    } else {
                        if (optionTable != null && cursor < optionTable.length) {
                            // Modes 2 and 3 show the item's name and price in the description box
                            // instead of slots.
                            int textX = reader.layoutPoint(null, reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 9, 3)[0];
                            byte[] item = optionTable[cursor];
                            String[] name = { "" };
                            int priceDivisor = 1;
                            // Mode 3 shows half the price, which matches the half credited when
                            // selling in onKey.
                            if (displayMode == 3) priceDivisor = 2;
                            // Names are looked up by range. Byte 3 above 10 reads materialTable at
                            // id - 18, exactly 10 reads itemTable at id + 81, and anything lower
                            // reads itemTable at the id itself.
                            if (item[3] > 10) {
                                DataReader.readField(context.reader.materialTable, item[0] - 18, 0, 0, name, false);
                            } else if (item[3] == 10) {
                                DataReader.readField(context.reader.itemTable, item[0] + 81, 0, 0, name, false);
                            } else {
                                DataReader.readField(context.reader.itemTable, item[0], 0, 0, name, false);
                            }
                            short price = getPrice(item, 0);
                            // Quality colour 6 is used for entries whose byte 3 is above 9, and 10
                            // for the rest; the price line then uses 9.
                            if (item[3] > 9) {
                                setQualityColor(g, 6);
                            } else {
                                setQualityColor(g, 10);
                            }
                            g.drawString(name[0], textX + 15, gridBottom + 10, 0);
                            setQualityColor(g, 9);
                            // A price of exactly 1 selects a different suffix string. onKey
                            // also routes that price through context.requestPurchase instead of
                            // money.
                            if (price == 1) {
                                g.drawString(new StringBuffer(String.valueOf(context.texts[69])).append(price / priceDivisor).append(context.texts[103]).toString(), textX + 20, gridBottom + reader.lineHeight + 5, 0);
                            } else {
                                g.drawString(new StringBuffer(String.valueOf(context.texts[69])).append(price / priceDivisor).append(context.texts[41]).toString(), textX + 20, gridBottom + reader.lineHeight + 5, 0);
                            }
                        }
                    }
                    drawSoftKeys(g, "\u9009\u62e9", "\u8fd4\u56de");
                    break;
                }
            }

            if (cursorX != -1 && cursorY != -1) {
                // the cursor bobs with the animation tick
                int pulse = context.animation[0] / 2 % 3 + 1;
                // With the tick divided by 2, then taken modulo 3 and plus 1, the offset stays
                // between 1 and 3. A tick of 7 gives 3 % 3 + 1 = 1, and a tick of 4 gives 2 % 3 +
                // 1 = 3.
                reader.drawSprite(g, reader.cursorImage, cursorX + pulse, cursorY + pulse, 5, 2, null);
            }
        }
        // Clearing the flags marks the frame as drawn; onKey sets bit 1 again after each key.
        context.dirtyFlags = 0;
    }

    @Override
    final void onKey(int key) {
        // Each key changes state, then refresh is requested. Every path except the early returns
        // in the back branch also ends by setting selectedIndex and the dirty bit below.
        switch (key) {
            // Back steps one level out: detail view to grid, grid to its option list, and option
            // list to closing the screen through reset.
            case -7:
                if (detailView == 1) {
                    detailView = 0;
                } else {
                    switch (displayMode) {
                        case 0:
                        case 1:
                            reset();
                            return;
                        case 2:
                        case 3:
                            // Buy and sell grids return to option list 0 and the upgrade grid
                            // returns to list 1. These paths return early, so selectedIndex stays
                            // -1 rather than becoming 7.
                            displayMode = 0;
                            cursor = 0;
                            selectedIndex = -1;
                            context.dirtyFlags |= 1;
                            reader.refresh();
                            return;
                        case 4:
                            displayMode = 1;
                            cursor = 0;
                            selectedIndex = -1;
                            context.dirtyFlags |= 1;
                            reader.refresh();
                            return;
                    }
                }
                // Only closing the detail view reaches this point, and it then falls through to
                // the shared ending.
                reader.refresh();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (displayMode) {
                    case 0:
                        switch (cursor) {
                            case 0:
                                // Option 0 opens the buy grid. optionTable must be filled by
                                // buildOptions first, because itemCount is taken from its length;
                                // for example, 12 entries give 21 cells.
                                displayMode = 2;
                                cursor = 0;
                                buildOptions(1);
                                itemCount = (short) optionTable.length;
                                itemCount += 9;
                                break;
                            case 1:
                                // Option 1 opens the sell grid, which has one cell per bag slot
                                // whether filled or not.
                                displayMode = 3;
                                cursor = 0;
                                buildOptions(2);
                                itemCount = context.skills.bagSize;
                                break;
                            case 2:
                                reset();
                                return;
                        }
                        break;
                    case 1:
                        switch (cursor) {
                            case 0:
                                displayMode = 4;
                                cursor = 0;
                                buildOptions(3);
                                // A null table counts as zero rows here, so the upgrade grid then
                                // shows just the 9 empty trailing cells.
                                itemCount = (short) (optionTable == null ? 0 : optionTable.length);
                                itemCount += 9;
                                break;
                            case 1:
                                reset();
                                return;
                        }
                        break;
                    case 2:
                        // The first press opens the detail view. A second press, with detailView set,
                        // carries out the action.
                        if (detailView == 0) {
                            if (optionTable != null && cursor < optionTable.length) {
                                detailView = 1;
                                loadItemInfo(optionTable[cursor], 0, 1);
                                category = 5;
                            }
                        } else {
                            // Second press in the buy grid. optionTable[cursor] is only read here
                            // after detailView was set, which required cursor <
                            // optionTable.length.
                            short price = getPrice(optionTable[cursor], 0);
                            // A price of exactly 1 bypasses money. It needs a free bag slot, then
                            // a successful requestPurchase, then a successful acquireItem; if any
                            // step fails, the rest are skipped by short-circuit and nothing is
                            // shown.
                            if (price == 1) {
                                if (context.skills.bagUsed < context.skills.bagSize && context.requestPurchase(7, " IF10", 1, -1) && acquireItem(optionTable[cursor])) {
                                    if (optionTable[cursor][0] < context.skills.discovered.length) {
                                        context.skills.discovered[optionTable[cursor][0]] = 1;
                                    }
                                    Dialog.of(context).show(context.texts[84], null, 2);
                                }
                            } else {
                                // not enough money: offer a top-up first
                                if (context.skills.money < price && context.purchaseFlags[1] == 0) {
                                    // When context.requestPurchase succeeds, money gains 10000
                                    // before the check below.
                                    context.purchaseFlags[1] = 0;
                                    if (context.requestPurchase(3, " IF4", 1, -1)) {
                                        context.skills.money += 10000;
                                    }
                                }
                                if (context.skills.money >= price) {
                                    // Money is deducted only after acquireItem succeeds, so a full
                                    // box or a stack cap costs nothing.
                                    if (acquireItem(optionTable[cursor])) {
                                        context.skills.money -= price;
                                        // Only entries whose byte 3 is below 8, and whose id fits
                                        // the discovered array, are marked as discovered.
                                        if (optionTable[cursor][3] < 8 && optionTable[cursor][0] < context.skills.discovered.length) {
                                            context.skills.discovered[optionTable[cursor][0]] = 1;
                                        }
                                        Dialog.of(context).show(context.texts[84], null, 2);
                                    }
                                } else {
                                    // Shown whenever money is still below the price, including
                                    // after a top-up that did not happen.
                                    Dialog.of(context).show(context.texts[85], null, 2);
                                }
                            }
                        }
                        break;
                    case 4:
                        if (detailView == 0) {
                            if (optionTable != null && cursor < optionTable.length) {
                                detailView = 1;
                                loadItemInfo(optionTable[cursor], 0, 2);
                                category = 7;
                            }
                        } else {
                            // Second press in the upgrade grid. buildSlotTable supplies three rows
                            // of id and required count, with slot 0 for the base item and slots 1
                            // and 2 for materials.
                            short price = getPrice(optionTable[cursor], 0);
                            byte[][] slots = buildSlotTable(optionTable[cursor][0], optionTable[cursor][1]);
                            // Upgrading needs half the price in money and each of the three
                            // materials held in at least the required amount. The base slot is
                            // looked up without the +18 offset.
                            if (context.skills.money >= price / 2 && context.countOwned(slots[0][0], true, true) >= slots[0][1]
                                    && context.countOwned(slots[1][0] + 18, false, true) >= slots[1][1]
                                    && context.countOwned(slots[2][0] + 18, false, true) >= slots[2][1]) {
                                replaceEquipped(slots, price);
                            } else {
                                // The message distinguishes too little money from too few
                                // materials.
                                if (context.skills.money < price / 2) {
                                    Dialog.of(context).show(context.texts[85], null, 2);
                                } else {
                                    Dialog.of(context).show(context.texts[87], null, 2);
                                }
                                // Even after a refusal, a successful context.requestPurchase
                                // performs the upgrade and adds 1000 to money.
                                if (context.requestPurchase(1, " IF2", 1, -1)) {
                                    replaceEquipped(slots, price);
                                    context.skills.money += 1000;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (detailView == 0) {
                            if (optionTable != null && cursor < optionTable.length) {
                                detailView = 1;
                                loadItemInfo(optionTable[cursor], 0, 2);
                                category = 6;
                            }
                        } else {
                            short price = getPrice(optionTable[cursor], 0);
                            // bagUsed is saved before the sale so the code below can tell whether
                            // the sale freed a bag slot.
                            byte bagUsed = context.skills.bagUsed;
                            // The player gets half the price, rounded down by integer division: a
                            // price of 151 credits 75.
                            context.skills.money += price / 2;
                            // A count of -1 takes one of this item out of the holdings.
                            useItem(optionTable[cursor][0], optionTable[cursor][3], -1, optionTable[cursor][1]);
                            Dialog.of(context).show(new StringBuffer(String.valueOf(context.texts[86])).append(price / 2).toString(), null, 2);
                            // The list is rebuilt after the sale, so optionTable may now differ at the
                            // cursor.
                            buildOptions(2);
                            // If the sale changed bagUsed, the detail view closes; otherwise it
                            // shows whatever now sits at the cursor.
                            if (context.skills.bagUsed != bagUsed) {
                                detailView = 0;
                            } else {
                                loadItemInfo(optionTable[cursor], 0, 2);
                            }
                        }
                        break;
                }
                reader.refresh();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                switch (displayMode) {
                    case 0:
                        // The option lists wrap the cursor over 3 entries in mode 0 and over 2 in
                        // mode 1.
                        cursor = (byte) DataReader.wrapIndex(cursor, 3, key, 7);
                        break;
                    case 1:
                        cursor = (byte) DataReader.wrapIndex(cursor, 2, key, 7);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (detailView == 0) {
                            // Total rows rounded up, as in paint.
                            int totalRows = itemCount / grid[0] + (itemCount % grid[0] + (grid[0] - 1)) / grid[0];
                            // Grid navigation moves over all itemCount cells, so the cursor can
                            // reach the trailing empty cells of modes 2 and 4.
                            cursor = (short) navigate(cursor, totalRows, grid[0], itemCount - 1, key);
                        } else {
                            // In the detail view, the same keys change the sub-index and scroll
                            // the text instead of moving the grid cursor.
                            updateSubIndex(key);
                            // Scrolling wraps over lines.length + 1 - pageSize positions.
                            scrollOffset = (byte) DataReader.wrapIndex(scrollOffset, lines.length + 1 - pageSize, key, 2);
                        }
                        break;
                }
                reader.refresh();
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                // Keys 1 and 3 only act inside the detail view, moving to another item and
                // reloading its text.
                if (detailView == 1) {
                    int totalRows = itemCount / grid[0] + (itemCount % grid[0] + (grid[0] - 1)) / grid[0];
                    cursor = (short) navigate(cursor, totalRows, grid[0], itemCount - 1, key);
                    // If the move lands on a cell with no table row, the detail view closes rather
                    // than reading past the table.
                    if (optionTable != null && cursor < optionTable.length) {
                        if (displayMode == 2) {
                            // Mode 2 loads item text with variant 1, and modes 3 and 4 use variant
                            // 2, matching how the detail view was first opened.
                            loadItemInfo(optionTable[cursor], 0, 1);
                        } else {
                            loadItemInfo(optionTable[cursor], 0, 2);
                        }
                    } else {
                        detailView = 0;
                    }
                }
                reader.refresh();
                break;
        }
        // Every key that did not return early leaves selectedIndex at 7 and asks paint for a
        // redraw.
        selectedIndex = 7;
        context.dirtyFlags |= 1;
    }

    /**
     * Adds one table row to the player's holdings. It returns true only when the handler accepts
     * the item and, for stackable entries, the stack stays at 99 or less, and callers charge money
     * and show success only on true.
     */
    private boolean acquireItem(byte[] item) {
        // While DataReader is locked, nothing is added and the caller treats it as a failure.
        if (DataReader.isLocked()) return false;
        // Entries with byte 3 above 9 go into a fixed inventory slot indexed by their id, and byte
        // 2 of the row is added to that slot's count.
        if (item[3] > 9) {
            if (context.handler.addItem(item[0], 10, 1, false)) {
                context.skills.inventory[item[0]][0] = item[0];
                context.skills.inventory[item[0]][1] = item[1];
                context.skills.inventory[item[0]][2] += item[2];
                context.skills.inventory[item[0]][3] = item[3];
                // The count is capped at 99. For example, 95 held plus 10 bought gives 105, so the
                // slot is set to 99, texts[40] is shown, and false is returned, so the caller
                // takes no money.
                if (context.skills.inventory[item[0]][2] > 99) {
                    context.skills.inventory[item[0]][2] = 99;
                    Dialog.of(context).show(context.texts[40], null, 2);
                    return false;
                }
                return true;
            } else {
                // texts[39] is shown whenever handler.addItem refuses the item.
                Dialog.of(context).show(context.texts[39], null, 2);
            }
        } else if (context.handler.addItem(item[0], 1, 1, false)) {
            // A new four-byte record with a count of 1 is added to heldItems.
            byte[] purchased = new byte[4];
            purchased[0] = item[0];
            purchased[1] = item[1];
            purchased[2] = 1;
            purchased[3] = item[3];
            // Entries with byte 3 of 9 or below are stored one record per unit, never merged into
            // a stack.
            context.skills.heldItems.addElement(purchased);
            return true;
        } else {
            Dialog.of(context).show(context.texts[39], null, 2);
        }
        return false;
    }

    /**
     * Carries out an upgrade: the cost is taken, the matching equipped placement is swapped for
     * the new item, the two materials are spent, and the upgrade list is rebuilt. It reads
     * optionTable[cursor], so it must run before buildOptions changes the table.
     */
    private void replaceEquipped(byte[][] slots, short price) {
        // Upgrading costs half the price, and the money never goes below zero.
        context.skills.money -= price / 2;
        if (context.skills.money < 0) {
            context.skills.money = 0;
        }
        // Records whether any equipped placement was swapped, which decides how the base item is
        // removed below.
        int found = 0;
        // Scans the six placements for the first one whose stored id, less 1, equals the base slot
        // and whose byte 1 equals the new item's byte 1.
        for (int s = 0; s < 6; s++) {
            if (slots[0][0] != context.skills.placements[s][0] - 1 || context.skills.placements[s][1] != optionTable[cursor][1]) {
                continue;
            }
            // The old item's effect is removed with -1 before the placement changes, and the new
            // one is applied with +1 after, so stats are not counted twice.
            applyEffect(context.skills.placements[s][0] - 1, context.skills.placements[s][3], -1, context.skills.placements[s][1]);
            if (context.skills.placements[s][3] < 5) {
                // Placements whose byte 3 is below 5 also update entry 9 in the reader, using the
                // new id plus 9.
                reader.setEntry(9, optionTable[cursor][0] + 9);
            }
            // Placements hold id + 1, which is why the match above and the effect calls subtract
            // 1.
            context.skills.placements[s][0] = (byte) (optionTable[cursor][0] + 1);
            context.skills.placements[s][1] = optionTable[cursor][1];
            context.skills.placements[s][2] = 1;
            context.skills.placements[s][3] = optionTable[cursor][3];
            // Mirrors the placement into stats, starting at offset 14.
            context.skills.stats[s + 14] = context.skills.placements[s][0];
            applyEffect(context.skills.placements[s][0] - 1, context.skills.placements[s][3], 1, context.skills.placements[s][1]);
            found = 1;
            // Only the first matching placement is replaced.
            break;
        }
        // The materials are spent by passing negated required counts, using the same +18 id offset
        // as the checks in onKey.
        useItem(slots[1][0] + 18, 10, -slots[1][1], 0);
        useItem(slots[2][0] + 18, 10, -slots[2][1], 0);
        // When nothing equipped matched, the base item is taken from the holdings instead, and the
        // new item is added the usual way.
        if (found == 0) {
            useItem(slots[0][0], 0, -1, slots[0][3]);
            acquireItem(optionTable[cursor]);
        }
        if (optionTable[cursor][3] < 8 && optionTable[cursor][0] < context.skills.discovered.length) {
            context.skills.discovered[optionTable[cursor][0]] = 1;
        }
        // The detail view is closed because the row at the cursor changes once the list is
        // rebuilt.
        detailView = 0;
        // The upgrade list and its count are rebuilt, because the owned optionTable changed.
        buildOptions(3);
        itemCount = (short) optionTable.length;
        itemCount += 9;
        // texts[88] is shown after every upgrade, whether or not the base item was equipped.
        Dialog.of(context).show(context.texts[88], null, 2);
    }
}
