/*
 * Plays the game through the real canvas: each test takes a fresh Game, puts the player on a known
 * map, tile and facing with world.enter, then presses keys once or holds them for some ticks, and
 * checks positions, stats, bag and the map index from getState(2, 0, false). The monster tests use
 * facingAWolf, which relies on World.enter adding the player first and map 4's first monster
 * second. Two tests sleep in real time to check a cooldown, so they take several seconds.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

import sms.Billing;

/** The jobs of the play view, driven by keys through the real canvas. */
public class PlayTest
{
    @Test
    public void aDirectionFirstTurnsThenWalksAndCharactersBlockTheWay() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // One tick of up only turns the player to facing 2, with y still 115; holding on moves it.
        g.hold(-1, 1);
        assertEquals(2, p.attrs[9]);
        assertEquals(115, p.stats[1]);
        g.hold(-1, 5);
        assertTrue(p.stats[1] < 115);
        g.canvas.world.enter(0, 8, 8, 0);
        // From tile 8, 8 walking left stops against the merchant, whatever the number of ticks
        // past that point.
        g.hold(-3, 20);
        assertTrue("the merchant at x 55 blocks", p.stats[0] >= 65 && p.stats[0] < 70);
    }

    @Test
    public void exitsLeadBetweenTheTownsAndTheField() throws Exception
    {
        Game g = new Game();
        g.canvas.world.enter(0, 20, 24, 0);
        // From 20, 24 on map 0, down crosses the exit to the field (map 4); right leads to map 2
        // and left back through the field to map 0; the tick counts only need to be long enough.
        g.hold(56, 3);
        assertEquals(4, g.canvas.getState(2, 0, false));
        g.hold(54, 70);
        assertEquals(2, g.canvas.getState(2, 0, false));
        g.hold(52, 40);
        assertEquals(4, g.canvas.getState(2, 0, false));
        g.hold(52, 70);
        assertEquals(0, g.canvas.getState(2, 0, false));
    }

    @Test
    public void talkingOpensTheShopsAndTheQuestOffer() throws Exception
    {
        Game g = new Game();
        g.canvas.world.enter(0, 6, 8, 3);
        g.key(53);
        assertTrue(g.canvas.screen instanceof ShopMenu);
        assertEquals(0, MenuPanel.displayMode);
        // The 5 that talks starts no swing: attrs[10], which is 3 during a swing, stays 0.
        assertEquals(0, g.player().attrs[10]);
        g.key(-7);
        assertNull(g.canvas.screen);
        g.canvas.world.enter(0, 16, 8, 1);
        // One tick beside the smith shows the hint, and -5 then opens the smith's first menu,
        // displayMode 1.
        g.ticks(1);
        assertTrue(g.canvas.hint.visible);
        g.key(-5);
        assertEquals(1, MenuPanel.displayMode);
        g.key(-7);
        g.canvas.world.enter(0, 11, 7, 2);
        // The quest offer is an ItemListScreen in displayMode 11; accepting sets entries[11][0] to
        // 1 and closes it, and talking again shows the log, displayMode -1.
        g.key(53);
        assertTrue(g.canvas.screen instanceof ItemListScreen);
        assertEquals(11, MenuPanel.displayMode);
        g.key(53);
        assertEquals(1, g.canvas.entries[11][0]);
        assertNull(g.canvas.screen);
        g.key(53);
        assertTrue(g.canvas.screen instanceof ItemListScreen);
        assertEquals(-1, MenuPanel.displayMode);
    }

    @Test
    public void theChestOnMapTwoGivesItsRewardOnce() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        g.canvas.world.enter(2, 15, 21, 2);
        // World keeps its chest list for its whole life, with the opened flag at index 6, so
        // leaving for map 4 and coming back does not refill the chest.
        g.key(53);
        assertEquals(3, p.inventory[20][2]);
        g.key(53);
        assertEquals(3, p.inventory[20][2]);
        g.canvas.world.enter(4, 10, 14, 0);
        g.canvas.world.enter(2, 15, 21, 2);
        g.key(53);
        assertEquals(3, p.inventory[20][2]);
    }

    /** Enters the field facing the first wolf (at tile 10, 10) from the tile above it. */
    private static Panel facingAWolf(Game g)
    {
        // Index 0 of objects is always the player, so index 1 is the first npc or mon line of map
        // 4.
        g.canvas.world.enter(4, 10, 9, 0);
        return (Panel) g.canvas.world.objects.elementAt(1);
    }

    @Test
    public void fiveSwingsAtTheMonsterInFrontAndStepsTheCombo() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        Panel wolf = facingAWolf(g);
        // 5 starts a swing; five ticks bring the wolf below its 40 HP and ready a combo, and 5 one
        // tick later steps attrs[12] to 1.
        g.key(53);
        assertEquals(3, p.attrs[10]);
        g.ticks(5);
        assertTrue(wolf.stats[3] < 40);
        assertTrue(p.comboReady);
        g.ticks(1);
        g.key(53);
        assertEquals(1, p.attrs[12]);
        assertFalse(p.comboReady);
        // After eight ticks the combo's swing is running, and after 20 more no swing is left.
        g.ticks(8);
        assertEquals("the combo swings again", 3, p.attrs[10]);
        g.ticks(20);
        assertEquals(0, p.attrs[10]);
    }

    @Test
    public void theSkillCostsManaStartsItsCooldownAndHitsButNotInTown() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // In town the skill key 1 does nothing, so MP stays at 40.
        g.key(49);
        assertEquals(40, p.stats[4]);
        Panel wolf = facingAWolf(g);
        // At the wolf it costs 10 MP and leaves the wolf at 11 HP; skills[0][4] at 0 means the
        // cooldown is running, so the last press does not hit.
        g.key(49);
        assertEquals(30, p.stats[4]);
        assertEquals(11, wolf.stats[3]);
        assertEquals(0, p.skills[0][4]);
        // Putting skill 1 in slot 1 makes the paint draw its icon next to the shaded one.
        p.skillSlots[1] = 1;
        assertEquals("the next icon is drawn past the shade", 0xF08020, Game.pixel(g.paint(), 69, 305));
        g.key(49);
        assertEquals("cooling down", 11, wolf.stats[3]);
    }

    @Test
    public void theSpecialIsBehindTheBillingStandIn() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        Panel wolf = facingAWolf(g);
        // Unpaid, 0 does nothing at all: no overlay, no flag, no damage.
        g.key(48);
        assertNull(g.canvas.overlay);
        assertEquals(0, DataReader.progressFlags[3]);
        assertEquals(40, wolf.stats[3]);
        Billing.setPaid(true);
        // Paid, 0 first shows a SubScreen page and then a second overlay, each closed by 5, after
        // which progressFlags[3] is 1 and the next 0 fires the special.
        g.key(48);
        assertTrue(g.canvas.overlay instanceof SubScreen);
        g.key(53);
        assertNotNull(g.canvas.overlay);
        assertFalse(g.canvas.overlay instanceof SubScreen);
        g.key(53);
        assertNull(g.canvas.overlay);
        assertEquals(1, DataReader.progressFlags[3]);
        g.key(48);
        assertFalse(wolf.visible);
        assertEquals("all three monsters gave their experience", 2, p.attrs[5]);
    }

    @Test
    public void aDefeatedMonsterGivesExperienceItsDropAndMoney() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // Quest 11 taken with progress 2, so this kill finishes it and entries[11][0] becomes 2.
        g.canvas.entries[11][0] = 1;
        g.canvas.entries[11][4] = 2;
        Panel wolf = facingAWolf(g);
        // At 1 HP one swing over four ticks defeats the wolf, giving 30 experience, one material
        // in stack 18 and 15 money.
        wolf.stats[3] = 1;
        g.key(53);
        g.ticks(4);
        assertFalse(wolf.visible);
        assertEquals(30, p.experience[0]);
        assertEquals(1, p.inventory[18][2]);
        assertEquals(15, p.money);
        assertEquals(2, g.canvas.entries[11][0]);
        g.ticks(1);
        assertTrue("the finished quest opens the quest log", g.canvas.screen instanceof ItemListScreen);
        // applyRandomEffect draws at random, so the check is loose: after 30 draws, more than one
        // material in total.
        for (int i = 0; i < 30; ++i) p.applyRandomEffect();
        assertTrue("a random hide or ore half the time", p.inventory[18][2] + p.inventory[19][2] > 1);
    }

    @Test
    public void atNoHealthThePlayerWakesInTownWithLessExperience() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        p.experience[0] = 50;
        // Left on map 4 at 10, 11 with 3 HP, the player falls within 12 ticks, which halts the
        // canvas with one message.
        g.canvas.world.enter(4, 10, 11, 2);
        p.stats[3] = 3;
        g.ticks(12);
        assertTrue(g.canvas.halted);
        assertEquals(1, g.canvas.messages.size());
        // 30 ticks later the player wakes on map 0 at 85, 115 with full HP and MP, and between 6
        // and 10 of the 50 experience lost.
        g.ticks(30);
        assertFalse(g.canvas.halted);
        assertEquals(0, g.canvas.getState(2, 0, false));
        assertEquals(85, p.stats[0]);
        assertEquals(115, p.stats[1]);
        assertTrue(p.experience[0] >= 40 && p.experience[0] <= 44);
        assertEquals(p.stats[5], p.stats[3]);
        assertEquals(p.stats[6], p.stats[4]);
    }

    @Test
    public void manaRegeneratesEveryTenTicksAfterAReviveTooAndMessagesRiseAndGo() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // Over ten ticks MP rises from 10 to 12 while HP stays at 50; after resumeTurn the rate is
        // the same.
        p.stats[3] = 50;
        p.stats[4] = 10;
        g.ticks(10);
        assertEquals("HP does not regenerate", 50, p.stats[3]);
        assertEquals(12, p.stats[4]);
        p.resumeTurn();
        p.stats[4] = 10;
        g.ticks(10);
        assertEquals(12, p.stats[4]);
        // A money reward of 5 posts a message whose colour is searched for low on the left; 40
        // ticks later it is gone.
        p.grantReward(5, 4, 0);
        assertEquals(5, p.money);
        g.ticks(3);
        assertTrue(messageShown(g));
        g.ticks(40);
        assertFalse(messageShown(g));
    }

    private static boolean messageShown(Game g)
    {
        javax.microedition.lcdui.Image image = g.paint();
        for (int y = 230; y < 260; ++y)
            for (int x = 3; x < 60; ++x)
                if (Game.pixel(image, x, y) == 0xD5AFC1) return true;
        return false;
    }

    @Test
    public void enteringATownMarksItsRowAndAMenuKeepsTheCooldown() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // Entering map 2 sets column 3 of its skillTable row to 1.
        g.canvas.world.enter(2, 15, 24, 0);
        assertEquals(1, p.skillTable[2][3]);
        facingAWolf(g);
        // After the skill starts its cooldown, -7 keeps the game in the options for 2 s of real
        // time; on return the cooldown still reads 0, and only after 3.1 s more of play is it back
        // to 3.
        g.key(49);
        g.key(-7);
        Thread.sleep(2000);
        g.key(-7);
        g.ticks(1);
        assertEquals("2 s in the menu do not count", 0, p.skills[0][4]);
        Thread.sleep(3100);
        g.ticks(1);
        assertEquals(3, p.skills[0][4]);
    }

    @Test
    public void skillCostsHaveTheirSpecialCasesAndALuckyUseMakesTheNextFree() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        facingAWolf(g);
        // From 200 MP skill 4 costs 150, leaving 50.
        p.stats[4] = 200;
        p.skillSlots[0] = 4;
        g.key(49);
        assertEquals(50, p.stats[4]);
        // Skill 18 costs nothing while attrs[18] is 68.
        p.skillSlots[0] = 18;
        p.attrs[18] = 68;
        g.key(49);
        assertEquals("free while attrs[18] is 68", 50, p.stats[4]);
        // Skill 0 costs 10; with skills[6][1] at 50 that use is expected to roll a free next use,
        // which shows once skills[0][4] is set back to 3.
        p.skillSlots[0] = 0;
        p.skills[6][1] = 50;
        g.key(49);
        assertEquals(40, p.stats[4]);
        p.skills[0][4] = 3;
        g.key(49);
        assertEquals("the roll made this use free", 40, p.stats[4]);
    }

    @Test
    public void oneGainCanRaiseSeveralLevelsAndAStackStopsAt99() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // 350 experience raises three levels at once, leaving 40 toward a level that needs 330.
        p.gainExperience(350, false);
        assertEquals(3, p.attrs[5]);
        assertEquals(40, p.experience[0]);
        assertEquals(330, p.experience[1]);
        // A stack of 98 turns away a grant of 2 while grantReward still returns true, and takes a
        // grant of 1 up to 99.
        p.inventory[18][2] = 98;
        assertTrue(p.grantReward(0, 5, 2));
        assertEquals(98, p.inventory[18][2]);
        p.grantReward(0, 5, 1);
        assertEquals(99, p.inventory[18][2]);
    }

    @Test
    public void canAffordCountsCashInHundredsItemsAndStacks() throws Exception
    {
        Game g = new Game();
        SkillPanel p = g.player();
        // Kind 0 counts money in hundreds, so 299 is short of 3 and 300 is enough; kind 1 needs
        // the item in the bag.
        p.money = 299;
        assertFalse(p.canAfford(0, 0, 3));
        p.money = 300;
        assertTrue(p.canAfford(0, 0, 3));
        assertFalse(p.canAfford(1, 0, 1));
        p.grantReward(0, 0, 1);
        assertTrue(p.canAfford(1, 0, 1));
        // Kind 2 counts a stack: stack 19 holds 2, enough for 2 but not for 3; and (3, 12, 2) is
        // true on a new game.
        p.grantReward(1, 5, 2);
        assertTrue(p.canAfford(2, 19, 2));
        assertFalse(p.canAfford(2, 19, 3));
        assertTrue(p.canAfford(3, 12, 2));
    }
}
