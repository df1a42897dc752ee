package im.user.cmd;

import app.net.Packet;
import app.util.Codec;
import app.im.command.ImCommand;
import im.user.LoginSession;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置自己用户信息
 */
public final class SetInfoRequest extends Packet
{
	public String baseInfo;
	public String exInfo;
	private final long uid = LoginSession.getInstance().getUserId();

	public SetInfoRequest()
	{
		this.cmd = ImCommand.IM_CMD_USER_SET_INFO.getCode();
	}

	@Override
	public final void fillBody(JSONObject body)
	{
		// The local copy is updated only if the session uid is still the one this request was
		// made for, so a reply that arrives after switching users is ignored.
		if (LoginSession.getInstance().getUserId() == this.uid)
		{
			if (this.baseInfo != null)
			{
				LoginSession.getInstance().setInfoJson(this.baseInfo);
			}
			if (this.exInfo != null)
			{
				// Local values are stored as given, while the wire form below is base64-encoded.
				LoginSession.getInstance().customUserInfo = this.exInfo;
			}
			LoginSession.getInstance().save();
		}
	}

	@Override
	public final void buildJson() throws JSONException
	{
		// At least one of the two fields must be set; fields left null are omitted rather than
		// cleared.
		if (this.exInfo != null || this.baseInfo != null)
		{
			if (this.baseInfo != null)
			{
				this.json.put("baseinfo", Codec.base64Encode(this.baseInfo));
			}
			if (this.exInfo != null)
			{
				this.json.put("exinfo", Codec.base64Encode(this.exInfo));
			}
			return;
		}
		EmojiTextLoader.logError();
	}

	@Override
	public final void onPrepare()
	{
		EmojiTextLoader.logError();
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
