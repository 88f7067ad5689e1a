/*
 * Draws and runs a menu panel on top of GameCanvas. drawPanel paints a framed layout from
 * DataReader layout points, and drawItemList pages through the lines and descriptions that
 * loadItemInfo builds from an item record of id, level, count and kind. buildOptions fills
 * optionTable with rows of that same shape from the item table, the player's held items and
 * stacks, or discovered recipes. applyEffect adds an item's level-scaled values, times a
 * multiplier, to the skills totals and resistances, and useItem changes what the player holds.
 * selectedIndex and displayMode are static and shared by every panel, and reset leaves for the
 * menu screen.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * paint and onKey are package-private and not final, while most instance helpers are final. The
 * base paint draws only the right soft-key label, and the base onKey reacts only to code -7.
 */
public class MenuPanel
{
    /**
     * 当前场景管理器实例
     */
    protected GameCanvas context;
    /**
     * 精灵和数据加载器实例
     */
    protected DataReader reader;
    /**
     * 当前聚焦项
     */
    protected static byte selectedIndex = -1;
    /**
     * 当前选中的格子
     */
    protected short selectedSlot = 0;
    protected short cursor = 0;
    protected short pendingTime = 0;
    protected short flashTimer = 0;
    protected short lastClick = 0;
    /**
     * 渲染的当前面板
     */
    public static byte displayMode = 0;
    protected byte detailView = 0;
    /**
     * 展示的选项
     */
    public byte[][] optionTable;
    protected byte[] grid;
    /**
     * 信息行文本
     */
    protected String[] lines;
    /**
     * 每行对应的数值文本
     */
    protected String[] descriptions;
    /**
     * 每页显示的选项个数
     */
    protected byte pageSize;
    /**
     * 显示区域的高度
     */
    protected short contentHeight;
    /**
     * 文本滚动时的偏移
     */
    protected short scrollOffset;
    /**
     * 底部标签按钮组的种类
     */
    protected byte category;
    /**
     * 当前选中的标签按钮下标
     */
    protected byte subIndex;

    /**
     * The reader is copied from context, so context.reader must already be set when a panel is
     * built. displayMode is static, so building any panel resets it to 0 for all panels, while
     * selectedIndex keeps whatever value it had. lines and descriptions start null, so
     * loadItemInfo has to run before drawItemList reads them.
     */
    public MenuPanel(GameCanvas context)
    {
        this.context = context;
        this.reader = context.reader;
        this.cursor = 0;
        this.selectedSlot = 0;
        displayMode = 0;
        this.lastClick = 0;
        this.grid = new byte[3];
        this.lines = null;
        this.descriptions = null;
        this.pageSize = 0;
        this.contentHeight = 0;
        this.subIndex = 0;
        this.detailView = 0;
        this.scrollOffset = 0;
        this.category = 0;
    }

    /**
     * 绘制画面
     */
    void paint(Graphics graphics)
    {
        // Only the right-hand label has text. This base version draws nothing else, not even
        // drawPanel's frame.
        drawSoftKeys(graphics, "", "返回");
    }

    /**
     * 处理按键
     */
    void onKey(int key)
    {
        // Key code -7 is the only one handled here. It calls reset, which changes the screen to
        // reader.menuScreen. Every other code falls through with no effect.
        if (key == -7) {
            this.reset();
        }
    }

    /**
     * 绘制通用面板
     */
    final void drawPanel(Graphics graphics, int layout, int section)
    {
        // Draws the frame for the given layout. Point 0 is the content's top-left corner and
        // point 1 is its lower edge. The three boxes around them assume the content is centred
        // horizontally. Any odd section stops after the background.
        short[] t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 0);
        // The top band covers the whole width down to point 0's y, so everything above the content
        // area is painted over.
        this.reader.drawBox(graphics, 0, 0, DataReader.screenWidth, t[1], 11044944, 18, 18, 1, 3, -1);
        // The two side boxes run from that y to the bottom of the screen, one on each edge, each
        // as wide as point 0's x. With point 0 at (16, 30) they are 16 px wide, placed at x 0 and
        // at x screenWidth - 16.
        this.reader.drawBox(graphics, 0, t[1], t[0], DataReader.screenHeight - t[1], 11044944, 18, 18, 1, 3, -1);
        this.reader.drawBox(graphics, DataReader.screenWidth - t[0], t[1], t[0], DataReader.screenHeight - t[1], 11044944, 18, 18, 1, 3, -1);
        // The top-left corner from point 0, reused for the bottom band and the content fill.
        final int left = t[0];
        final int top = t[1];
        // t is reused for point 1. Only its y is read below, so the bottom band and the content
        // fill share one edge.
        t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 1);
        // Section 1 lifts that edge by 20 px. drawItemList places its tag row at point 1's y minus
        // 20 as well, so in this section the tags start exactly at the top of the bottom band.
        if (section == 1) {
            t[1] -= 20;
        }
        // The bottom band and the content fill are as wide as the screen less both margins, since
        // left << 1 is 2 × left. With screenWidth 240 and left 16 that is 208 px.
        this.reader.drawBox(graphics, left, t[1], DataReader.screenWidth - (left << 1), DataReader.screenHeight - t[1], 11044944, 18, 18, 1, 3, -1);
        // The content fill is drawn after the bands and spans from top to the bottom band's edge,
        // so its height is t[1] - top. In section 1 it is 20 px shorter.
        this.reader.drawBox(graphics, left, top, DataReader.screenWidth - (left << 1), t[1] - top, 1248525, 18, 18, 1, 6, 0);
        if ((section & 1) != 0) {
            return;
        }
        // Layouts 0 to 4, 6 and 9 get a header strip. Layout 2 with section 0 reads points 9 and
        // 10 for its ends, and the others read points 11 and 12. The strip is 22 px tall and
        // starts 20 px above the first point's y, so it ends 2 px below that point.
        if (layout < 5 || layout == 6 || layout == 9) {
            if (layout == 2 && section == 0) {
                t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 9);
            }
            else {
                t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 11);
            }
            int startX = t[0];
            int startY = t[1];
            if (layout == 2 && section == 0) {
                t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 10);
            }
            else {
                t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 12);
            }
            this.reader.drawBox(graphics, startX, startY - 20, t[0] - startX, 22, 1248525, 18, 18, 1, 6, -1);
        }
        // The layout's own sprite is drawn after every box, so it lies over the bands, the fill
        // and the header strip.
        this.reader.drawSprite(graphics, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, -1, null);
        // For layout 9 the displayMode sprite is centred between points 5 and 6, then moved back
        // 14 px and 7 px. With point 5 at (20, 40) and point 6 at (80, 60) it lands at (36, 43),
        // or at (37, 43) when displayMode is 3. Its frame is 18 + displayMode.
        if (layout == 9) {
            t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 5);
            final int startX = t[0];
            final int startY = t[1];
            t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 6);
            this.reader.drawSprite(graphics, this.reader.sprites, startX + (t[0] - startX) / 2 - 14 + ((displayMode == 3) ? 1 : 0), startY + (t[1] - startY) / 2 - 7, 5, 18 + displayMode, null);
            t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 2);
            // The money value is drawn 8 px right of point 2 and 4 px above it, the same place the
            // layout 1 path uses.
            this.context.reader.drawText(graphics, t[0] + 8, t[1] - 4, new StringBuffer(String.valueOf(this.context.skills.money)).toString(), false, 4, 7);
        }
        if (layout == 1) {
            // bob cycles through 1, 2 and 3 as animation[0] rises, holding each value for two
            // ticks. animation[0] = 7 gives 3 % 3 + 1 = 1.
            final int bob = this.context.animation[0] / 2 % 3 + 1;
            int selectX = -1;
            int selectY = -1;
            // Six slots sit at points 18 to 23. Each gets frame 0 of sprite set 7. When stats[14 +
            // j] is positive, an iconImage frame is also drawn 7 px up and to the left of the
            // point, picked from that stat by fixed thresholds.
            for (int j = 0; j < 6; ++j) {
                t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, j + 18);
                this.reader.drawSprite(graphics, this.reader.sprites, t[0], t[1], 7, 0, null);
                if (this.context.skills.stats[j + 14] > 0 && j < 6) {
                    // Slot 0 uses stats[14]. Values below 9 give frame 0, 9 to 15 give frame 2, 16
                    // gives frame 1, 17 or 18 give frame 3, 19 gives frame 4, and anything higher
                    // gives frame 5.
                    if (j == 0) {
                        if (this.context.skills.stats[14] < 9) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 0, null);
                        }
                        else if (this.context.skills.stats[14] < 16) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 2, null);
                        }
                        else if (this.context.skills.stats[14] == 16) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 1, null);
                        }
                        else if (this.context.skills.stats[14] == 17 || this.context.skills.stats[14] == 18) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 3, null);
                        }
                        else if (this.context.skills.stats[14] == 19) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 4, null);
                        }
                        else {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 5, null);
                        }
                    }
                    else if (j == 4) {
                        // Slot 4's frame is stats[18] - 49, so stats[18] = 60 shows frame 11.
                        final int iconId = this.context.skills.stats[18] - 1;
                        this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, iconId - 48, null);
                    }
                    else if (j == 5) {
                        // Slot 5 shows frame 15 up to 75 and frame 16 above that.
                        if (this.context.skills.stats[19] <= 75) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 15, null);
                        }
                        else {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 16, null);
                        }
                    }
                    else if (j == 1) {
                        // Slots 1, 2 and 3 each have three tiers. stats[15] splits at 33 and 48
                        // into frames 6, 9 and 12. stats[16] splits at 34 and 49 into 7, 10 and
                        // 13. stats[17] splits at 35 and 50 into 8, 11 and 14.
                        if (this.context.skills.stats[15] <= 33) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 6, null);
                        }
                        else if (this.context.skills.stats[15] <= 48) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 9, null);
                        }
                        else {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 12, null);
                        }
                    }
                    else if (j == 2) {
                        if (this.context.skills.stats[16] <= 34) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 7, null);
                        }
                        else if (this.context.skills.stats[16] <= 49) {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 10, null);
                        }
                        else {
                            this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 13, null);
                        }
                    }
                    else if (this.context.skills.stats[17] <= 35) {
                        this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 8, null);
                    }
                    else if (this.context.skills.stats[17] <= 50) {
                        this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 11, null);
                    }
                    else {
                        this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, 14, null);
                    }
                }
                if (j > 5) {
                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] - 7, t[1] - 7, 2, j + 3, null);
                }
                // The selection marker is offset by 6 - bob, so it bobs with the animation. It is
                // drawn only while displayMode is 0.
                if (j == this.selectedSlot) {
                    selectX = t[0] - bob + 6;
                    selectY = t[1] - bob + 6;
                }
            }
            // selectX stays -1 when selectedSlot is outside 0 to 5, and then no marker is drawn.
            if (layout == 1 && selectX != -1 && selectY != -1 && displayMode == 0) {
                this.reader.drawSprite(graphics, this.reader.cursorImage, selectX, selectY, 5, 2, null);
            }
            // Points 14 and 15 bound the box behind portraits[0]. The sprite is centred on the
            // box's horizontal middle, 12 px above its lower edge. Its frame comes from
            // animation[0] / 2, and context.anchor is passed through.
            t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 14);
            final int startX = t[0];
            final int startY = t[1];
            t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 15);
            this.reader.drawBox(graphics, startX, startY, t[0] - startX, t[1] - startY, 16772050, 17, 17, 0, 0, 2);
            this.reader.drawSprite(graphics, this.context.skills.portraits[0], t[0] - (t[0] - startX) / 2, t[1] - 12, this.context.animation[0] / 2, -1, this.context.anchor);
            t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 2);
            this.context.reader.drawText(graphics, t[0] + 8, t[1] - 4, new StringBuffer(String.valueOf(this.context.skills.money)).toString(), false, 4, 7);
        }
    }

    /**
     * 绘制箭头
     */
    final void drawArrows(Graphics graphics, int layout, int point, int unused) {
        // The two arrows sway outward by 1 to 3 px around the given point of the layout.
        final short[] t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, point);
        final int bob = this.context.animation[0] / 2 % 3 + 1;
        // The left arrow sits 30 + bob px left of the point and the right one 15 + bob px right of
        // it, both 7 px higher. With bob 2 they are at x - 32 and x + 17.
        this.reader.drawSprite(graphics, this.reader.cursorImage, t[0] - 30 - bob, t[1] - 7, 5, 0, null);
        this.reader.drawSprite(graphics, this.reader.cursorImage, t[0] + bob + 15, t[1] - 7, 5, 1, null);
    }

    /**
     * 绘制边角图标
     */
    final void drawCorners(Graphics graphics, int x, int rightX, int height, int bottom)
    {
        // Frame 4 is drawn 18 px above bottom at x 1 and at rightX. Frame 1 is drawn at x 13 and
        // frame 2 at rightX + 12, both 4 px above bottom.
        this.reader.drawSprite(graphics, this.reader.arrowImage, 1, bottom - 18, 1, 4, null);
        this.reader.drawSprite(graphics, this.reader.arrowImage, 13, bottom - 4, 1, 1, null);
        this.reader.drawSprite(graphics, this.reader.arrowImage, rightX, bottom - 18, 1, 4, null);
        this.reader.drawSprite(graphics, this.reader.arrowImage, rightX + 12, bottom - 4, 1, 2, null);
    }

    /**
     * 绘制软键文字
     */
    static void drawSoftKeys(Graphics graphics, String left, String right)
    {
        // Static, so it can be called without a panel instance. The colour it sets stays on
        // graphics for whatever is drawn next.
        graphics.setColor(65535);
        // Both labels sit 12 px in from the sides and 2 px above the bottom.
        graphics.drawString(left, 12, DataReader.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(right, DataReader.screenWidth - 12, DataReader.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制软键文字
     */
    static void drawSoftKeysColored(Graphics graphics, String left, String right, int offset, int bottom, int color)
    {
        // Unlike drawSoftKeys, the caller chooses the colour, the inset from both sides and the
        // bottom line. offset 12 and bottom screenHeight give the same placement as drawSoftKeys.
        graphics.setColor(color);
        graphics.drawString(left, offset, bottom - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(right, DataReader.screenWidth - offset, bottom - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 计算两个布局点的纵向间距
     */
    final short measureGap(int firstLayout, int firstPoint, int secondLayout, int secondPoint, boolean ignoreAlignment) {
        // Returns the second point's y minus the first's, cut to a short. A y of 40 followed by
        // 120 gives 80, and a second point above the first gives a negative gap.
        short[] t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, firstLayout, firstPoint);
        int startY = t[1];
        t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, secondLayout, secondPoint);
        int endY = t[1];
        return (short)(endY - startY);
    }

    /**
     * 按方向切换到相邻画面
     */
    final void switchScreen(int key, int index) {
        // wrapIndex picks the neighbour among five entries from the key, and 6 is added to form
        // the screen id passed to changeScreen. A result of 0 opens screen 6 and a result of 4
        // opens screen 10.
        final int next = DataReader.wrapIndex(index, 5, key, 5);
        this.context.changeScreen(0, next + 6, true);
        // The messages Vector is emptied and trimmed right after the change, so messages from the
        // previous screen do not carry over and its spare capacity is released.
        this.context.messages.removeAllElements();
        this.context.messages.trimToSize();
    }

    /**
     * 按键在网格中移动选中项
     */
    static int navigate(int index, int rows, int columns, int last, int key) {
        // Grid navigation in row-major order; last is the last valid index. The keys 4 and 6 and the
        // negative codes grouped with them move horizontally, 2 and 8 and theirs move vertically,
        // and 1 and 3 are remapped to the horizontal codes -3/-4.
        final int column = index % columns;
        // Row-major split: with columns 4, index 7 is row 1, column 3.
        final int row = index / columns;
        int nextX = column;
        int nextY = row;
        // A key outside these cases leaves both coordinates as they are, so the start index comes
        // back unchanged unless it is past last.
        switch (key) {
            case -4: 
            case -3: 
            case Canvas.KEY_NUM4: 
            case Canvas.KEY_NUM6: {
                if (row + 1 < rows) {
                    nextX = DataReader.wrapIndex(column, columns, key, 5);
                    nextY = row;
                    break;
                }
                // On the last row, horizontal moves only cycle over last % columns + 1 cells, which
                // is the number of items in that row. For example, columns=4 and last=9 leaves 2
                // cells in the last row.
                nextX = DataReader.wrapIndex(column, last % columns + 1, key, 5);
                nextY = row;
                break;
            }
            case -2: 
            case -1: 
            case Canvas.KEY_NUM2: 
            case Canvas.KEY_NUM8: {
                if (column < last % columns + 1) {
                    nextX = column;
                    nextY = DataReader.wrapIndex(row, rows, key, 6);
                    break;
                }
                nextX = column;
                nextY = DataReader.wrapIndex(row, rows, key, 6);
                break;
            }
            case Canvas.KEY_NUM1: 
            case Canvas.KEY_NUM3: {
                final int horizontal = (key == Canvas.KEY_NUM1) ? -3 : -4;
                if (row + 1 < rows) {
                    nextX = DataReader.wrapIndex(column, columns, horizontal, 5);
                    nextY = row;
                    break;
                }
                nextX = DataReader.wrapIndex(column, last % columns + 1, horizontal, 5);
                nextY = row;
                break;
            }
        }
        // A vertical move into the short last row can land past the end; the result is clamped to
        // last. With columns=4 and last=9, moving down from index 7 gives 11, which returns 9.
        if (nextY * columns + nextX > last) {
            return last;
        }
        return nextY * columns + nextX;
    }

    /**
     * 返回菜单画面并清理状态
     */
    final void reset() {
        // The screen changes first. Then the shared focus is set to -1, the messages are emptied
        // and reader.clear runs. skills is checked for null, so reset may be called before the
        // player's skills exist. When they do exist, markCooldowns(false) is applied.
        this.context.changeScreen(0, this.reader.menuScreen, true);
        MenuPanel.selectedIndex = -1;
        this.context.messages.removeAllElements();
        this.reader.clear();
        if (this.context.skills != null) {
            this.context.skills.markCooldowns(false);
        }
    }

    /**
     * 生成选项表
     */
    final void buildOptions(int topic)
    {
        // While DataReader is locked this returns before optionTable is set to null, so the
        // previous table stays in place.
        if (DataReader.isLocked()) {
            return;
        }
        // Each topic makes two passes over the same rows. The first counts matches, and the second
        // allocates exactly that many four-byte rows and fills them. With no match optionTable
        // stays null.
        int count = 0;
        this.optionTable = null;
        if (topic == 1) {
            // The upper bound is itemTable.size() / 2 - 2 and is inclusive, so a size of 200
            // visits rows 0 to 98.
            for (int j = 0; j <= this.context.reader.itemTable.size() / 2 - 2; ++j) {
                final int shops = DataReader.readField(this.reader.itemTable, j, 12, 0, null, false);
                // Field 12 is a bit mask tested at bit position context.flags. A mask of 5 (binary
                // 101) with flags 2 gives 5 >> 2 & 1 = 1, so the row is listed.
                if ((shops >> this.context.flags & 0x1) == 0x1) {
                    ++count;
                }
            }
            if (count > 0) {
                this.optionTable = new byte[count][4];
                count = 0;
                for (int j = 0; j <= this.context.reader.itemTable.size() / 2 - 2; ++j) {
                    final int shops = DataReader.readField(this.reader.itemTable, j, 12, 0, null, false);
                    if ((shops >> this.context.flags & 0x1) == 0x1) {
                        final int kind = DataReader.readField(this.reader.itemTable, j, 1, 0, null, false);
                        // Rows from 81 on are stored with id j - 81 and the same value in column
                        // 1. Earlier rows keep id j and get 0 in column 1. Column 2 is set to 1
                        // and column 3 holds the kind from field 1.
                        if (j >= 81) {
                            this.optionTable[count][0] = (byte)(j - 81);
                            this.optionTable[count][1] = this.optionTable[count][0];
                        }
                        else {
                            this.optionTable[count][0] = (byte)j;
                            this.optionTable[count][1] = 0;
                        }
                        this.optionTable[count][2] = 1;
                        this.optionTable[count][3] = (byte)kind;
                        ++count;
                    }
                }
            }
        }
        else if (topic == 2) {
            for (int j = 0; j < this.context.skills.inventory.length; ++j) {
                if (this.context.skills.inventory[j][2] > 0) {
                    ++count;
                }
            }
            // Held items come first in the table, followed by inventory stacks with a positive
            // count.
            count += this.context.skills.heldItems.size();
            if (count > 0) {
                this.optionTable = new byte[count][4];
                count = 0;
                for (int j = 0; j < this.context.skills.heldItems.size(); ++j) {
                    final byte[] item = (byte[])this.context.skills.heldItems.elementAt(j);
                    // A held entry is copied only when its byte 2 is positive, and all four of its
                    // bytes are copied as they are.
                    if (item[2] > 0) {
                        this.optionTable[count][0] = item[0];
                        this.optionTable[count][1] = item[1];
                        this.optionTable[count][2] = item[2];
                        this.optionTable[count][3] = item[3];
                        ++count;
                    }
                }
                for (int j = 0; j < this.context.skills.inventory.length; ++j) {
                    if (this.context.skills.inventory[j][2] > 0) {
                        this.optionTable[count][0] = (byte)j;
                        // For a kind-10 stack, column 1 repeats the index j. Other stacks take
                        // field 1 of materialTable row j - 18, plus 18, so a field value of 3
                        // stores 21. getPrice reads material rows at id - 18 in the same way.
                        if (this.context.skills.inventory[j][3] == 10) {
                            this.optionTable[count][1] = (byte)j;
                        }
                        else {
                            this.optionTable[count][1] = (byte)(DataReader.readField(this.reader.materialTable, j - 18, 1, 0, null, false) + 18);
                        }
                        this.optionTable[count][2] = this.context.skills.inventory[j][2];
                        this.optionTable[count][3] = this.context.skills.inventory[j][3];
                        ++count;
                    }
                }
            }
        }
        else {
            // Recipe rows whose field 0 is -1 are skipped. Any other row is listed when either the
            // recipe itself or its base, the id held in field 0, is marked 1 in discovered.
            // discovered is indexed with base, so base must be a valid index into it.
            for (int j = 0; j < this.context.skills.discovered.length; ++j) {
                final byte base = (byte)DataReader.readField(this.reader.recipeTable, j, 0, 0, null, false);
                if (base != -1) {
                    if (this.context.skills.discovered[j] == 1 || this.context.skills.discovered[base] == 1) {
                        ++count;
                    }
                }
            }
            if (count > 0) {
                this.optionTable = new byte[count][4];
                count = 0;
                for (int j = 0; j < this.context.skills.discovered.length; ++j) {
                    final byte base = (byte)DataReader.readField(this.reader.recipeTable, j, 0, 0, null, false);
                    if (base != -1 && (this.context.skills.discovered[j] == 1 || this.context.skills.discovered[base] == 1)) {
                        this.optionTable[count][0] = (byte)j;
                        byte level = 0;
                        for (int z = 0; z < this.context.skills.heldItems.size(); ++z) {
                            final byte[] held = (byte[])this.context.skills.heldItems.elementAt(z);
                            // Column 1 becomes the highest level found for this recipe among
                            // held items and the six placements. placements store the item row
                            // plus one, hence the - 1.
                            if (base == held[0] && held[1] > level) {
                                level = held[1];
                            }
                        }
                        for (int z = 0; z < 6; ++z) {
                            if (base == this.context.skills.placements[z][0] - 1 && this.context.skills.placements[z][1] > level) {
                                level = this.context.skills.placements[z][1];
                            }
                        }
                        // Column 1 holds that highest level, or 0 when nothing matches. Column 2
                        // is 1 and column 3 is the kind from field 1 of itemTable row j.
                        this.optionTable[count][1] = level;
                        this.optionTable[count][2] = 1;
                        this.optionTable[count][3] = (byte)DataReader.readField(this.reader.itemTable, j, 1, 0, null, false);
                        ++count;
                    }
                }
            }
        }
    }

    /**
     * 绘制物品信息列表
     */
    final void drawItemList(Graphics graphics, int layout)
    {
        // Rows are centred vertically in contentHeight. With contentHeight 200 and pageSize 6,
        // (200 - 156) / 2 = 22, so the first row's top is point 0's y + 32, and each later row is
        // 26 px lower.
        short[] t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 0);
        int startY = t[1];
        int startX = t[0];
        int nextY = t[1] + 10 + (this.contentHeight - this.pageSize * 26) / 2;
        int quality = 0;
        // Row scrollOffset + j is shown for each j below pageSize, stopping early at the end of
        // lines. quality is declared outside the loop, so a line without a '#' prefix keeps the
        // last parsed quality.
        for (int j = 0; j < this.pageSize; ++j) {
            final int row = j + this.scrollOffset;
            int textStart = 0;
            if (row > this.lines.length - 1) {
                break;
            }
            // "#n" 前缀指定该行的品质颜色
            if (this.lines[row].charAt(0) == '#') {
                // Scanning starts at index 2, so index 1 is taken as a digit without a check.
                // "#12abc" gives textStart 3, quality 12 and the text "abc". A '#' line needs a
                // digit at index 1 and a non-digit after the digits, or parseInt or charAt throws.
                textStart = 2;
                while (Character.isDigit(this.lines[row].charAt(textStart))) ++textStart;
                quality = Integer.parseInt(this.lines[row].substring(1, textStart));
            }
            // '&' lines are drawn as plain text after the '&', 12 px in, in one fixed colour and
            // with no boxes. They leave quality unchanged.
            if (this.lines[row].charAt(0) == '&') {
                graphics.setColor(16730624);
                graphics.drawString(this.lines[row].substring(1), t[0] + 12, nextY, 0);
            }
            else if (row == 0) {
                // Row 0 is the header that loadItemInfo builds as level/id/kind/name. parts[0] is
                // the level, which becomes the label's quality, parts[1] is the id, parts[2] the
                // kind and parts[3] the name.
                final String[] parts = DataReader.wrapLines(this.lines[row], '/');
                byte labelQuality = (byte)Integer.parseInt(parts[0]);
                // In layout 1, frame 0 of set 7 is centred 7 px right of and below the icon's
                // corner. Kinds 10 and up show frame id of set 3 and force label quality 6. Lower
                // kinds use set 2, with thresholds on the id.
                if (layout == 1) {
                    this.reader.drawSprite(graphics, this.reader.sprites, t[0] + 14 + 7, nextY + 2 + 7, 7, 0, null);
                    final int kind = Integer.parseInt(parts[2]);
                    if (kind >= 10) {
                        labelQuality = 6;
                        this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 3, Integer.parseInt(parts[1]), null);
                    }
                    else {
                        // Kinds 3 and 8 compute the frame from the id, as id - 14 and id - 48, so
                        // id 60 with kind 8 shows frame 12. Kind 9 above 79, and any kind not
                        // listed, draws no icon.
                        switch (Integer.parseInt(parts[2])) {
                            case 1: {
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 0, null);
                                break;
                            }
                            case 2: {
                                if (Integer.parseInt(parts[1]) == 15 || Integer.parseInt(parts[1]) == 16) {
                                    if (Integer.parseInt(parts[1]) == 15) {
                                        this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 1, null);
                                        break;
                                    }
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 3, null);
                                    break;
                                }
                                else {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 2, null);
                                    break;
                                }
                            }
                            case 3: {
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, Integer.parseInt(parts[1]) - 14, null);
                                break;
                            }
                            case 4: {
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 5, null);
                                break;
                            }
                            case 5: {
                                if (Integer.parseInt(parts[1]) <= 32) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 6, null);
                                    break;
                                }
                                if (Integer.parseInt(parts[1]) <= 47) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 9, null);
                                    break;
                                }
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 12, null);
                                break;
                            }
                            case 6: {
                                if (Integer.parseInt(parts[1]) <= 33) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 7, null);
                                    break;
                                }
                                if (Integer.parseInt(parts[1]) <= 48) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 10, null);
                                    break;
                                }
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 13, null);
                                break;
                            }
                            case 7: {
                                if (Integer.parseInt(parts[1]) <= 34) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 8, null);
                                    break;
                                }
                                if (Integer.parseInt(parts[1]) <= 49) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 11, null);
                                    break;
                                }
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 14, null);
                                break;
                            }
                            case 8: {
                                this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, Integer.parseInt(parts[1]) - 48, null);
                                break;
                            }
                            case 9: {
                                if (Integer.parseInt(parts[1]) <= 74) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 15, null);
                                    break;
                                }
                                if (Integer.parseInt(parts[1]) <= 79) {
                                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 14, nextY + 2, 2, 16, null);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                else if (layout == 2) {
                    // Layout 2 draws frame 0 of set 7 and the icon both 22 px right of and 10 px
                    // below the row's corner, with the id used as the icon frame from set 1.
                    this.reader.drawSprite(graphics, this.reader.sprites, t[0] + 12 + 10, nextY + 10, 7, 0, null);
                    this.reader.drawSprite(graphics, this.reader.iconImage, t[0] + 12 + 10, nextY + 10, 1, Integer.parseInt(parts[1]), null);
                }
                // The name box starts 26 px further right than other rows, which leaves room for
                // the icon. The name uses the header's quality and the value uses the running
                // quality.
                this.drawLabelPair(graphics, t[0] + 12 + 26, nextY, parts[3], this.descriptions[row], labelQuality, quality);
            }
            else {
                // textStart skips the "#" prefix and its digits.
                this.drawLabelPair(graphics, t[0] + 12, nextY, this.lines[row].substring(textStart), this.descriptions[row], quality, quality);
            }
            nextY += 26;
        }
        // The tag row sits 20 px above point 1's y, the same edge that drawPanel raises for
        // section 1, and starts 6 px right of point 0's x. Categories 2, 3, 4 and 8 draw two tags
        // 47 px apart, 1 and 5 to 7 draw one, and any other category draws none.
        t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, layout, 1);
        t[1] -= 20;
        final int tagY = t[1];
        final int tagX = startX + 6;
        switch (this.category) {
            case 1: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[49]);
                break;
            }
            case 5: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[3]);
                break;
            }
            case 6: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[4]);
                break;
            }
            case 7: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[6]);
                break;
            }
            case 2: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[50]);
                this.drawTitleTag(graphics, tagX + 47, tagY, this.context.texts[49]);
                break;
            }
            case 3: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[51]);
                this.drawTitleTag(graphics, tagX + 47, tagY, this.context.texts[49]);
                break;
            }
            case 4: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[51]);
                this.drawTitleTag(graphics, tagX + 47, tagY, this.context.texts[49]);
                break;
            }
            case 8: {
                this.drawTitleTag(graphics, tagX, tagY, this.context.texts[54]);
                this.drawTitleTag(graphics, tagX + 47, tagY, this.context.texts[52]);
                break;
            }
        }
        if (this.category > 0) {
            // The cursor sits under the tag chosen by subIndex, 26 px in and 12 px down, plus bob.
            // subIndex 1 with bob 2 puts it at tagX + 75, tagY + 14.
            final int cursorX = tagX + 2 + 24 + this.subIndex * 47;
            final int cursorY = tagY + 12;
            final int bob = this.context.animation[0] / 2 % 3 + 1;
            this.reader.drawSprite(graphics, this.reader.cursorImage, cursorX + bob, cursorY + bob, 5, 2, null);
        }
        // The up arrow shows whenever scrolling has moved past row 0, drawn 2 px below point 0's
        // y.
        if (this.scrollOffset > 0) {
            this.reader.drawSprite(graphics, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, startY + 2, 1, 6, null);
        }
        // The down arrow shows while rows remain below the page. With 10 lines, pageSize 6 and
        // scrollOffset 4, 4 + 6 is not below 10, so the arrow is hidden. It is drawn 8 px above
        // the tag row.
        if (this.scrollOffset + this.pageSize < this.lines.length) {
            this.reader.drawSprite(graphics, this.reader.arrowImage, DataReader.screenWidth / 2 - 4, t[1] - 8, 1, 5, null);
        }
        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * 设置品质文字颜色
     */
    static void setQualityColor(Graphics graphics, int quality)
    {
        // Qualities 0 to 10 each pick a colour. Any other value, such as 12 from a "#12" prefix,
        // keeps the same default as quality 0.
        int color = 16777215;
        switch (quality) {
            case 0: {
                color = 16777215;
                break;
            }
            case 1: {
                color = 38655;
                break;
            }
            case 2: {
                color = 16766976;
                break;
            }
            case 3: {
                color = 16759771;
                break;
            }
            case 4: {
                color = 65324;
                break;
            }
            case 5: {
                color = 16767101;
                break;
            }
            case 6: {
                color = 16730624;
                break;
            }
            case 7: {
                color = 15125827;
                break;
            }
            case 8: {
                color = 3932159;
                break;
            }
            case 9: {
                color = 2102371;
                break;
            }
            case 10: {
                color = 23039;
                break;
            }
        }
        graphics.setColor(color);
    }

    /**
     * 计算物品价格
     */
    final short getPrice(byte[] item, int offset)
    {
        short price;
        // Kinds above 10 are materials, priced from field 3 of row id - 18. Kind 10 reads row id +
        // 81. Other kinds add 20% per level: base=50 at level 3 gives 50 + 50*60/100 = 80.
        if (item[3] > 10) {
            // Material rows are read at id - 18, matching how buildOptions stores inventory
            // stacks, and field 3 gives the price.
            price = (short)DataReader.readField(this.context.reader.materialTable, item[0] - 18, 3, 0, null, false);
        }
        else if (item[3] == 10) {
            price = (short)DataReader.readField(this.context.reader.itemTable, item[0] + 81, 11, 0, null, false);
        }
        else {
            final short base = (short)DataReader.readField(this.context.reader.itemTable, item[0] + offset, 11, 0, null, false);
            // The sum is cast to short after integer division. base 37 at level 1 gives 37 + 740 /
            // 100 = 37 + 7 = 44.
            price = (short)(base + base * item[1] * 20 / 100);
        }
        return price;
    }

    /**
     * 生成物品信息文本
     */
    final void loadItemInfo(byte[] item, int offset, int divisor)
    {
        // Builds lines and descriptions for item = [id, level, count, kind]. Level adds 20% per
        // step through scale. At most 20 rows fit in text, and more would throw. divisor divides
        // the price, so a divisor of 0 throws ArithmeticException.
        this.lines = null;
        this.descriptions = null;
        this.scrollOffset = 0;
        // With a null item both arrays stay null, but scrollOffset has still been reset to 0.
        if (item != null) {
            int row = 0;
            byte bonusIndex = 0;
            final int scale = item[1] * 20;
            final String[] text = new String[20];
            this.descriptions = new String[20];
            // The header joins the level, id + offset and kind with '/', and the name is appended
            // below. This gives the four parts that drawItemList splits row 0 into.
            text[0] = new StringBuffer(String.valueOf(item[1])).append("/").append(item[0] + offset).append("/").append(item[3]).toString();
            final String[] name = { "" };
            if (item[3] == 10) {
                DataReader.readField(this.context.reader.itemTable, item[0] + offset + 81, 0, 0, name, false);
                text[0] = text[0] + "/" + name[0];
                this.descriptions[0] = "";
                // The type line reads texts[26 + kind - 1], which is texts[35] for kind 10. The
                // price row shows the price divided by divisor, and the count row shows item[2].
                text[1] = new StringBuffer("#5").append(this.context.texts[26 + item[3] - 1]).toString();
                this.descriptions[1] = "";
                final short price = this.getPrice(item, offset);
                text[2] = new StringBuffer("#7").append(this.context.texts[69]).toString();
                this.descriptions[2] = new StringBuffer().append(price / divisor).toString();
                text[3] = new StringBuffer("#5").append(this.context.texts[47]).toString();
                this.descriptions[3] = new StringBuffer().append(item[2]).toString();
                row = 4;
                // Items other than 6 list up to two restore rows, from bits 0 and 1 of field 2 in
                // row id + offset + 81. The values are packed from field 3, so a mask of 2 reads
                // field 3 for the bit-1 row, and each value is shown times 10. Item 6 instead gets
                // a single '&' note from texts[101].
                if (item[0] != 6) {
                    final byte bonusBits = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset + 81, 2, 0, null, false);
                    for (int bit = 0; bit < 2; ++bit) {
                        if ((bonusBits >> bit & 0x1) == 0x1) {
                            final byte bonus = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset + 81, bonusIndex + 3, 0, null, false);
                            if (row == 0) {
                                text[row] = new StringBuffer("#5回复").append(this.context.texts[bit + 10]).toString();
                                this.descriptions[row] = new StringBuffer().append(bonus * 10).toString();
                            }
                            else {
                                text[row] = new StringBuffer("#5回复").append(this.context.texts[bit + 10]).toString();
                                this.descriptions[row] = new StringBuffer().append(bonus * 10).toString();
                            }
                            ++row;
                            ++bonusIndex;
                        }
                    }
                }
                else {
                    text[4] = new StringBuffer("&").append(this.context.texts[101]).toString();
                    this.descriptions[4] = "";
                    row = 5;
                }
            }
            else if (item[3] != 11) {
                DataReader.readField(this.context.reader.itemTable, item[0] + offset, 0, 0, name, false);
                text[0] = text[0] + "/" + name[0];
                this.descriptions[0] = "";
                // Ids 15 and 16 use texts[29] for the type line whatever their kind. Other ids use
                // texts[26 + kind - 1].
                if (item[0] != 15 && item[0] != 16) {
                    text[1] = new StringBuffer("#5").append(this.context.texts[26 + item[3] - 1]).toString();
                }
                else {
                    text[1] = new StringBuffer("#5").append(this.context.texts[29]).toString();
                }
                this.descriptions[1] = "";
                final short price = this.getPrice(item, offset);
                // The price row is coloured by level through "#"+level.
                text[2] = new StringBuffer("#").append(item[1]).append(this.context.texts[69]).toString();
                this.descriptions[2] = new StringBuffer().append(price / divisor).toString();
                row = 3;
                // Kinds below 5 show two rows, from fields 6 and 7. Kind 8 shows wrapped text and
                // no value rows. The remaining kinds show one row, from field 7.
                if (item[3] < 5) {
                    final byte attack = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, 6, 0, null, false);
                    // attack=30 at level 2 (scale=40) shows 30 + 12 = 42. Integer division truncates,
                    // and the cast to short wraps above 32767.
                    final short attackValue = (short)(attack + attack * scale / 100);
                    text[3] = new StringBuffer("#5").append(this.context.texts[15]).toString();
                    this.descriptions[3] = new StringBuffer().append(attackValue).toString();
                    final byte power = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, 7, 0, null, false);
                    final short powerValue = (short)(power + power * scale / 100);
                    text[4] = new StringBuffer("#5").append(this.context.texts[16]).toString();
                    // The second row shows the sum of both scaled values, not powerValue alone.
                    this.descriptions[4] = new StringBuffer().append(attackValue + powerValue).toString();
                    row = 5;
                }
                else if (item[3] == 8) {
                    final short[] t = this.reader.layoutPoint(null, this.reader.sprites, DataReader.screenWidth / 2, DataReader.screenHeight / 2, 6, 3);
                    final String[] wrapped = this.context.reader.wrapText(this.context.texts[item[0] + 40 + offset], DataReader.screenWidth - (t[0] << 1), false, 0, true);
                    for (int i = 0; i < wrapped.length; ++i) {
                        text[row] = new StringBuffer("&").append(wrapped[i]).toString();
                        this.descriptions[row] = "";
                        ++row;
                    }
                }
                else {
                    final byte defence = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, 7, 0, null, false);
                    final short value = (short)(defence + defence * scale / 100);
                    text[3] = new StringBuffer("#5").append(this.context.texts[17]).toString();
                    this.descriptions[3] = new StringBuffer().append(value).toString();
                    row = 4;
                }
                final int statStart = row;
                // Each set bit 0 to 4 of field 2 adds a row labelled texts[10 + bit], showing its
                // level-scaled value. The loop runs only when the mask byte is above 0, so a mask
                // with bit 7 set, which reads as negative, adds no stat rows.
                final byte statBits = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, 2, 0, null, false);
                byte statIndex = 0;
                if (statBits > 0) {
                    for (int bit = 0; bit < 5; ++bit) {
                        if ((statBits >> bit & 0x1) == 0x1) {
                            final byte stat = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, statIndex + 3, 0, null, false);
                            final short value = (short)(stat + stat * scale / 100);
                            if (row == statStart) {
                                text[row] = new StringBuffer("#5").append(this.context.texts[bit + 10]).toString();
                                this.descriptions[row] = new StringBuffer().append(value).toString();
                            }
                            else {
                                text[row] = new StringBuffer("#5").append(this.context.texts[bit + 10]).toString();
                                this.descriptions[row] = new StringBuffer().append(value).toString();
                            }
                            ++row;
                            ++statIndex;
                        }
                    }
                }
                final int effectStart = row;
                // Effect rows use bits 0 to 7 of field 8, labelled texts[18 + bit], with a '%'
                // after the value. Unlike the stat mask, a negative byte here still has its bits
                // read.
                final byte effectBits = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, 8, 0, null, false);
                for (int bit = 0; bit < 8; ++bit) {
                    if ((effectBits >> bit & 0x1) == 0x1) {
                        // row + 9 - effectStart is 9 plus the number of effect rows already added,
                        // so effect values are packed from field 9 the same way stat values are
                        // packed from field 3.
                        final byte effect = (byte)DataReader.readField(this.context.reader.itemTable, item[0] + offset, row + 9 - effectStart, 0, null, false);
                        final short value = (short)(effect + effect * scale / 100);
                        text[row] = new StringBuffer("#6").append(this.context.texts[bit + 18]).toString();
                        this.descriptions[row] = new StringBuffer(String.valueOf(value)).append("%").toString();
                        ++row;
                    }
                }
                byte[][] recipe = null;
                // Kinds below 8 that have a recipe get a heading from texts[38], then one row per
                // recipe part showing countOwned's result, a slash and the required count, such as
                // "1/3". Part 0 is the base item from itemTable. Parts 1 and 2 are materialTable
                // rows, counted with 18 added to their id.
                if (item[3] < 8 && (recipe = this.buildSlotTable(item[0] + offset, 0)) != null) {
                    text[row] = new StringBuffer("#7").append(this.context.texts[38]).toString();
                    this.descriptions[row] = "";
                    ++row;
                    for (int part = 0; part < recipe.length; ++part) {
                        if (part == 0) {
                            DataReader.readField(this.context.reader.itemTable, recipe[part][0], 0, 0, name, false);
                            text[row] = new StringBuffer("#7").append(name[0]).toString();
                            this.descriptions[row] = new StringBuffer(String.valueOf(this.context.countOwned(recipe[part][0], true, true))).append("/").append(recipe[part][1]).toString();
                        }
                        else {
                            DataReader.readField(this.context.reader.materialTable, recipe[part][0], 0, 0, name, false);
                            text[row] = new StringBuffer("#7").append(name[0]).toString();
                            this.descriptions[row] = new StringBuffer(String.valueOf(this.context.countOwned(recipe[part][0] + 18, false, true))).append("/").append(recipe[part][1]).toString();
                        }
                        ++row;
                    }
                }
            }
            else {
                // Kind 11 takes its name from materialTable row id + offset - 18. Like kind 10, it
                // shows a type row, the price over divisor and the count.
                DataReader.readField(this.context.reader.materialTable, item[0] + offset - 18, 0, 0, name, false);
                text[0] = text[0] + "/" + name[0];
                this.descriptions[0] = "";
                text[1] = new StringBuffer("#5").append(this.context.texts[26 + item[3] - 1]).toString();
                this.descriptions[1] = "";
                final short price = this.getPrice(item, offset);
                text[2] = new StringBuffer("#7").append(this.context.texts[69]).toString();
                this.descriptions[2] = new StringBuffer().append(price / divisor).toString();
                text[3] = new StringBuffer("#5").append(this.context.texts[47]).toString();
                this.descriptions[3] = new StringBuffer().append(item[2]).toString();
                row = 4;
            }
            // lines is trimmed to the rows filled. descriptions keeps 20 slots, but only indices
            // below lines.length are ever read.
            this.lines = new String[row];
            for (int i = 0; i < this.lines.length; ++i) {
                this.lines[i] = text[i];
            }
        }
    }

    /**
     * 绘制成对标签
     */
    final void drawLabelPair(Graphics graphics, int x, int y, String label, String value, int labelQuality, int valueQuality)
    {
        // Each box is as wide as its text plus 16 px and 24 px tall, with the text centred on y +
        // 12. The value box is joined by a 6 px line and drawn only for a non-empty, non-null value.
        final int labelWidth = this.reader.font.stringWidth(label) + 16;
        this.reader.drawBox(graphics, x, y, labelWidth, 24, 11044944, 0, 0, 1, 7, -1);
        setQualityColor(graphics, labelQuality);
        graphics.drawString(label, x + 8, y + 12 - this.reader.font.getHeight() / 2, 0);
        if (value.length() > 0) {
            graphics.setColor(6052956);
            graphics.drawLine(x + labelWidth, y + 12, x + labelWidth + 6, y + 12);
            // The value box starts 6 px past the label box. With a label 40 px wide, labelWidth is
            // 56, the value box starts at x + 62 and its text at x + 70.
            this.reader.drawBox(graphics, x + labelWidth + 6, y, this.reader.font.stringWidth(value) + 16, 24, 11044944, 0, 0, 1, 7, -1);
            setQualityColor(graphics, valueQuality);
            graphics.drawString(value, x + labelWidth + 6 + 8, y + 12 - this.reader.font.getHeight() / 2, 0);
        }
    }

    /**
     * 绘制标签
     */
    private void drawTitleTag(Graphics graphics, int x, int y, String text)
    {
        // The tag is not drawn at all while DataReader.isLocked(). Its text is centred on x + 23
        // and y + 11.
        if (DataReader.isLocked()) {
            return;
        }
        this.reader.drawSprite(graphics, this.reader.buttonStyle, x, y, 10, -1, null);
        DataReader.drawText(text, x + 23 - this.reader.font.stringWidth(text) / 2, y + 11 - this.reader.font.getHeight() / 2, graphics, 16769377, 8522752);
    }

    /**
     * 改变下标
     */
    final void updateSubIndex(int key) {
        // Categories 1 and 5 to 7 have one tag, so subIndex is held at 0. Categories 2, 3, 4 and 8
        // have two tags, and wrapIndex moves subIndex within a count of 2. Category 0, or any
        // other value, leaves subIndex unchanged. These groups match the tags that drawItemList
        // draws.
        switch (this.category) {
            case 1:
            case 5:
            case 6:
            case 7: {
                this.subIndex = 0;
                break;
            }
            case 2:
            case 4:
            case 8: {
                this.subIndex = (byte)DataReader.wrapIndex(subIndex, 2, key, 5);
                break;
            }
            case 3: {
                this.subIndex = (byte)DataReader.wrapIndex(subIndex, 2, key, 5);
                break;
            }
        }
    }

    /**
     * 使用或增减物品
     */
    final void useItem(int id, int kind, int delta, int level) {
        // Kinds up to 9 are individual entries in heldItems. The first entry matching id and
        // level is removed and logged with -1; delta is not applied. Kinds from 10 are stacks in
        // inventory[id][2].
        if (kind <= 9) {
            for (int j = 0; j < this.context.skills.heldItems.size(); ++j) {
                final byte[] item = (byte[])this.context.skills.heldItems.elementAt(j);
                if (item[0] == id && item[1] == level) {
                    // The removal is recorded with -1 before the entry leaves heldItems. When
                    // nothing matches both id and level, nothing is recorded.
                    this.context.handler.record(id, kind, -1, false);
                    this.context.skills.heldItems.removeElementAt(j);
                    break;
                }
            }
        }
        else {
            // A decrease on an empty stack returns before anything is recorded. Otherwise the full
            // delta is recorded first and then applied, and the result is floored at 0. A count of
            // 2 with delta -5 records -5 and stores 0.
            if (delta < 0 && this.context.skills.inventory[id][2] <= 0) {
                return;
            }
            this.context.handler.record(id, kind, delta, false);
            this.context.skills.inventory[id][2] += delta;
            if (this.context.skills.inventory[id][2] <= 0) {
                this.context.skills.inventory[id][2] = 0;
            }
        }
    }

    /**
     * 计算物品属性并累加到角色属性
     */
    final void applyEffect(int itemId, int kind, int multiplier, int level) {
        // Adds one item's stats into skills.totals and skills.resistances, scaled by the
        // multiplier; for item 68, any multiplier other than 1 takes the restore path. level is the
        // item's level. A negative itemId does nothing.
        if (itemId < 0) {
            return;
        }
        int setBonus = 0;
        final int scale = level * 20;
        // The set bonus applies only for kinds 5 to 7. It needs stats[15] to be non-zero and
        // stats[15], stats[16] and stats[17] to share the same levelOf, above 0.
        if (kind > 4 && kind < 8) {
            if (this.context.skills.stats[15] != 0 && this.context.levelOf(this.context.skills.stats[15]) > 0 && this.context.levelOf(this.context.skills.stats[15]) == this.context.levelOf(this.context.skills.stats[16]) && this.context.levelOf(this.context.skills.stats[15]) == this.context.levelOf(this.context.skills.stats[17])) {
                setBonus = 25;
            }
            if (setBonus > 0) {
                // For each slot j = 1 to 3, stats[j + 14] holds an item row plus one, and
                // placements[j][1] holds its level. A quarter of the slot's scaled defence and
                // stats is added, but its resistances are added at their full scaled value.
                for (int j = 1; j < 4; ++j) {
                    final byte statBits = (byte)DataReader.readField(this.context.reader.itemTable, this.context.skills.stats[j + 14] - 1, 2, 0, null, false);
                    final int slotScale = this.context.skills.placements[j][1] * 20;
                    final byte defence = (byte)DataReader.readField(this.context.reader.itemTable, this.context.skills.stats[j + 14] - 1, 7, 0, null, false);
                    final short value = (short)(defence + defence * slotScale / 100);
                    // value*25/100 is truncated before multiplying by the multiplier, so value 30 adds 7
                    // per unit of it. Adding and then removing with the opposite multiplier gives back
                    // exactly the same amount.
                    this.context.skills.totals[12] += value * 25 / 100 * multiplier;
                    byte statIndex = 0;
                    if (statBits > 0) {
                        for (int bit = 0; bit < 5; ++bit) {
                            if ((statBits >> bit & 0x1) == 0x1) {
                                short stat = (byte)DataReader.readField(this.context.reader.itemTable, this.context.skills.stats[j + 14] - 1, statIndex + 3, 0, null, false);
                                // Only positive stats are scaled by the slot level here. A
                                // negative stat is used as read before the quarter is taken.
                                if (stat > 0) {
                                    stat += stat * slotScale / 100;
                                }
                                this.context.skills.totals[bit + 5] += stat * 25 / 100 * multiplier;
                                ++statIndex;
                            }
                        }
                    }
                    final byte effectBits = (byte)DataReader.readField(this.context.reader.itemTable, this.context.skills.stats[j + 14] - 1, 8, 0, null, false);
                    if (effectBits > 0) {
                        byte effectIndex = 0;
                        for (int bit = 0; bit < 8; ++bit) {
                            if ((effectBits >> bit & 0x1) == 0x1) {
                                final byte effect = (byte)DataReader.readField(this.context.reader.itemTable, this.context.skills.stats[j + 14] - 1, effectIndex + 9, 0, null, false);
                                final short resistance = (short)(effect + effect * slotScale / 100);
                                this.context.skills.resistances[bit] += resistance * multiplier;
                                ++effectIndex;
                            }
                        }
                    }
                }
            }
        }
        // Kinds below 5 add field 6 to totals[10] and field 7 to totals[11]. Other kinds add field
        // 7 to totals[12].
        if (kind < 5) {
            final byte attack = (byte)DataReader.readField(this.context.reader.itemTable, itemId, 6, 0, null, false);
            // The primary values scale by level*20 percent, as the item info shows
            // (attack=40, level=2 gives 56), and so do the stat and resistance rows below.
            final short scaledAttack = (short)(attack + attack * scale / 100);
            this.context.skills.totals[10] += scaledAttack * multiplier;
            final byte power = (byte)DataReader.readField(this.context.reader.itemTable, itemId, 7, 0, null, false);
            final short scaledPower = (short)(power + power * scale / 100);
            this.context.skills.totals[11] += scaledPower * multiplier;
        }
        else {
            final byte defence = (byte)DataReader.readField(this.context.reader.itemTable, itemId, 7, 0, null, false);
            final short scaledDefence = (short)(defence + defence * scale / 100);
            this.context.skills.totals[12] += scaledDefence * multiplier;
        }
        final byte statBits = (byte)DataReader.readField(this.context.reader.itemTable, itemId, 2, 0, null, false);
        byte statIndex = 0;
        if (statBits > 0) {
            for (int bit = 0; bit < 5; ++bit) {
                if ((statBits >> bit & 0x1) == 0x1) {
                    final byte stat = (byte)DataReader.readField(this.context.reader.itemTable, itemId, statIndex + 3, 0, null, false);
                    // Same packing as loadItemInfo: set bits of field 2 take consecutive fields
                    // from 3. With stat=20 and scale=40, this adds 20 + 8 = 28 per unit of the
                    // multiplier.
                    final short scaled = (short)(stat + stat * scale / 100);
                    this.context.skills.totals[bit + 5] += scaled * multiplier;
                    ++statIndex;
                }
            }
        }
        final byte effects;
        // Kinds from 10 up skip resistances entirely. For lower kinds, each set effect bit takes
        // the next packed value from field 9 on.
        if (kind < 10 && (effects = (byte)DataReader.readField(this.context.reader.itemTable, itemId, 8, 0, null, false)) > 0) {
            byte effectIndex = 0;
            for (int bit = 0; bit < 8; ++bit) {
                if ((effects >> bit & 0x1) == 0x1) {
                    final byte effect = (byte)DataReader.readField(this.context.reader.itemTable, itemId, effectIndex + 9, 0, null, false);
                    final short resistance = (short)(effect + effect * scale / 100);
                    this.context.skills.resistances[bit] += resistance * multiplier;
                    ++effectIndex;
                }
            }
        }
        if (kind == 8) {
            if (itemId == 65) {
                // Item 65 of kind 8 adds 100 per unit of the multiplier to each of totals[15] to
                // totals[19].
                for (int bit = 0; bit < 5; ++bit) {
                    this.context.skills.totals[bit + 15] += multiplier * 100;
                }
            }
            if (itemId == 69) {
                this.context.skills.totals[5] += multiplier * 1000;
                // totals[3] is kept no greater than totals[5] after item 69 changes totals[5] by
                // 1000*multiplier.
                if (this.context.skills.totals[3] > this.context.skills.totals[5]) {
                    this.context.skills.totals[3] = this.context.skills.totals[5];
                }
            }
            // For item 68, a multiplier of 1 sets columns 2 and 4 of skills rows 0 and 4 to zero.
            // Any other multiplier sets row 0's pair to 25 - 2 × skills[1][1], so 3 gives 19. That
            // value is copied to row 4 only when skills[4][1] is positive.
            if (itemId == 68) {
                if (multiplier == 1) {
                    this.context.skills.skills[0][4] = (this.context.skills.skills[0][2] = 0);
                    this.context.skills.skills[4][4] = (this.context.skills.skills[4][2] = 0);
                }
                else {
                    this.context.skills.skills[0][4] = (this.context.skills.skills[0][2] = (byte)(25 - (this.context.skills.skills[1][1] << 1)));
                    if (this.context.skills.skills[4][1] > 0) {
                        this.context.skills.skills[4][4] = (this.context.skills.skills[4][2] = this.context.skills.skills[0][4]);
                    }
                }
            }
        }
    }

    /**
     * 读取配方表，生成所需物品及数量
     */
    final byte[][] buildSlotTable(int itemId, int level) {
        // Returns null when field 0 of the recipe row is -1; otherwise it returns three rows. Row
        // 0 is [item id, 1, item id, level]. Rows 1 and 2 hold material ids from fields 1 and 3,
        // counts from fields 2 and 4, and the material's field 1.
        byte[][] table = null;
        // Field 0 is read once to test for a recipe and read again inside the loop for row 0.
        // level is copied into column 3 of every row.
        final byte base = (byte)DataReader.readField(this.reader.recipeTable, itemId, 0, 0, null, false);
        if (base != -1) {
            table = new byte[3][4];
            for (int j = 0; j < table.length; ++j) {
                if (j == 0) {
                    final byte baseItem = (byte)DataReader.readField(this.reader.recipeTable, itemId, j, 0, null, false);
                    table[j][0] = baseItem;
                    table[j][1] = 1;
                    table[j][2] = baseItem;
                    table[j][3] = (byte)level;
                }
                else {
                    final byte material = (byte)DataReader.readField(this.reader.recipeTable, itemId, 1 + (j - 1 << 1), 0, null, false);
                    final byte count = (byte)DataReader.readField(this.reader.recipeTable, itemId, j << 1, 0, null, false);
                    table[j][0] = material;
                    table[j][1] = count;
                    // The material id is a materialTable row, so column 2 comes from that row's
                    // field 1. loadItemInfo adds 18 to column 0 of these rows when counting owned
                    // stock.
                    table[j][2] = (byte)DataReader.readField(this.reader.materialTable, material, 1, 0, null, false);
                    table[j][3] = (byte)level;
                }
            }
        }
        return table;
    }
}
