package jdev;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's data, art and text from the files under the resources, draws sprites, boxes
 * and text, and keeps the key state. A table is a Vector of pairs, a String[] of the fields and an
 * int[] of their numbers, after one leading pair of the column names; a missing row reads as 0.
 */
public final class DataReader
{
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static byte[] progressFlags = new byte[4];
    /** Bought options; all 0 while unpaid. */
    static byte[] unlockFlags = new byte[3];
    private static boolean locked = true;

    private final GameCanvas canvas;
    final Vector itemTable = loadTable("/items.txt");
    final Vector materialTable = loadTable("/materials.txt");
    final Vector recipeTable = loadTable("/recipes.txt");
    final Vector skillInfo = loadTable("/skills.txt");
    final String[] labels = readList("/labels.txt");

    final Image cells = loadImage("/cells.png");
    final Sprite sprites = new Sprite(cells, "/layouts.txt");
    final Sprite buttonStyle = new Sprite(cells, "/buttons.txt");
    final Sprite iconImage = new Sprite(cells, "/icons.txt");
    final Sprite cursorImage = new Sprite(cells, "/cursor.txt");
    final Sprite arrowImage = new Sprite(cells, "/arrows.txt");
    final Sprite barSprite = new Sprite(cells, "/bar.txt");

    final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    final byte lineHeight = (byte) font.getHeight();

    /** The held key, 0 for none; released says it was let go before a tick read it. */
    int key;
    boolean released;
    /** The player's sprite parts; 9 is the weapon. */
    final short[] parts = new short[10];
    boolean showAlt;
    final byte menuScreen = 0;
    byte resetStep = -1;
    SubScreen subScreen;

    DataReader(GameCanvas canvas)
    {
        this.canvas = canvas;
        locked = false;
    }

    static long currentTime() { return System.currentTimeMillis(); }

    /** True until the tables are loaded. */
    static boolean isLocked() { return locked; }

    static String readText(String path)
    {
        try
        {
            InputStream in = DataReader.class.getResourceAsStream(path);
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer sb = new StringBuffer();
            for (int c; (c = r.read()) != -1; ) if (c != '\r') sb.append((char) c);
            r.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException(path + ": " + e);
        }
    }

    private static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            throw new RuntimeException(path + ": " + e);
        }
    }

    /** Lines "n=text": text n, with \n standing for a line break. */
    static String[] readList(String path)
    {
        String[] lines = wrapLines(readText(path), '\n');
        Vector v = new Vector();
        for (int i = 0; i < lines.length; ++i)
        {
            int eq = lines[i].indexOf('=');
            if (eq < 1) continue;
            int n = Integer.parseInt(lines[i].substring(0, eq));
            while (v.size() <= n) v.addElement("");
            StringBuffer sb = new StringBuffer(lines[i].substring(eq + 1));
            for (int j; (j = sb.toString().indexOf("\\n")) >= 0; ) sb.delete(j, j + 2).insert(j, '\n');
            v.setElementAt(sb.toString(), n);
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Lines "row|field|field...", the first naming the columns; rows left out are empty. */
    static Vector loadTable(String path)
    {
        String[] lines = wrapLines(readText(path), '\n');
        String[][] rows = new String[0][];
        for (int i = 1; i < lines.length; ++i)
        {
            if (lines[i].length() == 0) continue;
            String[] f = wrapLines(lines[i], '|');
            int n = Integer.parseInt(f[0]);
            if (n >= rows.length)
            {
                String[][] t = new String[n + 1][];
                System.arraycopy(rows, 0, t, 0, rows.length);
                rows = t;
            }
            rows[n] = new String[f.length - 1];
            System.arraycopy(f, 1, rows[n], 0, f.length - 1);
        }
        Vector table = new Vector();
        table.addElement(wrapLines(lines[0], '|'));
        table.addElement(new int[0]);
        for (int i = 0; i < rows.length; ++i)
        {
            String[] f = rows[i] == null ? new String[0] : rows[i];
            int[] n = new int[f.length];
            for (int j = 0; j < f.length; ++j)
            {
                try
                {
                    n[j] = Integer.parseInt(f[j]);
                }
                catch (NumberFormatException e)
                {
                    n[j] = 0;
                }
            }
            table.addElement(f);
            table.addElement(n);
        }
        return table;
    }

    /** The number in that column; with out, also its text into out[0]. */
    static int readField(Vector table, int row, int col, int unused, String[] out, boolean unusedFlag)
    {
        int i = (row + 1) * 2;
        String[] f = row < 0 || i >= table.size() ? new String[0] : (String[]) table.elementAt(i);
        int[] n = row < 0 || i >= table.size() ? new int[0] : (int[]) table.elementAt(i + 1);
        if (out != null) out[0] = col < f.length ? f[col] : "";
        return col < n.length ? n[col] : 0;
    }

    /**
     * Moves a cursor by a key. Mode bit 1 takes the left/right keys, bit 2 the up/down keys, and
     * bit 4 wraps around the ends instead of stopping there.
     */
    static int wrapIndex(int value, int count, int key, int mode)
    {
        if (count <= 0) return 0;
        int step = 0;
        if ((mode & 1) != 0 && (key == -3 || key == 52)) step = -1;
        if ((mode & 1) != 0 && (key == -4 || key == 54)) step = 1;
        if ((mode & 2) != 0 && (key == -1 || key == 50)) step = -1;
        if ((mode & 2) != 0 && (key == -2 || key == 56)) step = 1;
        value += step;
        if ((mode & 4) != 0) return (value % count + count) % count;
        return value < 0 ? 0 : value >= count ? count - 1 : value;
    }

    static String[] wrapLines(String s, char c)
    {
        Vector v = new Vector();
        int start = 0;
        for (int i; (i = s.indexOf(c, start)) >= 0; start = i + 1) v.addElement(s.substring(start, i));
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Text with a one-pixel outline. */
    static void drawText(String s, int x, int y, Graphics g, int colour, int outline)
    {
        g.setColor(outline);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(colour);
        g.drawString(s, x, y, 0);
    }

    /** Outlined text in white (colour 6) or yellow; alignRight puts its end at x. */
    final void drawText(Graphics g, int x, int y, String s, boolean alignRight, int colour, int outline)
    {
        drawText(s, alignRight ? x - font.stringWidth(s) : x, y, g, colour == 6 ? 0xFFFFFF : 0xFFE97F, 0x382808);
    }

    /** Frame `frame` of an animation, or all its frames for -1, clipped to {x1, y1, x2, y2}. */
    final void drawSprite(Graphics g, Sprite sheet, int x, int y, int anim, int frame, short[] clip)
    {
        if (anim < 0 || anim >= sheet.frames.length || sheet.frames[anim] == null) return;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) g.clipRect(clip[0], clip[1], Math.max(0, clip[2] - clip[0]), Math.max(0, clip[3] - clip[1]));
        for (int i = Math.max(frame, 0); i < sheet.frames[anim].length && (frame < 0 || i == frame); ++i)
        {
            short[] f = sheet.frames[anim][i];
            if (f != null) g.drawRegion(sheet.image, 0, f[4] * 32, f[2], f[3], 0, x + f[0], y + f[1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Point `point` of an animation's layout, placed around cx, cy. */
    final short[] layoutPoint(short[] out, Sprite sheet, int cx, int cy, int anim, int point)
    {
        short[] p = sheet.points[anim][point];
        if (out == null) out = new short[2];
        out[0] = (short) (cx + p[0]);
        out[1] = (short) (cy + p[1]);
        return out;
    }

    /** A filled box with corners rounded by arcW x arcH, outlined when outlined is 1, and a border of border px inside. */
    final void drawBox(Graphics g, int x, int y, int w, int h, int colour, int arcW, int arcH, int outlined, int shade, int border)
    {
        g.setColor(colour);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        g.setColor((colour >> 1) & 0x7F7F7F);
        for (int i = 0; i < border; ++i) g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arcW, arcH);
        if (outlined == 1) g.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
    }

    /** s broken into lines no wider than width. */
    final String[] wrapText(String s, int width, boolean unused, int unusedValue, boolean unusedFlag)
    {
        Vector v = new Vector();
        int start = 0;
        for (int i = 1; i <= s.length(); ++i)
        {
            if (i > start + 1 && font.substringWidth(s, start, i - start) > width)
            {
                v.addElement(s.substring(start, i - 1));
                start = i - 1;
            }
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Consumes the held key. */
    final void refresh() { key = 0; }

    /** Drops the key and the screen's page. */
    final void clear()
    {
        key = 0;
        released = false;
        subScreen = null;
    }

    final void setEntry(int i, int v) { parts[i] = (short) v; }

    /**
     * Carries out option `index` (named by labels[1]): resume closes the menu, help and about
     * show their page, the sound entry toggles and quit ends the MIDlet.
     */
    final boolean canSelect(int index, int unused)
    {
        switch (index)
        {
            case 1:
            case 3:
                new SubScreen(canvas).open(index + 2);
                return false;
            case 2:
                showAlt = !showAlt;
                return false;
            case 4:
                canvas.actions.destroyApp(true);
                canvas.actions.notifyDestroyed();
                return true;
        }
        return true;
    }
}
