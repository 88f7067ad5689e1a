package jdev;

import javax.microedition.lcdui.Image;

import sms.Billing;

/**
 * Starts the MIDlet headless in MicroEmulator once, then gives each test a new game on a canvas
 * of its own, ticked on a worker thread so that a modal dialog can wait for the next key.
 */
final class Game
{
    private static Actions actions;
    final GameCanvas canvas;
    private Thread worker;

    static synchronized Actions start() throws InterruptedException
    {
        if (actions == null)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "jdev.Actions" });
            for (int i = 0; i < 500 && (Actions.running == null || Actions.running.canvas == null); ++i) Thread.sleep(10);
            actions = Actions.running;
        }
        return actions;
    }

    Game() throws InterruptedException
    {
        start();
        for (int i = 0; i < DataReader.progressFlags.length; ++i) DataReader.progressFlags[i] = 0;
        Billing.setPaid(false);
        canvas = new GameCanvas(actions);
    }

    SkillPanel player()
    {
        return canvas.skills;
    }

    /** Presses and lets go of key, and runs the tick that takes it (or answers the open dialog). */
    void key(int key) throws InterruptedException
    {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        if (canvas.overlay == null) tick();
        settle();
    }

    /** Holds key for n ticks. */
    void hold(int key, int n) throws InterruptedException
    {
        canvas.keyPressed(key);
        ticks(n);
        canvas.keyReleased(key);
        ticks(1);
    }

    void ticks(int n) throws InterruptedException
    {
        for (int i = 0; i < n; ++i)
        {
            tick();
            settle();
        }
    }

    private void tick()
    {
        worker = new Thread(new Runnable() { public void run() { canvas.tick(); } });
        worker.start();
    }

    /** Waits until the tick ends or a dialog waits for a key. */
    private void settle() throws InterruptedException
    {
        for (int i = 0; i < 1000 && worker.isAlive() && (canvas.overlay == null || canvas.reader.key != 0); ++i) Thread.sleep(2);
    }

    Image paint()
    {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
