package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sms.Billing;

/**
 * The game's full-screen canvas: its state, one tick of play or of the open screen, and the
 * drawing of the map. Maps are 10 px tiles on the 240 x 320 screen.
 */
public final class GameCanvas extends Canvas
{
    static final int TILE = 10;

    final Actions actions;
    final DataReader reader;
    final World world;
    final Handler handler;
    SkillPanel skills;
    final String[] texts;
    /** Quest rows: [0] 0 hidden / 1 active / 2 done, [1] progress kind, [2] value or item id, [3] target, [4] count. */
    final byte[][] entries = new byte[16][5];
    byte selectedEntry = -1;
    int pendingScreen;
    /** Bit 0: a repaint is asked for; bit 1: the player moved. */
    int dirtyFlags;
    final int[] animation = new int[1];
    final int[] ticks = new int[1];
    short[] anchor;
    final Vector messages = new Vector();
    /** The shop's bit of item column 12, and its mode: 0 merchant, 1 smith. */
    int flags;
    byte mode;
    final byte[] purchaseFlags = new byte[2];
    final byte[] eventFlags = new byte[8];
    boolean suspended, blocked, halted, effectActive;
    final Panel hint = new Panel(this);
    MenuPanel screen;
    Dialog overlay;
    private final Random rnd = new Random();
    private int haltTicks;
    private int pressTick;

    GameCanvas(Actions actions)
    {
        this.actions = actions;
        setFullScreenMode(true);
        reader = new DataReader(this);
        texts = DataReader.readList("/texts.txt");
        Vector quests = DataReader.loadTable("/quests.txt");
        for (int i = 0; i < entries.length; ++i)
            for (int j = 0; j < 5; ++j) entries[i][j] = (byte) DataReader.readField(quests, i, j, 0, null, false);
        world = new World(this);
        handler = new Handler(this);
        hint.visible = false;
        skills = new SkillPanel(this);
        skills.resetSkills();
        world.enter(0, 8, 11, 0);
    }

    protected void keyPressed(int key)
    {
        reader.key = key;
        reader.released = false;
        pressTick = ticks[0];
    }

    /** Drops the key, or, when no tick has read it yet, lets the next tick read it once. */
    protected void keyReleased(int key)
    {
        if (ticks[0] > pressTick) reader.key = 0;
        else reader.released = true;
    }

    /** 7 inventory, 9 quest log, 10 options, 11 a shop, reader.menuScreen play; 6 and 8 keep the screen. */
    final void changeScreen(int unused, int id, boolean unusedFlag)
    {
        MenuPanel next;
        if (id == reader.menuScreen) next = null;
        else if (id == 7) next = new InventoryScreen(this);
        else if (id == 9) next = new ItemListScreen(this);
        else if (id == 10) next = new OptionsScreen(this);
        else if (id == 11) next = new ShopMenu(this);
        else return;
        if (screen == null && next != null) skills.markCooldowns(true);
        screen = next;
        dirtyFlags |= 1;
    }

    /** One step of the game: the open screen takes the key, or the player plays. */
    final void tick()
    {
        if (suspended) return;
        ++ticks[0];
        animation[0] = (animation[0] + 1) % 8;
        int key = reader.key;
        if (reader.released)
        {
            reader.key = 0;
            reader.released = false;
        }
        if (screen != null)
        {
            if (key != 0) screen.onKey(key);
            dirtyFlags |= 1;
        }
        else if (halted)
        {
            if (--haltTicks <= 0)
            {
                messages.removeAllElements();
                skills.resumeTurn();
            }
        }
        else play(key);
        if (pendingScreen != 0)
        {
            int id = pendingScreen;
            pendingScreen = 0;
            changeScreen(0, id, true);
        }
        if ((dirtyFlags & 1) != 0) repaint();
    }

    private void play(int key)
    {
        SkillPanel p = skills;
        if (key == -6 || key == -7)
        {
            reader.refresh();
            changeScreen(0, key == -6 ? 7 : 10, true);
            return;
        }
        if ((key == -5 || key == KEY_NUM5) && !p.isActionMode()) talk();
        p.update(key, p.attrs[10] != 3);
        if (p.attrs[10] == 1) p.step(1, p.attrs[10]);
        if ((dirtyFlags & 2) != 0)
        {
            dirtyFlags &= ~2;
            for (int i = 0; i < world.exits.size(); ++i)
            {
                short[] e = (short[]) world.exits.elementAt(i);
                if (Math.abs(p.attrs[0] - e[0]) <= 1 && Math.abs(p.attrs[1] - e[1]) <= 1)
                {
                    world.enter(e[2], e[3], e[4], e[5]);
                    break;
                }
            }
        }
        // a frame every two ticks; a swing ends after its last frame, going on when 5 stepped the combo in it
        boolean frame = ticks[0] % 2 == 0;
        if (frame && ++p.attrs[6] >= p.animations[p.attrs[7]].length)
        {
            p.attrs[6] = 0;
            if (p.attrs[10] == 3 && p.attrs[12] == p.attrs[42]) p.setAction(p.attrs[9], p.attrs[11], 0);
            p.attrs[42] = p.attrs[12];
        }
        if (frame && p.attrs[10] == 3 && p.attrs[6] == 2 && handler.strike(p, 16, 10 + p.stats[7] + p.totals[10] + p.attrs[12] * 5))
            p.comboReady = true;
        if (p.timer > 0) --p.timer;
        for (int i = 0; i < world.objects.size(); ++i)
        {
            Panel m = (Panel) world.objects.elementAt(i);
            if (m.visible && (m.type & 1) != 0 && ticks[0] % 12 == 0 && p.timer == 0
                && Math.abs(m.stats[0] - p.stats[0]) <= 14 && Math.abs(m.stats[1] - p.stats[1]) <= 14)
                p.stats[3] -= Math.max(1, m.stats[7] - p.stats[8] - p.totals[12]);
        }
        short[] xy = nextPosition(p.stats[0], p.stats[1], p.attrs[22], p.attrs[9]);
        hint.visible = !p.isActionMode() && findObject(xy[0], xy[1], 10, 10, p, true, null, 2) != null;
        if (p.stats[3] <= 0)
        {
            p.stats[3] = 0;
            halted = true;
            haltTicks = 25;
            messages.addElement(texts[42]);
        }
    }

    /** 5 in a town: the character in front offers its shop or quest. */
    private void talk()
    {
        SkillPanel p = skills;
        p.step(1, (byte) 13);
        if (p.attrs[10] != 14) return;
        short[] xy = nextPosition(p.stats[0], p.stats[1], p.attrs[22], p.attrs[9]);
        Panel npc = findObject(xy[0], xy[1], p.sizeInfo >> 16 & 0xff, p.sizeInfo >>> 24, p, true, null, 2);
        p.setAction(p.attrs[9], p.attrs[11], 0);
        if (npc == null) return;
        if (npc.stats[12] < 2)
        {
            mode = (byte) npc.stats[12];
            flags = npc.stats[13];
            changeScreen(0, 11, true);
        }
        else
        {
            selectedEntry = (byte) (entries[11][0] == 0 ? 11 : -1);
            changeScreen(0, 9, true);
        }
    }

    protected void paint(Graphics g)
    {
        if (screen != null) screen.paint(g);
        else paintPlay(g);
        if (overlay != null) overlay.paint(g);
        dirtyFlags &= ~1;
    }

    private void paintPlay(Graphics g)
    {
        g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        g.setColor(skills.isActionMode() ? 0x4E7A32 : 0x8C7B5A);
        g.fillRect(0, 0, DataReader.screenWidth, DataReader.screenHeight);
        g.setColor(0x202020);
        for (int i = 0; i < world.exits.size(); ++i)
        {
            short[] e = (short[]) world.exits.elementAt(i);
            g.fillRect((e[0] - 1) * TILE, (e[1] - 1) * TILE, 3 * TILE, 3 * TILE);
        }
        for (int i = 0; i < world.events.size(); ++i)
        {
            short[] e = (short[]) world.events.elementAt(i);
            if (e[6] == 0) reader.drawSprite(g, reader.sprites, e[1] * TILE + 5, e[2] * TILE + 5, 7, 0, null);
        }
        for (int i = 0; i < world.objects.size(); ++i)
        {
            Panel o = (Panel) world.objects.elementAt(i);
            if (!o.visible) continue;
            reader.drawSprite(g, o.portraits[0], o.stats[0], o.stats[1], o.attrs[7], o.attrs[6], null);
            short[] xy = nextPosition(o.stats[0], o.stats[1], 6, o.attrs[9]);
            g.setColor(0xFFFFFF);
            g.fillRect(xy[0] - 1, xy[1] - 1, 3, 3);
            if ((o.type & 1) != 0)
            {
                g.setColor(0xE02020);
                g.fillRect(o.stats[0] - 8, o.stats[1] - 12, 16 * o.stats[3] / o.stats[5], 2);
            }
        }
        if (hint.visible) DataReader.drawText(texts[43], skills.stats[0] - 20, skills.stats[1] - 30, g, 0xFFFFFF, 0);
        skills.paint(g);
        for (int i = 0; i < messages.size(); ++i)
        {
            String s = (String) messages.elementAt(i);
            DataReader.drawText(s, (DataReader.screenWidth - reader.font.stringWidth(s)) / 2, 140 + i * reader.lineHeight, g, 0xFFFFFF, 0);
        }
    }

    /** The current map id (what 2 asks for). */
    final int getState(int what, int unused, boolean unusedFlag)
    {
        return world.map;
    }

    /** The position speed px on in direction dir: 0 down, 1 right, 2 up, 3 left; kept on the map. */
    final short[] nextPosition(int x, int y, int speed, int dir)
    {
        x += dir == 1 ? speed : dir == 3 ? -speed : 0;
        y += dir == 0 ? speed : dir == 2 ? -speed : 0;
        return new short[] { (short) Math.max(5, Math.min(235, x)), (short) Math.max(40, Math.min(285, y)) };
    }

    final short[] toTile(int x, int y, short[] out, boolean unused)
    {
        return new short[] { (short) (x / TILE), (short) (y / TILE) };
    }

    /** Puts the centre of tile tx, ty into stats[0..1]. */
    final short[] placeAt(int tx, int ty, short[] stats)
    {
        stats[0] = (short) (tx * TILE + TILE / 2);
        stats[1] = (short) (ty * TILE + TILE / 2);
        return stats;
    }

    /** The visible actor of the mask's type bits (1 monster, 2 talkable) whose box meets w x h around x, y. */
    final Panel findObject(int x, int y, int w, int h, Panel self, boolean unused, Object unusedOut, int mask)
    {
        for (int i = 0; i < world.objects.size(); ++i)
        {
            Panel o = (Panel) world.objects.elementAt(i);
            if (o != self && o.visible && (o.type & mask) != 0
                && Math.abs(o.stats[0] - x) * 2 < w + (o.sizeInfo >> 16 & 0xff)
                && Math.abs(o.stats[1] - y) * 2 < h + (o.sizeInfo >>> 24)) return o;
        }
        return null;
    }

    final int random(int n)
    {
        return rnd.nextInt(n);
    }

    /** The tier 1-3 of an equipped armour piece (its row + 1), 0 when empty. */
    final int levelOf(int value)
    {
        return value == 0 ? 0 : value <= 35 ? 1 : value <= 50 ? 2 : 3;
    }

    /** Held pieces of item row id (with the equipped ones), or the stack count of inventory id. */
    final int countOwned(int id, boolean asItem, boolean withEquipped)
    {
        if (!asItem) return skills.inventory[id][2];
        int n = 0;
        for (int i = 0; i < skills.heldItems.size(); ++i)
            if (((byte[]) skills.heldItems.elementAt(i))[0] == id) ++n;
        for (int i = 0; withEquipped && i < 6; ++i)
            if (skills.placements[i][0] - 1 == id) ++n;
        return n;
    }

    final String formatNumber(int value, boolean unused, boolean unusedFlag)
    {
        return String.valueOf(value);
    }

    /** Asks the SMS billing service for purchase id; true once it is paid. */
    final boolean requestPurchase(int id, String code, int count, int unused)
    {
        return Billing.request(id, code, count);
    }
}
