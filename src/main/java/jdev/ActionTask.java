package jdev;

/**
 * Runnable that calls Actions.execute(4) on whatever thread runs it.
 */
final class ActionTask implements Runnable
{
    private Actions actions;

    ActionTask(Actions totask) { this.actions = totask; }

    public final void run() { Actions.execute(4); }
}
