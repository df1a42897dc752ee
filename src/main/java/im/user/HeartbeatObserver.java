/*
 * Observer that LoginSession subscribes to its heartbeat topic; each post on that topic makes the
 * session send another heartbeat.
 */
package im.user;

import java.util.Observable;
import java.util.Observer;

/**
 * 心跳通知观察者
 */
final class HeartbeatObserver implements Observer {
	private LoginSession loginSession;

	HeartbeatObserver(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	@Override
	public final void update(Observable o, Object data) {
		loginSession.sendHeartbeat();
	}
}
