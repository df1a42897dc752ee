/*
 * Request keyed by cid instead of uid, with the login flag sent as 1 or 0 together with platform
 * "a", the encoded password and the app key.
 */
package im.user.cmd;

import app.net.Packet;
import app.util.Codec;
import app.im.command.ImCommand;
import im.user.InputValidator;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

public final class PureLoginRequest extends Packet
{
	public boolean login;
	public String cid;
	public String password;
	public String appKey;

	public PureLoginRequest()
	{
		this.cmd = ImCommand.IM_CMD_USER_PURE.getCode();
	}

	@Override
	public final void fillBody(JSONObject body)
	{

	}

	@Override
	public final void buildJson() throws JSONException
	{
		// An invalid cid or password leaves the body unfilled; unlike LoginRequest, no uid or
		// UserRegistry lookup is involved.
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
		this.json.put("login", this.login ? 1 : 0);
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
