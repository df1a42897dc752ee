/*
 * A cancellable thread that can be linked to one other cancellable thread, so cancelling it also
 * cancels that target once and then drops the link.
 */
package app.net;

public final class LinkedThread extends CancellableThread {
    private CancellableThread target;

    public LinkedThread(Runnable r) {
        super(r);
    }

    @Override
    public final void cancel() {
        super.cancel();
        if (target != null) {
            target.cancel();
            target = null;
        }
    }

    public final void setTarget(CancellableThread t) {
        target = t;
    }

    private Thread getTarget() {
        return target;
    }
}
