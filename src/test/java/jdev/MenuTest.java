/*
 * Drives the menu screens of a fresh Game with key codes, then reads the screen's and the player's
 * fields; some tests call MenuPanel methods directly for prices, grid moves, option tables,
 * effects, item use and item info. Codes 48 to 57 are the characters '0' to '9', as in MIDP's
 * KEY_NUM constants. MenuPanel.displayMode is static, so it keeps its value across games until a
 * screen sets it. Billing is set unpaid by each new Game, and the one test that pays sets it back.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

import sms.Billing;

/** The jobs of the menu screens, opened and driven with keys as a player does. */
public class MenuTest
{
    @Test
    public void theInventoryMovesOverSlotsAndGridAndEquipsAPiece() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // Two weapons go into the bag; the later assertions show that the first equips as piece 1
        // and the second as piece 9.
        p.grantReward(0, 0, 1);
        p.grantReward(8, 0, 1);
        g.key(-6);
        InventoryScreen s = (InventoryScreen) g.canvas.screen;
        // Two presses of 8 move the cursor down the slots to slot 4, and a third leaves the slots
        // for the bag grid (displayMode 1).
        g.key(56);
        g.key(56);
        assertEquals(4, s.selectedSlot);
        g.key(56);
        assertEquals(1, MenuPanel.displayMode);
        g.key(-1);
        assertEquals("up from the grid's left half", 4, s.selectedSlot);
        assertEquals(0, MenuPanel.displayMode);
        g.key(56);
        // 5 on the grid opens the first bag item's details, whose first line ends, after its last
        // '/', with the item's name.
        g.key(53);
        assertEquals(1, s.detailView);
        assertEquals("铁剑", s.lines[0].substring(s.lines[0].lastIndexOf('/') + 1));
        // The confirmation is an overlay, and Game.key skips the tick while an overlay is open, so
        // the next 5 answers it.
        g.key(53);
        assertTrue(g.canvas.overlay != null);
        g.key(53);
        assertEquals(1, p.placements[0][0]);
        assertEquals(1, p.stats[14]);
        assertEquals(12, p.totals[10]);
        assertEquals(9, g.canvas.reader.parts[9]);
        // The spear is now first in the bag, so the same three presses equip it; the sword goes
        // back to the bag in its place, which keeps bagUsed at 1 and raises totals[10] from 12 to
        // 15.
        g.key(53);
        g.key(53);
        g.key(53);
        assertEquals("the spear took the slot", 9, p.placements[0][0]);
        assertEquals(15, p.totals[10]);
        assertEquals("the sword went back to the bag", 0, ((byte[]) p.heldItems.elementAt(0))[0]);
        assertEquals(1, p.bagUsed);
        g.key(-7);
        assertNull(g.canvas.screen);
    }

    @Test
    public void discardingAndDrinkingAndTheReturnScroll() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        p.grantReward(0, 0, 1);
        p.grantReward(81, 6, 2);
        p.grantReward(87, 6, 1);
        // HP at 10 leaves room to see the potion heal it to 60, and quick slot 4 points at stack
        // 0, so emptying that stack must clear the slot.
        p.stats[3] = 10;
        p.skillSlots[4] = 0;
        g.key(-6);
        g.key(56);
        g.key(56);
        g.key(56);
        g.key(53);
        // In the weapon's details, 6 and 5 pick the action and ask for confirmation, and -7
        // answers no.
        g.key(54);
        g.key(53);
        g.key(-7);
        assertEquals("no keeps it", 1, p.heldItems.size());
        // Asked again and confirmed, the weapon goes, and only the two kind-6 stacks are left in
        // the bag.
        g.key(53);
        g.key(53);
        assertEquals(0, p.heldItems.size());
        assertEquals(2, p.bagUsed);
        // One potion heals 50, from 10 to 60, and leaves one of the two.
        g.key(53);
        g.key(53);
        assertEquals(60, p.stats[3]);
        assertEquals(1, p.inventory[0][2]);
        g.key(53);
        g.key(53);
        assertEquals(0, p.inventory[0][2]);
        assertEquals("the used-up potion left its quick slot", -1, p.skillSlots[4]);
        // Next in the bag is the return scroll, whose prompt is read before the final 5 uses it.
        g.key(53);
        g.key(53);
        assertTrue(g.canvas.overlay.lines[0].startsWith("使用卷轴返回白石镇"));
        // Using the scroll closes the menu and moves the player to map 2 at 155, 245, spending the
        // scroll.
        g.key(53);
        assertNull(g.canvas.screen);
        assertEquals(2, g.canvas.getState(2, 0, false));
        assertEquals(155, p.stats[0]);
        assertEquals(245, p.stats[1]);
        assertEquals(0, p.inventory[6][2]);
    }

    @Test
    public void theQuestLogListsScrollsAndShowsProgress() throws Exception
    {
        Game g = new Game();
        // Quest row 11 is marked as taken with progress 2, which the log shows as 2/3 on its last
        // line.
        g.canvas.entries[11][0] = 1;
        g.canvas.entries[11][4] = 2;
        // -7 opens the options and 1 moves round the ring to the quest log, which opens on row 1;
        // 6 steps to row 11.
        g.key(-7);
        g.key(49);
        ItemListScreen s = (ItemListScreen) g.canvas.screen;
        assertEquals(1, s.lastClick);
        g.key(54);
        assertEquals(11, s.lastClick);
        assertTrue(s.lines[s.lines.length - 1].endsWith("2/3"));
        int lines = s.lines.length;
        // 8 scrolls only when the text is taller than the visible area, so the expected cursor
        // depends on contentHeight.
        g.key(56);
        assertEquals(lines > s.contentHeight ? 1 : 0, s.cursor);
        g.key(51);
        assertTrue(g.canvas.screen instanceof OptionsScreen);
        g.key(-7);
        assertNull(g.canvas.screen);
    }

    @Test
    public void theQuestOfferIsDeclinedWithTheRightSoftKey() throws Exception
    {
        Game g = new Game();
        // On map 0, tile 11, 7 facing 2 puts the quest giver in front of the player, so 5 talks
        // and shows its offer.
        g.canvas.world.enter(0, 11, 7, 2);
        g.key(53);
        g.key(-7);
        assertNull(g.canvas.screen);
        assertEquals(0, g.canvas.entries[11][0]);
        assertEquals(-1, g.canvas.selectedEntry);
    }

    @Test
    public void theOptionsResumeToggleSoundShowPagesAndQuit() throws Exception
    {
        Game g = new Game();
        g.key(-7);
        OptionsScreen o = (OptionsScreen) g.canvas.screen;
        // With grid[1] forced to 3 and the cursor on row 2, the paint must draw the down arrow;
        // the cursor goes back to 0 before any key is pressed.
        o.grid[1] = 3;
        o.cursor = 2;
        assertEquals("the down arrow while two rows are hidden", 0xF0F0F0, Game.pixel(g.paint(), 119, 262));
        o.cursor = 0;
        g.key(53);
        assertNull("resume", g.canvas.screen);
        g.key(-7);
        // Row 1 opens a SubScreen page, which any key such as 5 closes.
        g.key(56);
        g.key(53);
        assertTrue(g.canvas.overlay instanceof SubScreen);
        g.key(53);
        assertNull(g.canvas.overlay);
        // Row 2 flips reader.showAlt and leaves the options open.
        g.key(56);
        boolean sound = g.canvas.reader.showAlt;
        g.key(53);
        assertEquals(!sound, g.canvas.reader.showAlt);
        assertTrue(g.canvas.screen instanceof OptionsScreen);
        // Row 3 is another page, closed here with -7, and row 4 quits.
        g.key(56);
        g.key(53);
        assertTrue(g.canvas.overlay instanceof SubScreen);
        g.key(-7);
        g.key(56);
        g.key(53);
        assertNull(g.canvas.screen);
        // Quitting stops the loop of the MIDlet launched by Game.start, not just the loop of this
        // test's canvas.
        assertTrue("the loop of the started MIDlet ends", waitForEnd(Game.start()));
    }

    /**
     * If that loop has ended, its tick counter moves at most once more during 200 ms.
     */
    private static boolean waitForEnd(Actions a) throws InterruptedException
    {
        int t = a.canvas.ticks[0];
        Thread.sleep(200);
        return a.canvas.ticks[0] <= t + 1;
    }

    /** Talks to the merchant (mode 0) or the smith (mode 1). */
    private static ShopMenu shop(Game g, int mode) throws InterruptedException
    {
        // Map 0 at 6, 8 facing 3 puts the merchant in front and 16, 8 facing 1 the smith; 5 then
        // talks and opens a ShopMenu.
        if (mode == 0) g.canvas.world.enter(0, 6, 8, 3);
        else g.canvas.world.enter(0, 16, 8, 1);
        g.key(53);
        return (ShopMenu) g.canvas.screen;
    }

    @Test
    public void buyingPaysAndFillsTheBagOrSaysWhyNot() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        p.money = 150;
        ShopMenu s = shop(g, 0);
        // The merchant's first row is the buy list of 14 goods, in displayMode 2.
        g.key(53);
        assertEquals(2, MenuPanel.displayMode);
        assertEquals(14, s.optionTable.length);
        // The first item costs 100 of the 150, so buying it a second time fails with a message,
        // which 5 closes.
        g.key(53);
        g.key(53);
        assertEquals(50, p.money);
        assertEquals(1, p.heldItems.size());
        assertEquals(1, p.bagUsed);
        g.key(53);
        g.key(53);
        assertEquals("too little money", "金钱不足！", g.canvas.overlay.lines[0]);
        g.key(53);
        g.key(-7);
        // -7 leaves the details and 6 moves to the next item, which goes through Billing; Billing
        // refuses while unpaid, so no overlay shows and the bag is unchanged.
        g.key(54);
        g.key(53);
        g.key(53);
        assertNull("the price-1 item goes to the billing stand-in, which refuses", g.canvas.overlay);
        assertEquals(1, p.heldItems.size());
        // Once Billing is paid, the same purchase adds the item and marks its entry discovered.
        Billing.setPaid(true);
        g.key(53);
        g.key(53);
        assertEquals(2, p.heldItems.size());
        assertEquals(1, p.discovered[2]);
        Billing.setPaid(false);
        g.key(-7);
        // A potion stack at 99 cannot take one more; 4 and 8 move to that potion ({0, 0, 1, 10}),
        // and buying it reports a full bag without charging.
        p.money = 1000;
        p.inventory[0][2] = 99;
        g.key(52);
        g.key(56);
        assertArrayEquals(new byte[] { 0, 0, 1, 10 }, s.optionTable[s.cursor]);
        g.key(53);
        g.key(53);
        assertEquals("背包已满", g.canvas.overlay.lines[0]);
        g.key(53);
        assertEquals(1000, p.money);
        // An empty stack does not help when bagUsed has reached bagSize, so the same message
        // comes.
        p.inventory[0][2] = 0;
        p.bagUsed = p.bagSize;
        g.key(53);
        assertEquals("背包已满", g.canvas.overlay.lines[0]);
        g.key(53);
        assertEquals(1000, p.money);
    }

    @Test
    public void sellingCreditsHalfAndClosesTheDetailsWhenTheBagChanges() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        p.grantReward(0, 0, 1);
        p.grantReward(81, 6, 2);
        ShopMenu s = shop(g, 0);
        // The second row is the sell list, with one row for each bag entry: the weapon and the
        // potion stack.
        g.key(56);
        g.key(53);
        assertEquals(3, MenuPanel.displayMode);
        assertEquals(2, s.optionTable.length);
        // A sale credits half the buy price: the potion costs 20 (see the price test), so each
        // sale pays 10.
        g.key(54);
        g.key(53);
        g.key(53);
        assertEquals(10, p.money);
        // One potion is left, so its details stay open and the next 5 starts another sale.
        g.key(53);
        assertEquals("the bag's count stayed: the details stay", 1, p.inventory[0][2]);
        // Selling the last potion removes the stack, which shrinks the list to the weapon.
        g.key(53);
        g.key(53);
        assertEquals(20, p.money);
        assertEquals(1, s.optionTable.length);
        assertEquals(1, p.bagUsed);
        // Two -7 presses go back to the merchant's first menu, whose third row leaves.
        g.key(-7);
        g.key(-7);
        assertEquals(0, MenuPanel.displayMode);
        g.key(56);
        g.key(56);
        g.key(53);
        assertNull("leave", g.canvas.screen);
    }

    @Test
    public void theSmithUpgradesAnEquippedPieceInPlace() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // The piece granted with id 30 is equipped as 31 in placement 1, and it is equipped before
        // the visit so that the smith upgrades what is worn.
        p.grantReward(30, 0, 1);
        g.key(-6);
        g.key(56);
        g.key(56);
        g.key(56);
        g.key(53);
        g.key(53);
        g.key(53);
        g.key(-7);
        assertEquals(31, p.placements[1][0]);
        short defence = p.totals[12];
        ShopMenu s = shop(g, 1);
        // The smith's recipe grid is displayMode 4; its first recipe has id 45, and the result is
        // piece 46.
        g.key(53);
        assertEquals(4, MenuPanel.displayMode);
        assertEquals(45, s.optionTable[0][0]);
        // With no money the check fails on money first; closing that message brings up the Billing
        // offer, which is refused while unpaid.
        g.key(53);
        g.key(53);
        assertEquals("金钱不足！", g.canvas.overlay.lines[0]);
        g.key(53);
        assertNull("then the billing offer, refused", g.canvas.overlay);
        // 100 is exactly the price, as money ends at 0; the material check comes after the money
        // check.
        p.money = 100;
        g.key(53);
        assertEquals("材料不足！", g.canvas.overlay.lines[0]);
        g.key(53);
        // Two of each material, ids 0 and 1 of kind 5, filling stacks 18 and 19, are what the
        // recipe needs.
        p.grantReward(0, 5, 2);
        p.grantReward(1, 5, 2);
        g.key(53);
        // The upgrade replaces the piece where it is worn: placement and stats[15] become 46 and
        // defence rises by 3.
        assertEquals(46, p.placements[1][0]);
        assertEquals(46, p.stats[15]);
        assertEquals(defence + 3, p.totals[12]);
        assertEquals(0, p.money);
        assertEquals(0, p.inventory[18][2]);
        assertEquals(1, p.discovered[45]);
        // Both material stacks are spent, so after the next key the bag holds nothing.
        g.key(53);
        assertEquals(0, p.bagUsed);
    }

    @Test
    public void theSmithOnANewGameOpensAnEmptyGrid() throws Exception
    {
        Game g = new Game();
        ShopMenu s = shop(g, 1);
        g.key(53);
        assertEquals(4, MenuPanel.displayMode);
        assertNull("no recipe is discovered yet", s.optionTable);
        // With no recipe discovered the grid still has nine empty cells; left from cell 0 wraps to
        // cell 8, 5 there opens no details, and -7 returns to the smith's first menu.
        g.key(-3);
        assertEquals("left wraps over the nine empty cells", 8, s.cursor);
        g.key(53);
        assertEquals(0, s.detailView);
        g.key(-7);
        assertEquals(1, MenuPanel.displayMode);
    }

    @Test
    public void theRingChangesBetweenOptionsAndQuestLogAndSkipsTheMissingScreens() throws Exception
    {
        Game g = new Game();
        g.key(-6);
        MenuPanel inventory = g.canvas.screen;
        // From the inventory, 3 and 1 leave the same screen open, because the ring's slots beside
        // it have no screen.
        g.key(51);
        assertSame("8 has no screen", inventory, g.canvas.screen);
        g.key(49);
        assertSame("6 has no screen", inventory, g.canvas.screen);
        // -7 closes the inventory and opens the options; from there 1 reaches the quest log and 3
        // comes back.
        g.key(-7);
        g.key(-7);
        g.key(49);
        assertTrue(g.canvas.screen instanceof ItemListScreen);
        g.key(51);
        assertTrue(g.canvas.screen instanceof OptionsScreen);
        g.key(-7);
        assertNull(g.canvas.screen);
    }

    @Test
    public void pricesGrowByLevelAndMaterialsAndPotionsHaveTheirOwn() throws Exception
    {
        MenuPanel m = new InventoryScreen(new Game().canvas);
        // The second byte is the level, which raises item 0 of kind 1 to 140; materials (kind 11)
        // and potions (kind 10) have their own prices, 10 and 20.
        assertEquals(140, m.getPrice(new byte[] { 0, 2, 1, 1 }, 0));
        assertEquals(10, m.getPrice(new byte[] { 18, 0, 1, 11 }, 0));
        assertEquals(20, m.getPrice(new byte[] { 0, 0, 1, 10 }, 0));
        assertEquals(100, m.getPrice(new byte[] { 1, 0, 1, 1 }, -1));
    }

    @Test
    public void navigateCyclesTheShortLastRowAndClampsPastTheEnd()
    {
        // Each call is one key from one cursor on the same grid: the short last row cycles among
        // its cells, and a move past the end stops at the last cell.
        assertEquals(9, MenuPanel.navigate(7, 3, 4, 9, 56));
        assertEquals(9, MenuPanel.navigate(8, 3, 4, 9, 54));
        assertEquals(8, MenuPanel.navigate(9, 3, 4, 9, 54));
        assertEquals(4, MenuPanel.navigate(7, 3, 4, 9, 54));
        assertEquals(3, MenuPanel.navigate(0, 3, 4, 9, 49));
    }

    @Test
    public void buildOptionsListsTheShopTheBagAndTheRecipes() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        MenuPanel m = new InventoryScreen(g.canvas);
        p.grantReward(30, 0, 1);
        p.grantReward(1, 5, 3);
        // Mode 2 lists the bag: the held piece, then the three materials granted with id 1, which
        // sit in stack 19.
        m.buildOptions(2);
        assertArrayEquals(new byte[] { 30, 0, 1, 5 }, m.optionTable[0]);
        assertArrayEquals(new byte[] { 19, 19, 3, 11 }, m.optionTable[1]);
        // Mode 3 lists recipes from discovered or held pieces, here recipe 45 for piece 30; mode 1
        // lists the merchant's 14 goods.
        m.buildOptions(3);
        assertEquals(1, m.optionTable.length);
        assertArrayEquals(new byte[] { 45, 0, 1, 5 }, m.optionTable[0]);
        m.buildOptions(1);
        assertEquals(14, m.optionTable.length);
        assertArrayEquals(new byte[] { 6, 6, 1, 10 }, m.optionTable[13]);
        // With nothing discovered or held, the recipe table becomes null, not an empty array.
        p.discovered[30] = 0;
        p.heldItems.removeAllElements();
        m.buildOptions(3);
        assertNull(m.optionTable);
    }

    @Test
    public void anEffectAddedThenRemovedLeavesTheTotalsAndASetAddsItsBonus() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        MenuPanel m = new InventoryScreen(g.canvas);
        short[] before = (short[]) p.totals.clone();
        // Item 1 at level 2 gives totals[7] 40% more of its base 3, and 3 * 40 / 100 is 1 in
        // integer division, so the total is 4.
        m.applyEffect(1, 1, 1, 2);
        assertEquals("20% a level, as the item info shows", 28, p.totals[10]);
        assertEquals(3 + 3 * 40 / 100, p.totals[7]);
        // Sign -1 takes off exactly what sign 1 added.
        m.applyEffect(1, 1, -1, 2);
        assertArrayEquals(before, p.totals);
        // Pieces 31 to 33 worn in placements 1 to 3 make a set with piece 30; each piece's 25% is
        // rounded down, so 3, 5 and 2 add 0, 1 and 0 to piece 30's own 3.
        for (int i = 0; i < 3; ++i) p.stats[15 + i] = p.placements[1 + i][0] = (byte) (31 + i);
        m.applyEffect(30, 5, 1, 0);
        assertEquals("its own 3 and the set's 25% of 3, 5 and 2", 4, p.totals[12]);
        assertEquals("the boots' resistance through the set", 5, p.resistances[0]);
    }

    @Test
    public void useItemStopsAtZeroAndAnEmptyStackBooksNothing() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        MenuPanel m = new InventoryScreen(g.canvas);
        p.grantReward(81, 6, 2);
        assertEquals(1, p.bagUsed);
        // Two potions fill one slot; -5 stops the count at 0 instead of -3 and frees the slot, and
        // a further -1 on the empty stack does not free it again.
        m.useItem(0, 10, -5, 0);
        assertEquals(0, p.inventory[0][2]);
        assertEquals(0, p.bagUsed);
        m.useItem(0, 10, -1, 0);
        assertEquals(0, p.bagUsed);
    }

    @Test
    public void itemInfoHasTheRowsOfItsKind() throws Exception
    {
        MenuPanel m = new InventoryScreen(new Game().canvas);
        // A weapon's info has ten lines, one of them its recipe row.
        m.loadItemInfo(new byte[] { 1, 0, 1, 1 }, 0, 1);
        assertEquals("1 weapon, kind, price, attack, power, strength, recipe and its three rows", 10, m.lines.length);
        assertEquals("#7铁剑", m.lines[7]);
        m.loadItemInfo(new byte[] { 49, 0, 1, 8 }, 0, 1);
        assertEquals("&", m.lines[3].substring(0, 1));
        // The potion puts 25 into descriptions[2], a stack of four materials puts its count into
        // descriptions[3] and has four lines, and a null item clears lines.
        m.loadItemInfo(new byte[] { 6, 0, 1, 10 }, 0, 2);
        assertEquals("25", m.descriptions[2]);
        assertEquals("&使用后返回白石镇", m.lines[4]);
        m.loadItemInfo(new byte[] { 19, 0, 4, 11 }, 0, 2);
        assertEquals(4, m.lines.length);
        assertEquals("4", m.descriptions[3]);
        m.loadItemInfo(null, 0, 2);
        assertNull(m.lines);
    }
}
