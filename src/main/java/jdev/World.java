package jdev;

import java.util.Vector;

/**
 * The maps: their characters, monsters, exits and chests, read from maps.txt, and the actors'
 * data from actors.txt. A character keeps in stats[12] what it offers (0 merchant, 1 smith, 2
 * quests) and in stats[13] its shop's bit.
 */
final class World
{
    private final GameCanvas canvas;
    private final Vector actors = DataReader.loadTable("/actors.txt");
    private final String[] lines = DataReader.wrapLines(DataReader.readText("/maps.txt"), '\n');
    /** Every map's chests {map, x, y, kind, id, n, opened}, kept so that each opens once. */
    private final Vector chests = new Vector();
    int map = -1;
    final Vector objects = new Vector();
    final Vector exits = new Vector();
    final Vector events = new Vector();

    World(GameCanvas canvas)
    {
        this.canvas = canvas;
        int m = -1;
        for (int i = 0; i < lines.length; ++i)
        {
            String[] v = DataReader.wrapLines(lines[i], ' ');
            if (v[0].equals("map")) m = Integer.parseInt(v[1]);
            if (v[0].equals("chest")) chests.addElement(values(v, new short[] { (short) m, 0, 0, 0, 0, 0, 0 }, 1));
        }
    }

    private static short[] values(String[] v, short[] out, int from)
    {
        for (int i = 1; i < v.length; ++i) out[from + i - 1] = Short.parseShort(v[i]);
        return out;
    }

    /** Loads the map and places the player; a town becomes its respawn place and is marked. */
    final void enter(int map, int x, int y, int dir)
    {
        this.map = map;
        objects.removeAllElements();
        exits.removeAllElements();
        events.removeAllElements();
        SkillPanel s = canvas.skills;
        objects.addElement(s);
        int m = -1;
        for (int i = 0; i < lines.length; ++i)
        {
            String[] v = DataReader.wrapLines(lines[i], ' ');
            if (v[0].equals("map")) m = Integer.parseInt(v[1]);
            if (m != map) continue;
            if (v[0].equals("exit")) exits.addElement(values(v, new short[6], 0));
            if (v[0].equals("npc") || v[0].equals("mon"))
            {
                short[] f = values(v, new short[5], 0);
                Panel p = new Panel(canvas);
                p.initialize(false);
                spawn(p, f[2]);
                canvas.placeAt(f[0], f[1], p.stats);
                p.stats[12] = f[3];
                p.stats[13] = f[4];
                objects.addElement(p);
            }
        }
        for (int i = 0; i < chests.size(); ++i)
            if (((short[]) chests.elementAt(i))[0] == map) events.addElement(chests.elementAt(i));
        canvas.placeAt(x, y, s.stats);
        s.attrs[0] = (byte) x;
        s.attrs[1] = (byte) y;
        s.setAction(dir, dir, 0);
        if (!s.isActionMode())
        {
            s.attrs[2] = (byte) x;
            s.attrs[3] = (byte) y;
            s.selectSkill(map);
        }
        canvas.dirtyFlags |= 1;
    }

    /**
     * Gives an actor row's data: 1 its sheet, 2/3 HP and MP, 4/5 attack and defence, 6 speed,
     * 7 experience, 8 material drop, 9 money, 10 MP regeneration %, 11/12 size, 13 type.
     */
    final void spawn(Panel p, int row)
    {
        String[] sheet = { "" };
        DataReader.readField(actors, row, 1, 0, sheet, false);
        p.portraits = new Sprite[] { new Sprite(canvas.reader.cells, "/" + sheet[0] + ".txt") };
        p.animations = p.portraits[0].frames;
        p.stats[3] = p.stats[5] = (short) field(row, 2);
        p.stats[4] = p.stats[6] = (short) field(row, 3);
        p.stats[7] = (short) field(row, 4);
        p.stats[8] = (short) field(row, 5);
        p.attrs[21] = p.attrs[22] = p.attrs[31] = p.attrs[32] = (byte) field(row, 6);
        p.stats[9] = (short) field(row, 7);
        p.stats[10] = (short) field(row, 8);
        p.stats[11] = (short) field(row, 9);
        p.bonuses[7] = (short) field(row, 10);
        p.sizeInfo = field(row, 11) << 16 | field(row, 12) << 24;
        p.type = field(row, 13);
        p.setAction(0, 0, 0);
    }

    private int field(int row, int col)
    {
        return DataReader.readField(actors, row, col, 0, null, false);
    }
}
