/*
 * Registration request carrying cid, encoded password, app key and platform "a". buildJson checks
 * the cid and password with InputValidator first and adds nothing if either fails; fillBody and
 * the callbacks are empty, so the reply changes no local state here.
 */
package im.user.cmd;

import app.net.Packet;
import app.util.Codec;
import app.im.command.ImCommand;
import im.user.InputValidator;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册请求
 */
public final class RegisterRequest extends Packet
{
	public String cid;
	public String password;
	public String appKey;

	public RegisterRequest()
	{
		this.cmd = ImCommand.IM_CMD_USER_REGISTER.getCode();
	}

	@Override
	public final void fillBody(JSONObject body)
	{

	}

	@Override
	public final void buildJson() throws JSONException
	{
		if (!InputValidator.isValidCustomUserId(this.cid))
		{
			EmojiTextLoader.logError();
			return;
		}
		if (!InputValidator.isValidPassword(this.password))
		{
			EmojiTextLoader.logError();
			return;
		}
		this.json.put("platform", "a");
		this.json.put("cid", this.cid);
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
