/*
 * Failure callback for the group sync task from LoginSession.initGroups. It logs an error, then
 * still sets groupInited and posts GroupInitialized, so a failed sync ends initialisation the same
 * way as a successful one.
 */
package im.user;

import app.util.NotificationCenter;
import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;

/**
 * 群组初始化失败
 */
final class GroupInitFailListener implements ImAction.OnFailedListener {
	private LoginSession loginSession;

	GroupInitFailListener(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	@Override
	public final void onActionFailed(String errMsg) {
		EmojiTextLoader.logError();
		this.loginSession.groupInited = true;
		NotificationCenter.getInstance().postEmpty("GroupInitialized");
	}
}
