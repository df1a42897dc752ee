/*
 * Delayed task scheduled by LoginSession; each run calls sendHeartbeat, which schedules this task
 * again.
 */
package im.user;

/**
 *心跳任务
 */
final class HeartbeatRunnable implements Runnable {

	 private LoginSession loginSession;

	 HeartbeatRunnable(LoginSession loginSession) {

		 this.loginSession=loginSession;

	 }



	@Override

	public final void run() {

		loginSession.sendHeartbeat();

	}




}
