package jdev;

/**
 * Books the bag's cells (SkillPanel.bagUsed of bagSize) and carries out the player's blows.
 */
final class Handler
{
    private final GameCanvas canvas;

    Handler(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Whether the bag has room for n of item id (a stack stays within 99, a new cell needs a free
     * one), booking the cell the addition takes; with commit the caller has already added it.
     */
    final boolean addItem(int id, int kind, int n, boolean commit)
    {
        SkillPanel s = canvas.skills;
        if (kind > 9 && s.inventory[id][2] + (commit ? 0 : n) > 99) return false;
        boolean newCell = kind <= 9 || s.inventory[id][2] == (commit ? n : 0);
        if (newCell && !commit && s.bagUsed >= s.bagSize) return false;
        if (newCell) ++s.bagUsed;
        return true;
    }

    /** Books a removal of delta, freeing the cell it empties. */
    final void record(int id, int kind, int delta, boolean unused)
    {
        SkillPanel s = canvas.skills;
        if (kind <= 9 ? delta < 0 : s.inventory[id][2] > 0 && s.inventory[id][2] + delta <= 0) --s.bagUsed;
    }

    /** No casting in towns; elsewhere the skill hits what is in front with its power. */
    final boolean castSkill(Panel player, byte[] row, int dir)
    {
        if (!canvas.skills.isActionMode()) return false;
        strike(player, 40, DataReader.readField(canvas.reader.skillInfo, row[0], 1, 0, null, false) * row[1]);
        return true;
    }

    /** The special hits every monster on the map. */
    final void useSpecial(int dir)
    {
        for (int i = 0; i < canvas.world.objects.size(); ++i)
        {
            Panel m = (Panel) canvas.world.objects.elementAt(i);
            if (m.visible && (m.type & 1) != 0) hurt(m, 100);
        }
    }

    /** Hits the monster within reach in front of the attacker; false when there is none. */
    final boolean strike(Panel attacker, int reach, int power)
    {
        short[] xy = canvas.nextPosition(attacker.stats[0], attacker.stats[1], reach / 2, attacker.attrs[9]);
        Panel m = canvas.findObject(xy[0], xy[1], reach, reach, attacker, true, null, 1);
        if (m == null) return false;
        hurt(m, power);
        return true;
    }

    /** A defeated monster gives its experience, its material and its money. */
    private void hurt(Panel m, int power)
    {
        m.stats[3] -= Math.max(1, power - m.stats[8]);
        if (m.stats[3] > 0) return;
        m.visible = false;
        SkillPanel s = canvas.skills;
        s.gainExperience(m.stats[9], false);
        s.grantReward(m.stats[10], 5, 1);
        s.grantReward(m.stats[11], 4, 0);
    }
}
