/*
 * Push handler that posts the "LoginConflict" notification when this command arrives, but only
 * while a login session is active; otherwise the push is ignored.
 */
package im.user.cmd;

import app.net.PushPacket;
import app.util.NotificationCenter;
import app.im.command.ImCommand;
import im.user.LoginSession;

import org.json.JSONObject;

/**
 * 其他设备登录推送
 */
public final class LoginConflictPush extends PushPacket
{
	public LoginConflictPush()
	{
		this.cmd = ImCommand.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getCode();
	}

	@Override
	public final void fillBody(JSONObject body)
	{
		if (LoginSession.getInstance().isLoggedIn())
		{
			NotificationCenter.getInstance().postEmpty("LoginConflict");
		}
	}
}
