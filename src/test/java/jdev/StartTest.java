/*
 * Starts the game, waits briefly, then checks the canvas's tick count, state and stats, and paints
 * it into an off-screen image to compare colours at fixed points.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletStartsOnMapZeroAndPaintsThePlayView() throws Exception
    {
        Actions actions = Game.start();
        GameCanvas c = actions.canvas;
        // Gives the started game 300 ms to run, so ticks[0] can rise above zero.
        Thread.sleep(300);
        assertTrue(c.ticks[0] > 0);
        assertEquals(0, c.getState(2, 0, false));
        assertEquals(85, c.skills.stats[0]);
        assertEquals(115, c.skills.stats[1]);
        // Painting into a 240x320 image lets the test read back exact pixel colours.
        Image image = Image.createImage(240, 320);
        c.paint(image.getGraphics());
        assertEquals(0x8C7B5A, Game.pixel(image, 120, 200));
        assertEquals(0x3060D0, Game.pixel(image, 85, 115));
        assertEquals(0xD02020, Game.pixel(image, 36, 8));
        assertEquals(0x424242, Game.pixel(image, 40, 318));
    }
}
