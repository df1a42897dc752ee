/*
 * Login request for a known uid. buildJson needs a non-zero uid, a password accepted by
 * InputValidator and a cid already bound to that uid in UserRegistry, and it leaves the body empty
 * if any of these is missing.
 */
package im.user.cmd;

import app.net.Packet;
import app.util.Codec;
import app.im.command.ImCommand;
import im.user.InputValidator;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自己用户登录请求
 */
public final class LoginRequest extends Packet
{
	public long uid;
	public String password;
	public String appKey;
	public boolean autoLogin;

	public LoginRequest()
	{
		this.cmd = ImCommand.IM_CMD_USER_LOGIN.getCode();
	}

	@Override
	public final void fillBody(JSONObject body)
	{

	}

	@Override
	public final void buildJson() throws JSONException
	{
		if (this.uid == 0L)
		{
			EmojiTextLoader.logError();
			return;
		}
		if (!InputValidator.isValidPassword(this.password))
		{
			EmojiTextLoader.logError();
			return;
		}
		String cid = UserRegistry.getInstance().getNameById(this.uid);
		if (cid.length() == 0)
		{
			EmojiTextLoader.logError();
			return;
		}
		// The password goes through Codec.encodePassword before it is sent, and platform is fixed
		// to "a".
		this.json.put("platform", "a");
		this.json.put("uid", this.uid);
		this.json.put("cid", cid);
		this.json.put("password", Codec.encodePassword(this.password));
		this.json.put("appkey", this.appKey);
	}

	@Override
	public final void onPrepare()
	{

	}

	@Override
	public final void onResponse()
	{

	}

	@Override
	public final void onRetry()
	{

	}
}
