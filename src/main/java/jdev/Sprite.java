package jdev;

import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: numbered animations of frames cut from one image, and numbered layout points.
 * A frame is {dx, dy, w, h, cell, flags}: a w x h piece of the image's cell (cells are stacked
 * 32 px apart) drawn at the anchor moved by dx, dy. Read from a text file of lines
 * "f anims frames dx dy w h cell flags" and "p anim point x y", where anims and frames may be
 * ranges such as 4-7.
 */
final class Sprite
{
    final Image image;
    short[][][] frames = new short[0][][];
    short[][][] points = new short[0][][];

    Sprite(Image image, String path)
    {
        this.image = image;
        String[] lines = DataReader.wrapLines(DataReader.readText(path), '\n');
        for (int i = 0; i < lines.length; ++i)
        {
            String[] v = DataReader.wrapLines(lines[i].trim(), ' ');
            if (v.length < 5) continue;
            int[] anims = range(v[1]);
            int[] items = range(v[2]);
            for (int a = anims[0]; a <= anims[1]; ++a)
            {
                for (int n = items[0]; n <= items[1]; ++n)
                {
                    short[] s = new short[v.length - 3];
                    for (int k = 0; k < s.length; ++k) s[k] = Short.parseShort(v[k + 3]);
                    if (v[0].equals("f")) frames = put(frames, a, n, s);
                    else points = put(points, a, n, s);
                }
            }
        }
    }

    private static int[] range(String s)
    {
        int dash = s.indexOf('-', 1);
        if (dash < 0) return new int[] { Integer.parseInt(s), Integer.parseInt(s) };
        return new int[] { Integer.parseInt(s.substring(0, dash)), Integer.parseInt(s.substring(dash + 1)) };
    }

    private static short[][][] put(short[][][] table, int a, int n, short[] value)
    {
        if (a >= table.length)
        {
            short[][][] t = new short[a + 1][][];
            System.arraycopy(table, 0, t, 0, table.length);
            table = t;
        }
        if (table[a] == null) table[a] = new short[0][];
        if (n >= table[a].length)
        {
            short[][] t = new short[n + 1][];
            System.arraycopy(table[a], 0, t, 0, table[a].length);
            table[a] = t;
        }
        table[a][n] = value;
        return table;
    }
}
