/*
 * Runs a Runnable in a Thread subclass; newThread returns it unstarted, and run does nothing for a
 * null task.
 */
package app.device;

public final class RunnableThread extends Thread {

    Runnable task;

    private RunnableThread(final Runnable task) {
        this.task = task;
    }

    public static Thread newThread(final Runnable task) {
        return new RunnableThread(task);
    }

    public final void run() {
        if (this.task != null) {
            this.task.run();
        }
    }
}
