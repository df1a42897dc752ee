/*
 * Success callback for the relation sync task from LoginSession.initRelations: it sets
 * relationInited on the session and posts UsersRelationsInitialzed.
 */
package im.user;

import app.util.NotificationCenter;
import im.action.ImAction;

/**
 *用户关系初始化完成
 */
final class RelationInitDoneListener implements ImAction.OnDoneEndListener {
	private LoginSession loginSession;

	RelationInitDoneListener(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	@Override
	public final void onActionDoneEnd() {
		this.loginSession.relationInited = true;
		NotificationCenter.getInstance().postEmpty("UsersRelationsInitialzed");
	}
}
