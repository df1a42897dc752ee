/*
 * Asks the server for the uids of one or more cids. buildJson sends the app key and the cid list;
 * fillBody reads "uidlist", which must match the cid list in length and order, and binds each cid
 * to its uid in UserRegistry, saving after each pair.
 */
package im.user.cmd;

import app.net.Packet;
import app.im.command.ImCommand;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;
import am.open.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUidRequest extends Packet
{
	private ArrayList cids;

	public GetUidRequest()
	{
		this.cids = new ArrayList();

		this.cmd = ImCommand.IM_CMD_USER_GET_UID.getCode();
	}

	//添加待查询uid的cid
	public final void addCid(String cid)
	{
		this.cids.add(cid);
	}

	/**
	 * 填充响应结果
	 */
	@Override
	public final void fillBody(JSONObject body) throws JSONException
	{
		JSONArray array = body.getJSONArray("uidlist");
		if (array.length() != this.cids.size())
		{
			EmojiTextLoader.logError();
			return;
		}
		// Pairs are bound in order and processing stops at the first bad entry, so with cids [a,
		// b, c] and a zero uid for b, only a is bound.
		for (int x = 0; x < array.length(); ++x)
		{
			long uid;
			try
			{
				uid = array.getLong(x);
			}
			catch (JSONException jsonexception)
			{
				jsonexception.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(jsonexception.toString());
				return;
			}
			if (uid == 0L)
			{
				EmojiTextLoader.logError();
				return;
			}
			Object object = this.cids.get(x);
			if (!(object instanceof String))
			{
				EmojiTextLoader.logError();
				return;
			}
			String cid = (String) object;
			if (cid.length() == 0)
			{
				EmojiTextLoader.logError();
				return;
			}
			UserRegistry.getInstance().bindNameToId(cid, uid);
			//强制保存用户数据
			UserRegistry.getInstance().save();
		}
	}

	@Override
	public final void buildJson() throws JSONException
	{
		// An empty cid list leaves the JSON body unfilled.
		if (this.cids.size() == 0)
		{
			EmojiTextLoader.logError();
			return;
		}
		this.json.put("appkey", IMMyself.getAppKey());
		this.json.put("cidlist", new JSONArray(this.cids));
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
