/*
 * Shows one label as a full-screen page until a key: open splits the label at newlines and waits,
 * and paint covers the screen with a box, then word-wraps each part, the first in a highlight
 * colour.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen page of one of the labels, its parts split at line breaks, shown until a key.
 */
final class SubScreen extends Dialog
{
    private String[] page;

    SubScreen(GameCanvas canvas)
    {
        super(canvas);
    }

    final void open(int n)
    {
        // page must be set before await, because paint reads it while the dialog waits.
        page = DataReader.wrapLines(canvas.reader.labels[n], '\n');
        await();
    }

    void paint(Graphics g)
    {
        DataReader r = canvas.reader;
        r.drawBox(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0x13100D, 0, 0, 0, 0, 3);
        int y = 20;
        for (int i = 0; i < page.length; ++i)
        {
            // The width leaves 20 px on each side, matching the x of 20 at which the lines are
            // drawn.
            String[] lines = r.wrapText(page[i], DataReader.screenWidth - 40, false, 0, true);
            for (int j = 0; j < lines.length; ++j, y += r.lineHeight)
                DataReader.drawText(lines[j], 20, y, g, i == 0 ? 0xFFE97F : 0xFFFFFF, 0);
            // Adds a 6 px gap between parts.
            y += 6;
        }
        MenuPanel.drawSoftKeys(g, "", "\u8fd4\u56de");
    }
}
