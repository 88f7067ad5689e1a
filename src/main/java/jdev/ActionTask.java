/*
 * Runnable that, when run, calls the static Actions.execute with 4.
 */
package jdev;

final class ActionTask implements Runnable
{
    private Actions actions;

    ActionTask(Actions actions) { this.actions = actions; }

    public final void run() { Actions.execute(4); }
}
