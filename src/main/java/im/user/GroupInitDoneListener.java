/*
 * Success callback for the group sync task from LoginSession.initGroups: it sets the session's
 * groupInited flag and posts GroupInitialized.
 */
package im.user;

import app.util.NotificationCenter;
import im.action.ImAction;

/**
 * 群组初始化完成
 */
final class GroupInitDoneListener implements ImAction.OnDoneEndListener {
	private LoginSession loginSession;

	GroupInitDoneListener(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	@Override
	public final void onActionDoneEnd() {
		this.loginSession.groupInited = true;
		NotificationCenter.getInstance().postEmpty("GroupInitialized");
	}
}
