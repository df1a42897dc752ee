/*
 * Advances a LoginTask from step 1 to step 2 when a SOCKET_UPDATED notification arrives and the
 * router reports a connection.
 */
package im.action;

import app.im.command.ImCommandRouter;
import app.util.NotificationCenter;

import java.util.Observable;
import java.util.Observer;

final class SocketObserver implements Observer {

    private LoginTask task;

    SocketObserver(LoginTask task) {
        this.task = task;
    }

    @Override
    public final void update(Observable observable, Object o) {
        // A finished or replaced task makes this observer unsubscribe itself instead of advancing.
        if (task.isFinished() || LoginTask.getInstance() != task) {
            NotificationCenter.getInstance().unsubscribeAll(this);
            return;
        }

        // Updates that arrive while still disconnected are ignored, and the observer stays
        // subscribed.
        if (!ImCommandRouter.getInstance().isConnected()) {
            return;
        }
        task.nextStep();
    }
}
