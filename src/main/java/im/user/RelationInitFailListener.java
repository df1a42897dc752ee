/*
 * Failure callback for the relation sync task from LoginSession.initRelations. After logging an
 * error it still sets relationInited and posts UsersRelationsInitialzed, so waiting code proceeds
 * as it would on success.
 */
package im.user;

import app.util.NotificationCenter;
import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;

/**
 *用户关系初始化失败
 */
final class RelationInitFailListener implements ImAction.OnFailedListener {
	private LoginSession loginSession;

	RelationInitFailListener(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	@Override
	public final void onActionFailed(String errMsg) {
		EmojiTextLoader.logError();
		this.loginSession.relationInited = true;
		NotificationCenter.getInstance().postEmpty("UsersRelationsInitialzed");
	}
}
