/*
 * Completion callback for the custom-info task started by LoginSession.initCustomUser: it marks
 * that info as initialised on the session and posts CustomUserInfoInitialized.
 */
package im.user;

import app.util.NotificationCenter;
import im.action.ImAction;

/**
 * 自定义信息初始化
 */
final class CustomUserInitListener implements ImAction.OnDoneEndListener {
	private LoginSession loginSession;

	CustomUserInitListener(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	@Override
	public final void onActionDoneEnd() {
		this.loginSession.customUserInfoInited = true;
		NotificationCenter.getInstance().postEmpty("CustomUserInfoInitialized");
	}
}
