package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A modal message over the current screen. It waits on the loop thread for a key, so the screen
 * that asks goes on with the answer.
 */
class Dialog
{
    protected final GameCanvas canvas;
    String[] lines;
    private boolean asking;

    Dialog(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    static Dialog of(GameCanvas canvas)
    {
        return new Dialog(canvas);
    }

    /** Shows text until a key is pressed. */
    final void show(String text, Object unused, int unusedStyle)
    {
        lines = canvas.reader.wrapText(text, DataReader.screenWidth - 60, false, 0, true);
        asking = false;
        await();
    }

    /** Asks text: a select key answers yes, the right soft key no. */
    final boolean confirm(String text, int unused)
    {
        lines = canvas.reader.wrapText(text, DataReader.screenWidth - 60, false, 0, true);
        asking = true;
        for (;;)
        {
            int key = await();
            if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) return true;
            if (key == -7) return false;
        }
    }

    /** Stands over the screen until a key comes, and returns it. */
    final int await()
    {
        DataReader r = canvas.reader;
        r.refresh();
        canvas.overlay = this;
        canvas.repaint();
        while (r.key == 0)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        int key = r.key;
        canvas.overlay = null;
        r.key = 0;
        r.released = false;
        canvas.dirtyFlags |= 1;
        canvas.repaint();
        return key;
    }

    void paint(Graphics g)
    {
        DataReader r = canvas.reader;
        int h = lines.length * r.lineHeight + 20;
        int y = (DataReader.screenHeight - h) / 2;
        r.drawBox(g, 20, y, DataReader.screenWidth - 40, h + (asking ? 20 : 0), 0x2A1C10, 12, 12, 1, 0, 2);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; ++i) g.drawString(lines[i], 30, y + 10 + i * r.lineHeight, 0);
        if (asking) MenuPanel.drawSoftKeysColored(g, "\u662f", "\u5426", 30, y + h + 18, 0xFFE97F);
    }
}
