/*
 * A thread that sets a volatile cancel flag and then interrupts itself, so subclasses can poll
 * isCancelled() and blocking calls are woken.
 */
package app.net;

public class CancellableThread extends Thread {
    private Object lock = new Object();
    private volatile boolean cancelled = false;

    public CancellableThread(Runnable r) {
        super(r);
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
        }
        interrupt();
    }

    protected final boolean isCancelled() {
        return cancelled;
    }
}
