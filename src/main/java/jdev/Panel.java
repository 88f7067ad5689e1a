package jdev;

import java.util.Vector;

/**
 * An actor on the map: the player (SkillPanel), a monster or a character to talk to. stats holds
 * 0/1 the position in px, 3/4 HP and MP, 5/6 their maxima, 7/8 attack and defence, 9 the
 * experience it gives, 10 its material drop, 11 its money, 14-19 the equipped item rows + 1.
 */
public class Panel
{
    protected GameCanvas canvas;
    protected short[] stats;
    /** Equipment bonuses: 5/6 HP/MP, 10/11 attack, 12 defence. */
    protected short[] totals;
    protected short[] resistances;
    /** 0/1 tile, 2/3 respawn tile, 5 level, 6 frame, 7 animation, 9 facing, 10 state, 11 previous facing, 12 combo, 21/22 speed, 31/32 base speed. */
    protected byte[] attrs;
    /** Per skill id: [1] level, [2] cooldown in s, [4] progress towards it. */
    protected byte[][] skills;
    /** 7: MP regeneration in percent; 8-13 timed bonuses. */
    protected short[] bonuses;
    protected Vector effects;
    protected short[][][] animations;
    protected short[] hitBox;
    /** width << 16 | height << 24 */
    protected int sizeInfo;
    protected Sprite[] portraits;
    /** Bits: 1 monster, 2 talkable. */
    protected int type;
    protected boolean visible = true;
    protected boolean frozen;
    protected boolean controllable;
    protected int skillPoints;
    /** Ticks of safety left. */
    protected int timer;

    public Panel(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /** Clears the actor; the player (true) also takes its data and skills. */
    final void initialize(boolean player)
    {
        stats = new short[20];
        totals = new short[20];
        resistances = new short[8];
        attrs = new byte[48];
        skills = new byte[22][5];
        bonuses = new short[14];
        effects = new Vector();
        hitBox = new short[] { -16, -16, 16, 16 };
        controllable = player;
        if (player)
        {
            canvas.world.spawn(this, 0);
            for (int i = 0; i <= canvas.reader.skillInfo.size() / 2 - 2; ++i)
            {
                skills[i][0] = (byte) i;
                skills[i][1] = 1;
                skills[i][2] = (byte) DataReader.readField(canvas.reader.skillInfo, i, 2, 0, null, false);
                skills[i][4] = skills[i][2];
            }
        }
    }

    /** Sets the level and the HP and MP maxima from it and the equipment, refilling both. */
    final void applyLevel(int level, int unused, int unusedPoints, boolean unusedFlag)
    {
        attrs[5] = (byte) level;
        stats[5] = (short) (80 + level * 20 + totals[5]);
        stats[6] = (short) (30 + level * 10 + totals[6]);
        stats[3] = stats[5];
        stats[4] = stats[6];
    }

    /** Faces dir and enters state, from its first frame; the animation is state * 4 + dir where the sheet has it. */
    final void setAction(int dir, int prevDir, int state)
    {
        attrs[9] = (byte) dir;
        attrs[11] = (byte) prevDir;
        attrs[10] = (byte) state;
        attrs[6] = 0;
        int anim = state * 4 + dir;
        attrs[7] = (byte) (animations != null && anim < animations.length && animations[anim] != null ? anim : dir);
    }

    /** A frame's flags from the sheet; bit 1 marks frames in which the actor can inspect. */
    final int frameFlags(int anim, int frame, int unused, int unusedValue)
    {
        return animations[anim][frame][5];
    }

    /** Opens the map's chests inside box {x1, y1, x2, y2}: each grants its reward once. */
    final void triggerEvents(short[] box, int state, byte unused)
    {
        for (int i = 0; i < canvas.world.events.size(); ++i)
        {
            short[] e = (short[]) canvas.world.events.elementAt(i);
            short[] xy = canvas.placeAt(e[1], e[2], new short[2]);
            if (e[6] == 0 && xy[0] >= box[0] && xy[0] <= box[2] && xy[1] >= box[1] && xy[1] <= box[3])
            {
                e[6] = 1;
                canvas.skills.grantReward(e[4], e[3], e[5]);
            }
        }
    }
}
