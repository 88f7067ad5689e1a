package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and runs its loop on a thread of its own.
 */
public final class Actions extends MIDlet
{
    static Actions running;
    GameCanvas canvas;
    private boolean ended;

    protected void startApp()
    {
        if (canvas == null)
        {
            running = this;
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(new ActionTask(this)).start();
        }
        canvas.suspended = false;
    }

    protected void pauseApp()
    {
        canvas.suspended = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        ended = true;
    }

    /** The game loop: ticks the canvas every period hundredths of a second until the program ends. */
    static void execute(int period)
    {
        Actions a = running;
        while (!a.ended)
        {
            long start = DataReader.currentTime();
            a.canvas.tick();
            try
            {
                Thread.sleep(Math.max(1, period * 10 - (DataReader.currentTime() - start)));
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
