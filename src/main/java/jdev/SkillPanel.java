/*
 * Runs the controllable panel: it turns key presses into moves, skill casts and combo steps,
 * tracks experience, money, inventory and quest progress, and draws the status display (hp, mana,
 * experience, skill cooldowns and floating messages). Each update call counts down the current
 * effect, finishes cooldowns, scrolls messages, regenerates hp and mana, then handles the key;
 * step moves the panel along its facing unless another object is in the way. grantReward routes
 * stackable rewards into inventory rows and others into heldItems, reporting each through
 * showMessage. cooldownStamps is shared by update, paint and markCooldowns, which is called with
 * true when pausing and with false when resuming.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillPanel extends Panel
{
    protected byte[] skillSlots; // equipped skill per slot, -1 = empty
    protected boolean comboReady;
    protected Vector heldItems = new Vector(); // non-stackable items held
    protected byte[][] placements = new byte[6][4];
    protected byte[][] inventory = new byte[82][4]; // stackable items carried

    protected byte bagSize = 10;

    protected byte bagUsed = 0;
    protected byte[] discovered = new byte[65]; // which items have been discovered

    protected int[] experience = { 0, 100 }; // current & needed for the next level
    /**
     * The size stays even because showMessage adds and update removes whole pairs, so message k is
     * at index 2k and its entry at 2k+1.
     */
    private Vector floatingTexts = new Vector(); // pairs of message and {y position, colour}
    private DataReader reader;

    private boolean nextUseCosts = true; /**< True if the next skill use costs energy. */

    private long[][] cooldownStamps = new long[5][2];	// [n][0] = cooldown start, [n][1] = elapsed part kept while paused

    protected int money = 0;
    protected short level = 0;
    protected short[] maxStats = new short[5];
    /**
     * paint divides by [0] while countdown is positive, so [0] must be nonzero then.
     */
    protected short[] statusValues = new short[5]; // [0] = total, [1] = progress, [2] = shown value, [4] = bar type
    /**
     * update decrements it once per call and clears canvas.effectActive when it reaches zero;
     * paint shows the status bar only while it is positive.
     */
    protected byte countdown = 0; // >0 = counting towards the end of the current effect
    protected byte selectedIndex = -1;
    protected byte tier = 0,
                       activeSlot = 0;
    protected byte status;

    protected byte[][] costTable = { {30, 20, 3, 3, 3},
            {6, 4, 3, 6, 1},
            {2, 8, 2, 2, 6 }
    };

    // [0] = skill id, [3] = active flag
    protected byte[][] skillTable = { {0, 8, 11, 2},
        { 1, 5, 21, 2 },
        { 2, 15, 24, 2 },
        { 3, 14, 12, 0 },
        { 9, 14, 25, 2 },
        { 10, 14, 28, 2 }
    };

    public SkillPanel(GameCanvas canvas)
    {
        super(canvas);

        // Kept so showMessage, update, paint and applyRandomEffect can reach the reader without
        // going through canvas.
        this.reader = canvas.reader;

        initialize(true);
    }

    /**
     * Adds experience and then handles every level-up the total now covers, so one large gain can
     * raise several levels in a row. minus set skips the multiplier, so the amount is added as
     * given, negative amounts included.
     */
    final void gainExperience(int amount, boolean minus)
    {
        // The multiplier is progressFlags[1] + 1: with progressFlags[1] = 1, a gain of 50 adds
        // 100.
        if (!minus) experience[0] += amount * (DataReader.progressFlags[1] + 1);
        else experience[0] += amount;

        // experience[1] only grows inside the loop, so each pass raises the bar and the loop ends.
        while (experience[0] >= experience[1]) // level up, keeping the remaining experience
        {
            // Sets event flag 6 once attrs[5] reaches 15, but only while flags 3 and 6 are both
            // still clear and no bonus level is pending.
            if (DataReader.progressFlags[2] == 0 && attrs[5]>=15
                && canvas.eventFlags[3]==0 && canvas.eventFlags[6]==0) canvas.eventFlags[6] = 1;
            experience[0] -= experience[1];
            // The increase uses attrs[5] as it was before applyLevel runs. Example: {250, 100}
            // with attrs[5] = 2 leaves 150 and raises the need to 100 + 20 + 100 = 220, so the
            // loop stops.
            experience[1] += attrs[5] * 10 + 100;

            // reward points
            if (DataReader.progressFlags[2] == 1)
            {
                // A pending bonus (progressFlags[2] = 1) is spent on this level: three levels and
                // three skill points, then the flag is cleared so later levels give one each.
                applyLevel(attrs[5] + 3, 1, 3, true);
                canvas.skills.skillPoints += 3;
                DataReader.progressFlags[2] = 0;
            }
            else
            {
                applyLevel(attrs[5] + 1, 1, 1, true);
                canvas.skills.skillPoints += 1;
            }
            attrs[47] = 6;

            showMessage(canvas.texts[99] + attrs[5] + canvas.texts[100]); // level up message
        }
    }

    /**
     * Puts the skill bar back to its starting layout: only the basic skill in slot 0, all other
     * slots empty (-1), status values zeroed and level data reapplied from level 1.
     */
    final void resetSkills()
    {
        // update and paint read skillSlots[0..4], so the array must exist before either runs; slot
        // 5 is never cast or drawn.
        skillSlots = new byte[6];
        statusValues = new short[5];

        attrs[13] = 1;
        applyLevel(1, 0, 0, false);

        bagUsed = 0;

        skillSlots[0] = 0; // basic skill equipped
        skillSlots[1] = -1;
        skillSlots[2] = -1;
        skillSlots[3] = -1;
        skillSlots[4] = -1;
        skillSlots[5] = -1;
        activeSlot = 0;
    }


    /**
     * Marks the first skillTable row whose column 0 equals id as active and makes that row the
     * active slot. Earlier active flags are left set, and an unknown id changes nothing.
     */
    final void selectSkill(int id)
    {
        for (int i = 0; i < skillTable.length; ++i)
        {
            if (id == skillTable[i][0])
            {
                skillTable[i][3] = 1; // mark active
                activeSlot = (byte) i;
                break;
            }
        }
    }

    /**
     * Restarts the panel after a halt: hp and mana are filled to their maximums, running effects
     * and bonuses 8..13 are dropped, speed values are restored from attrs[31] and attrs[32], and
     * the panel goes idle at its facing.
     */
    final void resumeTurn()
    {
        canvas.halted = false;

        // Fresh zero stamps discard all saved cooldown progress.
        cooldownStamps = new long[5][2];

        stats[3] = stats[5];
        stats[4] = stats[6];

        effects.removeAllElements();
        for (int i = 0; i < 6; i++) bonuses[i + 8] = 0;

        attrs[43] = 0;
        attrs[21] = attrs[31];
        attrs[22] = attrs[32];
        setAction(attrs[9], attrs[11], 0);

        // When the state is nonzero and the purchase goes through, the panel is placed at the spot
        // held in attrs[2] and attrs[3] with a timer and 1000 money, and no experience is lost.
        if(canvas.getState(2, 0, false) != 0&&
            canvas.requestPurchase(0, " IF1", 1, -1))
        {
            canvas.placeAt(attrs[2], attrs[3], stats);
            attrs[0] = attrs[2];
            attrs[1] = attrs[3];
            canvas.skills.timer = 120;
            canvas.skills.money += 1000;
			return;
        }

        // Example: with experience[1] = 200 and random(5) giving 2, the loss is 200 * 8 / 100 = 16
        // points.
        experience[0] -= experience[1] * (canvas.random(5) + 6) / 100; // lose 6..10 percent
        if(experience[0] < 0) experience[0] = 0;

        // Without a purchase, a nonzero state sends the panel into the world at fixed coordinates;
        // state 0 returns it to the position kept in attrs[2] and attrs[3].
        if(canvas.getState(2, 0, false)!= 0)
        {
            this.canvas.world.enter(0, 8, 11, 0);
        }
        else
        {
            attrs[0] = attrs[2];
            attrs[1] = attrs[3];
            canvas.placeAt(attrs[2], attrs[3], this.stats);
        }
    }

    /**
     * kind picks the reward: 4 adds money, 5 and 6 add stackable items, anything else a held
     * item. Returns false only when the handler refuses the item.
     */
    final boolean grantReward(int id, int kind, int amount)
    {
        // readField writes the item name into name[0]; it starts empty, so a failed lookup shows
        // just the amount.
        String[] name = {""};

        if(kind == 4) // points
        {
            // For kind 4 the id itself is the sum added and amount is ignored.
            this.money += id;

            showMessage(id + canvas.texts[41]);
        }
        else if (kind == 5) // stackable item
        {
            // The cap of 99 is checked before addItem so an overflowing stack adds nothing.
            // inventory has 82 rows, so id must lie in 0..63 here.
            if (inventory[id + 18][2] + amount > 99)
            {
                // A full stack still counts as handled and returns true, so callers treat it as no
                // failure.
                showMessage(canvas.texts[39]);
                return true;
            }

            // The handler must accept the change before the row is touched, so a refusal leaves
            // the inventory unchanged.
            if(!canvas.handler.addItem(id + 18, 11, amount, false))
            {
                showMessage(canvas.texts[40]);
                return false;
            }

            // Row layout: [0] row index, [1] zero, [2] count, [3] category (11 for this kind, 10
            // for kind 6).
            inventory[id + 18][0] = (byte)(id + 18);
            inventory[id + 18][1] = 0;
            // amount may be negative to take items away; only a positive amount advances quests.
            inventory[id + 18][2] += amount; // stack amount
            inventory[id + 18][3] = 11;
            // name is a one-element array that readField fills with the item name.
            DataReader.readField(canvas.reader.materialTable, id, 0, 0, name, false);

            if(amount < 0)
            {
                showMessage(name[0] + amount);
            }
            else
            {
                progressQuest(id, amount);
                showMessage(name[0] + "+" + amount);
            }
        }
        else if (kind == 6) // stackable item
        {
            // Ids of this kind sit 81 above their row, so id must lie in 81..162. Example: id 85
            // uses row 4.
            if (inventory[id - 81][2] + amount > 99)
            {
                showMessage(canvas.texts[39]);
                return true;
            }

            // Rows here are reached by id - 81, while the name below is read from itemTable by the
            // unshifted id.
            if(!canvas.handler.addItem(id - 81, 10, amount, false))
            {
                showMessage(canvas.texts[40]);
                return false;
            }

            inventory[id -81][0] = (byte)(id -81);
            inventory[id -81][1] = 0;
            inventory[id -81][2] += amount; // stack amount
            inventory[id -81][3] = 10;
            DataReader.readField(canvas.reader.itemTable, id, 0, 0, name, false);

            if(amount < 0)
            {
                showMessage(name[0] + amount);
            }
            else
            {
                showMessage(name[0] + "+" + amount);
            }
        }
        else // non-stackable item
        {
            // The handler is asked even when amount is negative, so removing a held item also
            // needs its consent.
            if(!canvas.handler.addItem(id, 1, 1, false))
            {
                showMessage(canvas.texts[39]);
                return false;
            }
            else
            {
                DataReader.readField(canvas.reader.itemTable, id, 0, 0, name, false);

                if(amount < 0) // remove the held item
                {
                    // Only the first entry with matching id and kind is removed; no match removes
                    // nothing but still shows the message.
                    for (int i = 0; i < heldItems.size(); ++i)
                    {
                        byte[] heldItem = (byte[]) heldItems.elementAt(i);

                        if(id == heldItem[0]&&
                            kind == heldItem[1])
                        {
                            heldItems.removeElementAt(i);
                            break;
                        }
                    }

                    showMessage(name[0] + amount);
                    return true;
                }

                byte[] heldItem;
                // Entry layout: [0] id, [1] kind, [2] count of 1, [3] column 1 of the item's
                // itemTable record.
                heldItem = new byte[4];
                heldItem[0] = (byte) id;
                heldItem[1] = (byte) kind;
                heldItem[2] = 1;
                heldItem[3] = (byte) DataReader.readField(reader.itemTable, id, 1, 0, null, false);
                // discovered has 65 entries, so ids beyond it are held but not marked.
                if(id < discovered.length) discovered[id] = 1;

                heldItems.addElement(heldItem);
                showMessage(name[0] + "+" + amount);
            }
        }

        return true;
    }

    /**
     * Queues a message below the visible band; update lifts it into view and drops it once it
     * passes the top. A repeat of texts[39] right after the same message is skipped.
     */
    private void showMessage(String s)
    {
        // don't stack the same "no room" message twice
        if(floatingTexts.size() > 1&& canvas.texts[39].equals(s)&&
            canvas.texts[39].equals(floatingTexts.elementAt(floatingTexts.size() - 1 - 1).toString()))
              return;

        // Each queued message starts one line lower. Example: screenHeight 320, lineHeight 16 and
        // two messages queued put the new one at 260 + 32 = 292.
        int[] entry={ DataReader.screenHeight - 60 + ((floatingTexts.size()/2) * reader.lineHeight), 0xFFFFFF };

        floatingTexts.addElement(s);
        floatingTexts.addElement(entry);
    }

    /**
     * Restores hp for indices 0..2 and mana for higher indices, by ten times column 3 of itemTable
     * row index + 81, capped at the maximum. Example: a value of 5 adds 50.
     */
    final void regenerate(int index)
    {
        byte restore = (byte) DataReader.readField(canvas.reader.itemTable, index + 81, 3, 0, null, false);

        if (index < 3)
        {
            stats[3] += restore * 10;
            if(stats[3] > stats[5]) stats[3] = stats[5];
        }
        else
        {
            stats[4] += restore * 10;
            if(stats[4] > stats[6]) stats[4] = stats[6];
        }
    }

    /** If player owns enough of something such as cash or an inventory item.
    @param target what is checked, 0 means cash.
    @param id item index.
    @param amount amount needed.*/
    final boolean canAfford(int target, int id, int amount)
    {
        // While DataReader reports a lock, nothing counts as affordable.
        if (DataReader.isLocked()) return false;

        if (target == 0) // cash
        {
            // Cash amounts are in hundreds: amount 5 needs at least 500 money.
            if (canvas.skills.money >= (amount * 100)) return true;
        }
        else if (target == 1)
        {
            if (canvas.countOwned(id, true, true) >= amount) return true;
        }
        else if (target == 2)
        {
            if(canvas.countOwned(id, false, false) >= amount)
                  return true;
        }
        else
        {
            // Any target above 2 checks the owned count of id + 7.
            if (canvas.countOwned(id + 7, false, false) >= amount)
                  return true;
        }

        return false;
    }

    /** Updates cooldowns, floating messages, regeneration and handles the pressed key.*/
    final void update(int key, boolean processKey)
    {
        // A suspended canvas, a reset in progress or a blocked canvas skips the whole tick, timers
        // and key included.
        if (canvas.suspended) return;
        if(reader.resetStep >= 0) return;
        if(canvas.blocked) return;

        if(countdown > 0&&
            --countdown <= 0)
              canvas.effectActive = false;

        // finish cooldowns whose time has passed
        for(int i=0; i < 5; ++i)
        {
            // Only slots 0..4 have cooldowns; skills[s][4] below skills[s][2] means the skill is
            // cooling down.
            if(skillSlots[i] >= 0)
            {
                if(
                    skills[skillSlots[i]][4] < skills[skillSlots[i]][2])
                {
                    // skills[s][2] is in seconds and the stamps in milliseconds; once enough time
                    // has passed, [4] is set equal to [2], which makes the slot castable again.
                    if((DataReader.currentTime() - cooldownStamps[i][0]) >= (skills[skillSlots[i]][2] * 1000))
                          skills[skillSlots[i]][4] = skills[skillSlots[i]][2];
                }
            }
        }

        // Messages disappear 30 pixels above the line where paint starts drawing them.
        int maxY = DataReader.screenHeight - 60 - 30;

        // scroll the floating messages up and fade them in
        for (int i=0; i < floatingTexts.size()/2; ++i)
        {
            canvas.dirtyFlags|=1;
            int[] entry = (int[]) floatingTexts.elementAt((i * 2) + 1);

            // Each pass lifts a message 3 pixels; below screenHeight - 60 it is still hidden.
            // Example with screenHeight 320: maxY is 230, and at y = 245 entry[1] becomes 15 * 255
            // / 30 + 140 = 267.
            if(entry[0] > maxY)
            {
                entry[0] -= 3;

                if(entry[0] < DataReader.screenHeight - 60)
                {
                    entry[1] = ((entry[0] - maxY) * (255) / 30) + 140;
                }
            }
            else
            {
                // The same index is removed twice because the first removal shifts the entry into
                // its place. The pair that moves into slot i is not visited again until the next
                // update.
                floatingTexts.removeElementAt(i * 2);
                floatingTexts.removeElementAt(i * 2);
            }
        }

        // regeneration every 10 ticks
        if (canvas.ticks[0] % 10 == 0)
        {
            // Regeneration is a percentage of the maximum with integer division. Example: max hp
            // 500 and bonuses[11] = 2 add 10, while a maximum of 40 adds nothing.
            stats[3] += stats[5] * bonuses[11] / 100;
            stats[4] += stats[6] * bonuses[7] / 100;

            if(stats[3] > stats[5]) stats[3] = stats[5];
            if(stats[4] > stats[6]) stats[4] = stats[6];
        }

        // With no key, a panel in any non-idle state returns to idle (state 0) when processKey is
        // set, and states 10 and 11 are frozen so step does not move them.
        if (key == 0) // no key pressed
        {
            canvas.dirtyFlags|=1;
            if(processKey &&
                attrs[10] != 0) setAction(attrs[9], attrs[11], 0);
            if(attrs[10] == 10||
                attrs[10] == 11)
                  frozen = true;
            return;
        }
        else
        {
            // States 8 and 5 ignore every key.
            if(attrs[10] == 8 || attrs[10] == 5) return;

            // Directions: 0 down, 1 right, 2 up, 3 left.
            int direction = -1;
            switch (key)
            {
            case -2:
            case Canvas.KEY_NUM8:
                if(canMove(attrs[10])) direction = 0;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if(canMove(attrs[10])) direction = 2;
                break;

            case Canvas.KEY_NUM0:
                {
                if(
                    DataReader.progressFlags[3] == 1) canvas.handler.useSpecial(attrs[9]);
                else if (DataReader.unlockFlags[2] < 2&&
                    canvas.requestPurchase(11, " IF11", 2, 2))
                    {
                    // The flag is set before the sub screen opens, so later presses go straight to
                    // useSpecial.
                    DataReader.progressFlags[3] = 1;
                    this.reader.subScreen = new SubScreen(canvas);
                    this.reader.subScreen.open(2);
                    this.reader.subScreen = null;

                    Dialog.of(canvas).show(canvas.texts[104], null, 2);
                }
                canvas.dirtyFlags |= 1;
                reader.refresh();
                            }break;

            case Canvas.KEY_NUM9: // skill slot 3
                // A cast needs a filled slot whose cooldown has finished.
                if (skillSlots[3] >= 0 &&
                    skills[skillSlots[3]][4] >= skills[skillSlots[3]][2])
                {
                    // A cast needs the slot filled, the cooldown finished, enough mana unless this
                    // use is free, and the handler's consent. Mana is charged only when
                    // nextUseCosts is set, then the next use is rolled.
                    if( (stats[4] >= getCost(skillSlots[3])||
                        !this.nextUseCosts)&&
                        this.canvas.handler.castSkill(this, this.skills[this.skillSlots[3]], this.attrs[9]))
                    {
                        // attrs[44] records which skill was cast last.
                        attrs[44] = skillSlots[3];
                        if(this.nextUseCosts) stats[4] -= getCost(skillSlots[3]);
                        this.nextUseCosts = rollUseCost();
                        // The stamp and the zeroed progress together start the cooldown that
                        // update finishes and paint shades.
                        cooldownStamps[3][0] = DataReader.currentTime();
                        skills[skillSlots[3]][4] = 0; // restart the cooldown
                    }
                }

                canvas.dirtyFlags |= 1;
                reader.refresh();
                break;

            case Canvas.KEY_NUM7: // skill slot 2
                if (skillSlots[2] >= 0 &&
                    skills[skillSlots[2]][4] >= skills[skillSlots[2]][2])
                {
                    // Same casting rule as slot 3, applied to slot 2.
                    if( (stats[4] >= getCost(skillSlots[2]) ||
                        !this.nextUseCosts) &&
                        this.canvas.handler.castSkill(this, this.skills[this.skillSlots[2]], this.attrs[9]))
                    {
                        attrs[44] = skillSlots[2];
                        if(this.nextUseCosts) stats[4] -= getCost(skillSlots[2]);
                        this.nextUseCosts = rollUseCost();
                        cooldownStamps[2][0] = DataReader.currentTime();
                        skills[skillSlots[2]][4] = 0; // restart the cooldown
                    }
                }

                canvas.dirtyFlags |= 1;
                reader.refresh();
                break;

            case -4:
            case Canvas.KEY_NUM6:
                if (canMove(attrs[10])) direction = 1;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                if (canMove(attrs[10])) direction = 3;
                break;

            case Canvas.KEY_NUM3: // skill slot 1
                if (skillSlots[1] >= 0 &&
                    skills[skillSlots[1]][4] >= skills[skillSlots[1]][2])
                {
                    // Same casting rule as slot 3, applied to slot 1.
                    if( (stats[4] >= getCost(skillSlots[1]) ||
                        !this.nextUseCosts) && 
                        this.canvas.handler.castSkill(this, this.skills[this.skillSlots[1]], this.attrs[9]))
                    {
                        attrs[44] = skillSlots[1];
                        if(this.nextUseCosts) stats[4] -= getCost(skillSlots[1]);
                        this.nextUseCosts = rollUseCost();
                        cooldownStamps[1][0] = DataReader.currentTime();
                        skills[skillSlots[1]][4] = 0; // restart the cooldown
                    }
                }

                canvas.dirtyFlags |= 1;
                reader.refresh();
                break;

            case -5:
            case Canvas.KEY_NUM5:
                // The fire key only acts in action mode; from states 0 or 1 it starts state 3 with
                // attrs[12] and attrs[42] cleared.
                if (isActionMode())
                {
                    if (attrs[10] == 0 ||
                        attrs[10] == 1)
                    {
                        attrs[12] = 0; // reset combo when blocking
                        attrs[42] = 0;
                        setAction(attrs[9], attrs[11], 3);
                    }

                    else if (attrs[10] == 3) // attacking
                    {
                            // A press during the last three frames adds one combo step if
                            // comboReady is set. Example: with 10 frames, frames 7 to 9 qualify.
                            // attrs[12] wraps from 3 back to 0.
                            if (attrs[6] > animations[attrs[7]].length - 4)
                            {
                                if (comboReady)
                                {
                                    attrs[12] += 1;
                                    comboReady = false;
                                }

                                if (attrs[12] > 2) attrs[12] = 0;
                            }
                    }

                    canvas.dirtyFlags |= 1;
                }

                reader.refresh();
                break;

            case Canvas.KEY_NUM1: // skill slot 0
                if (skillSlots[0] >= 0 &&
                    skills[skillSlots[0]][4] >= skills[skillSlots[0]][2])
                {
                    // Same casting rule as slot 3, applied to slot 0.
                    if( (stats[4] >= getCost(skillSlots[0]) ||
                        !this.nextUseCosts) && 
                        this.canvas.handler.castSkill(this, this.skills[this.skillSlots[0]], this.attrs[9]))
                    {
                        attrs[44] = skillSlots[0];
                        if(this.nextUseCosts) stats[4] -= getCost(skillSlots[0]);
                        this.nextUseCosts = rollUseCost();
                        cooldownStamps[0][0] = DataReader.currentTime();
                        skills[skillSlots[0]][4] = 0; // restart the cooldown
                    }
                }

                canvas.dirtyFlags |= 1;
                reader.refresh();
                break;

            case Canvas.KEY_POUND: // skill slot 4
                // Same casting rule as the other slots, with all conditions in a single test.
                if (skillSlots[4] >= 0&&
                    skills[skillSlots[4]][4] >= skills[skillSlots[4]][2]&&
                    (stats[4] >= getCost(skillSlots[4])||
                    !this.nextUseCosts)&&
                    this.canvas.handler.castSkill(this, this.skills[this.skillSlots[4]], this.attrs[9]))
                {
                    attrs[44] = skillSlots[4];
                    if(this.nextUseCosts) stats[4] -= getCost(skillSlots[4]);
                    this.nextUseCosts = rollUseCost();
                    cooldownStamps[4][0] = DataReader.currentTime();
                    skills[skillSlots[4]][4] = 0;
                }

                canvas.dirtyFlags |= 1;
                reader.refresh();
                break;
            }

            // A direction is only set when canMove allowed it; any key press clears frozen.
            if(direction >= 0)
            {
                frozen = false;

                // States 10 and 11 keep their state and only take the new facing; state 10 fixes
                // speed at 2, state 11 restores the speed from attrs[32].
                if(attrs[10] == 10 ||
                    attrs[10] == 11)
                {
                    if(attrs[10] == 10)
                          attrs[22] = 2;
                    else // ==11
                          this.attrs[22] = this.attrs[32];

                    setAction(direction, direction, attrs[10]);
                    canvas.dirtyFlags |= 1;
                }

                else if (attrs[9] != direction) setAction(direction, direction, attrs[10]); // turn
                else if (attrs[10] != 1)
                {
                    // Starting a walk resets the frame to 1; pressing the current direction while
                    // already walking changes nothing.
                    setAction(direction, direction, 1); // walk
                    attrs[6] = 1;

                    canvas.dirtyFlags |= 1;
                }
            }
        }
    }

    /**
     * Returns false, meaning the next use is free, when random(100) falls below twice the level of
     * skill 6. Example: level 10 gives a threshold of 20, so rolls 0..19 make the next use free.
     */
    private boolean rollUseCost()
    {
        // a higher skill level gives a better chance that the next use is free
        if (canvas.random(100) < (canvas.skills.skills[6][1] << 1))
              return false;

        return true;
    }

    /**
     * Movement needs the panel to be controllable and in state 0, 1, 2, 10 or 11.
     */
    private boolean canMove(byte state)
    {
        return this.controllable&&
            (state == 0 ||
            state == 1 ||
            state == 10 ||
            state == 11 ||
            state == 2);
    }

    /**
     * Moves one step unless another object blocks the next position; talking needs state 13.
     */
    final void step(int collisionResult, byte state)
    {
        byte speed = attrs[22];

        // A frozen panel keeps speed 0, so nextPosition returns its current spot.
        if(frozen) speed = 0;

        short[] xy = canvas.nextPosition(stats[0], stats[1], speed, attrs[9]);

        short x = xy[0];
        short y = xy[1];

        Panel p;
        // Bits 16..23 and 24..31 of sizeInfo give the extent passed to the search; p is the object
        // found at the target spot in mode 3.
        if((p = canvas.findObject(x, y, sizeInfo >> 16 & 0xff,  sizeInfo >>> 24, this, true, null, 3)) != null &&
            p != this)
        {
            // With state 13, a collision result of 1 and an animated object, a second search in
            // mode 2 decides whether talking starts (state 14); if it finds nothing, p is cleared
            // and the move goes ahead.
            if (collisionResult == 1&&
                p.animations != null&&
                state == 13) // talk
                {
                if((p = canvas.findObject(x, y, sizeInfo >> 16 & 0xff,  sizeInfo >>> 24, this, true, null, 2)) != null)
                {
                    canvas.hint.visible = false;
                    attrs[42] = 0;
                    setAction(attrs[9], attrs[11], 14);
                }
                else p = null;
            }
        }
        else if(p != null&&
            state == 13)
                  {
            canvas.hint.visible = false;
            attrs[42] = 0;
            setAction(attrs[9], attrs[11], 14);
        }

        // In states 13 and 10, events fire when bit 1 of the frame flags is set; the area is the
        // hit box at the position before this step's move.
        if ((state == 13 ||
            state == 10)&&
            (frameFlags(attrs[7], attrs[6], 1, collisionResult) >> 1 & 1) == 1)
        {
            short[] area=new short[4];

            area[0] = (short)(hitBox[0] + this.stats[0]);
            area[1] = (short)(hitBox[1] + this.stats[1]);
            area[2] = (short)(hitBox[2] + this.stats[0]);
            area[3] = (short)(hitBox[3] + this.stats[1]);

            triggerEvents(area, state, (byte) 1);
        }

        // Only a free target spot is taken; the tile coordinates in attrs[0] and attrs[1] are
        // recomputed from the new pixel position.
        if (p == null)
        {
            // move to the free position
            stats[0] = x;
            stats[1] = y;

            xy= canvas.toTile(this.stats[0], this.stats[1], null, true);

            this.attrs[0] = (byte) xy[0];
            this.attrs[1] = (byte) xy[1];
            canvas.dirtyFlags |= 2;
        }
    }

    /**
     * Draws the status bar while countdown is positive, then the icon frame, hp and mana bars,
     * experience bar, skill boxes with cooldown shades, and the visible messages. Nothing is drawn
     * before animations are loaded.
     */
    final void paint(Graphics g)
    {
        if(this.animations==null) return;

        int barLength=60;
        int barFrame=11;

        if(countdown > 0)
        {
            // Bar type 3 uses the wide 96-pixel bar with frames 13 and 14; all other types use 60
            // pixels with frames 11 and 12.
            if (statusValues[4] == 3)
            {
                barLength=96;
                barFrame = 13;
            }

            // Example: progress 30 of 120 on a 60-pixel bar fills 15 pixels.
            int filling = barLength * statusValues[1] / statusValues[0];
            int x=DataReader.screenWidth/2 - barLength/2;
            int y=DataReader.screenHeight- 65;

            short[] clip={ (short)x, (short)y, (short)(x + filling), (short)(y + 13) };

            // draw the filled part, then the empty rest
            canvas.reader.drawSprite(g, canvas.reader.barSprite, x, y, barFrame, -1, clip);
            // The second draw is clipped from the end of the filled part to the bar's right edge,
            // so the two frames meet without overlap.
            clip[0]=clip[2];
            clip[2] = (short)(DataReader.screenWidth/2 + barLength/2);
            canvas.reader.drawSprite(g, canvas.reader.barSprite, x, y, barFrame + 1, -1, clip);

            // border
            g.setColor(0xFFE900);
            g.drawLine(x, y - 1, x + barLength, y - 1);
            g.drawLine(x, y + 13, x + barLength, y + 13);

            canvas.reader.drawText(g, x + 25, y + 2, statusValues[2] + "", false, 4, 7);
        }

        // Draws iconImage frame 0 with indexes 0 to 13, all at the screen centre.
        for (int piece=0; piece<14; ++piece)
        {
            reader.drawSprite(g, reader.iconImage, DataReader.screenWidth/2, DataReader.screenHeight/2, 0, piece, null);
        }

        // hp and mana bars
        int width = (50 * this.stats[3] / this.stats[5]);

        // Bars are at most 50 pixels. Example: 150 of 300 hp gives 25, so the clip ends at x 59.
        // stats[5] and stats[6] must be nonzero.
        short[] hpClip={ 34, 0, (short) (34 + width), 100 };

        width = (50 * this.stats[4] / this.stats[6]);

        // The mana clip starts at 45 and its right edge is shifted by the same 11 pixels, so the
        // width matches the hp calculation.
        short[] mpClip={ 45, 0, (short) (34 + width + 11), 100 };

        reader.drawSprite(g, reader.iconImage, 45, 0, 8, 0, mpClip);
        reader.drawSprite(g, reader.iconImage, 34, 6, 8, 1, hpClip);

        // The numbers shown are read from canvas.skills' stats, not from this panel's.
        canvas.reader.drawText(g, 40, 0, this.canvas.skills.stats[3] + "", false, 6, 7);
        canvas.reader.drawText(g, 45+5, 22, this.canvas.skills.stats[4] + "", false, 6, 7);

        // experience bar
        g.setColor(0x38190F);
        // A dark 150-pixel frame holds a 146-pixel gold fill; the grey rectangle then covers the
        // part not yet earned.
        g.fillRect(34, DataReader.screenHeight - 4, 150, 4);
        g.setColor(0xFFDA38);
        g.fillRect(36, DataReader.screenHeight - 3, 150 - 4, 2);

        g.setColor(0x424242);
        // Example: 40 of 100 experience gives 58, so grey covers from x 94 for 88 pixels.
        width = ((150 - 4) * experience[0] / experience[1]);
        g.fillRect(36 + width, DataReader.screenHeight - 3, (150 - 4)-width, 2);

        // skill boxes
        for (int i=0; i < 5; ++i)
        {
            if (skillSlots[i] >= 0)
            {
                canvas.reader.drawSprite(g, canvas.reader.iconImage, 39 + i * (30), DataReader.screenHeight - 10 - 5, 1, skillSlots[i], null);

                // cooldown shade
                if(skills[skillSlots[i]][4] < skills[skillSlots[i]][2])
                {
                    // ratio is the elapsed part of the cooldown in degrees. Example: 2.5 s into a
                    // 5 s cooldown gives 180, so half the circle stays dark.
                    int ratio = (int) (DataReader.currentTime() - cooldownStamps[i][0]) * 360 /
                        (skills[skillSlots[i]][2] * 1000);

                    g.setClip(35 + (i * 30) - 3, DataReader.screenHeight - 22, 15, 15);
                    g.setColor(0x1E1E1E);
                    // The arc starts at 95 degrees and sweeps 360 - ratio, shrinking as the
                    // cooldown runs; the clip trims it to the icon box.
                    g.fillArc(31 + (i * 30) - 5, DataReader.screenHeight - 27 - 4, 28, 28, 95, 360 - ratio);
                    g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
                }
            }
        }


        // Messages are clipped to the 30-pixel band above screenHeight - 60 and are drawn only
        // once they have risen into it.
        g.setClip(0, DataReader.screenHeight-60-30, DataReader.screenWidth, 30);

        // floating messages
        for (int i=0; i < floatingTexts.size()/2; ++i)
        {
            int[] entry = (int[]) floatingTexts.elementAt((i * 2) + 1);

            if (entry[0] <= DataReader.screenHeight-60)
                  DataReader.drawText(floatingTexts.elementAt(i * 2).toString(), 3, entry[0], g, 0xD5AFC1, 0);
        }

        g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
    }

    /** Checks whether the current game state allows actions. */
    final boolean isActionMode()
    {
        // Returns true unless the state from getState(2, 0, false) is 0, 1, 2, 3, 9 or 10.
        int map = canvas.getState(2, 0, false);

        if(map != 0 &&
            map != 1 &&
            map != 2 &&
            map != 3 &&
            map != 9 &&
            map != 10)
        return true;

        return false;
    }

    /**
     * Collects materialTable ids whose column 4 has bit 0 set, stored as strings, picks one at
     * random and, half the time, grants one of it.
     */
    final void applyRandomEffect()
    {
        Vector ids=new Vector();

        // Scans indices 0 through materialTable.size()/2 - 2 inclusive.
        for (int i=0; i <= reader.materialTable.size()/2-2; ++i)
        {
            if((DataReader.readField(reader.materialTable, i, 4, 0, null, false)&1) == 1)
                ids.addElement(i + "");
        }

        if(ids.size() > 0)
        {
            // The pick is made before the coin flip, and random(10) below 5 grants one unit as a
            // kind 5 reward, which may advance quests.
            byte pick = (byte) canvas.random(ids.size());

            if (canvas.random(10) < 5)
                              grantReward((byte) Integer.parseInt(ids.elementAt(pick) +
                                  ""), 5, 1);
        }
    }

    /** Progresses an active quest that counts the given item.
     * @param id item id.
     * @param amount amount gained. */
    private void progressQuest(int id, int amount)
    {
        // Quest rows are canvas.entries 11..15: [0] 1 active or 2 completed, [2] counted item, [3]
        // target, [4] count so far.
        if (DataReader.isLocked()) return;
        int i;

        for (i=0; i<5; ++i)
        {
            if(canvas.entries[i + 11][0] ==1&& // active
                id == canvas.entries[i + 11][2])
            {
                canvas.entries[i + 11][4] += amount;

                if(canvas.entries[i + 11][4] >= canvas.entries[i + 11][3])
                {
                    canvas.entries[i + 11][0] = 2; // completed

                    // A completed quest asks for screen 9 only when no other screen is already
                    // pending.
                    if (canvas.pendingScreen == 0)
                          canvas.pendingScreen = 9;
                }

                // Only the first matching active quest is advanced.
                break;
            }
        }
    }

    /**
     * Skills 4 and 9 have fixed costs; skills 18 and 21 are free when attrs[18] is 68 and
     * otherwise use the table. All others scale a base cost from skillInfo with the skill's level.
     */
    private short getCost(int id)
    {
        if (id == 18 || id == 21)
        {
            if (attrs[18]==68)
                  return 0;
        }
        else if (id == 4)
              return 150;
        else if (id == 9)
              return 120;

        byte cost = (byte) DataReader.readField(canvas.reader.skillInfo, id, 3, 0, null, false);
        byte ratio = (byte) DataReader.readField(canvas.reader.skillInfo, id, 8, 0, null, false);

        // Example: base 20, level 3 and ratio 50 give 20 + 20 * 2 * 50 / 100 = 40.
        return (short) (cost + ((cost * (canvas.skills.skills[id][1] - 1) * ratio) / 100)); // cost grows with skill level
    }

    /**
     * Only slots that are cooling down are touched. true stores the elapsed time; false moves the
     * start so the same elapsed time carries over.
     */
    final void markCooldowns(boolean forward)
    {
        for (int i=0; i<5; ++i)
        {
            if(skillSlots[i] >= 0&&
                skills[skillSlots[i]][4] < skills[skillSlots[i]][2])
            {
                // Example: started at 1000 and paused at 4000 stores 3000; resuming at 9000 sets
                // the start to 6000, so 3000 ms still count.
                if(forward) cooldownStamps[i][1] = DataReader.currentTime() - cooldownStamps[i][0];// time elapsed since start
                else cooldownStamps[i][0] = DataReader.currentTime() - cooldownStamps[i][1];
            }
        }
    }
}
