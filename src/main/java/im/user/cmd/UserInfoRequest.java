/*
 * Requests selected properties of one or more users. Callers add distinct non-zero uids and
 * property names, then enqueue. buildJson sends both lists, and fillBody walks "infolist", which
 * must hold one entry per uid, updating UserRegistry and each UserInfo only for the properties
 * that were requested.
 */
package im.user.cmd;

import app.net.Packet;
import app.util.Codec;
import app.im.command.ImCommand;
import app.user.UserInfo;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息请求
 */
public final class UserInfoRequest extends Packet
{
	private ArrayList uids;
	private ArrayList properties;

	public UserInfoRequest()
	{
		this.uids = new ArrayList();
		this.properties = new ArrayList();

		this.cmd = ImCommand.IM_CMD_USER_GET_INFO.getCode();
	}

	//添加请求的用户属性项
	public final void addProperty(String property)
	{
		// A linear scan keeps property names unique, so adding "cid" twice sends it once; a
		// non-String entry stops the add.
		Iterator iterator = this.properties.iterator();
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (!(object instanceof String))
			{
				EmojiTextLoader.logError();
				return;
			}
			String data = (String) object;
			if (data.equals(property))
			{
				return;
			}
		}

		this.properties.add(property);
	}

	@Override
	public final void fillBody(JSONObject body) throws JSONException
	{
		Object object = body.getJSONArray("infolist");
		if (!(object instanceof JSONArray))
		{
			EmojiTextLoader.logError();
			return;
		}
		JSONArray array = (JSONArray) object;
		// A count mismatch drops the whole reply before any user is touched.
		if (array.length() != this.uids.size())
		{
			EmojiTextLoader.logError();
			return;
		}
		for (int x = 0; x < array.length(); ++x)
		{
			try
			{
				object = array.getJSONObject(x);
			}
			catch (JSONException jsonexception)
			{
				jsonexception.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(jsonexception.toString());
				return;
			}
			if (!(object instanceof JSONObject))
			{
				EmojiTextLoader.logError();
				return;
			}
			JSONObject element = (JSONObject) object;
			long uid;
			try
			{
				uid = element.getLong("uid");
			}
			catch (JSONException jsonexception)
			{
				jsonexception.printStackTrace();
				EmojiTextLoader.logError();
				EmojiTextLoader.logToFile(jsonexception.toString());
				return;
			}
			// Entries are matched to users by their own uid field, not by their position in the
			// uid list.
			UserInfo user = UserRegistry.getInstance().getUser(uid);
			if (this.properties.contains("cid"))
			{
				String cid;
				try
				{
					cid = element.getString("cid");
				}
				catch (JSONException jsonexception)
				{
					jsonexception.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(jsonexception.toString());
					return;
				}
				if (cid.length() == 0)
				{
					EmojiTextLoader.logError();
					return;
				}
				// An existing binding must agree: a returned cid that differs from the stored one
				// stops processing of this entry and every later one. Only an unbound uid gets the
				// new binding, saved at once.
				String originalCid = UserRegistry.getInstance().getNameById(uid);
				if (originalCid.length() > 0)
				{
					if (!cid.equals(originalCid))
					{
						EmojiTextLoader.logError();
						return;
					}
				}
				else
				{
					UserRegistry.getInstance().bindNameToId(cid, uid);
					//强制保存用户数据
					UserRegistry.getInstance().save();
				}
			}
			boolean needSaveUserInfo = false;
			// baseinfo arrives base64-encoded and is decoded before it is stored on the UserInfo.
			if (this.properties.contains("baseinfo"))
			{
				String baseInfo;
				try
				{
					baseInfo = element.getString("baseinfo");
				}
				catch (JSONException jsonexception)
				{
					jsonexception.printStackTrace();
					EmojiTextLoader.logError();
					EmojiTextLoader.logToFile(jsonexception.toString());
					return;
				}
				if (baseInfo != null)
				{
					baseInfo = Codec.base64Decode(baseInfo);
					user.setInfoJson(baseInfo);
					needSaveUserInfo = true;
				}
			}
			if (this.properties.contains("exinfo"))
			{
				// A failed lookup is swallowed and stored as an empty string, which replaces any
				// earlier value; only non-empty text is base64-decoded.
				String exInfo = null;
				try
				{
					exInfo = element.getString("exinfo");
				}
				catch (JSONException jsonexception){}
				if (exInfo == null)
				{
					exInfo = "";
				}
				if (exInfo.length() > 0)
				{
					exInfo = Codec.base64Decode(exInfo);
				}
				// When both baseinfo and exinfo were requested, user.save runs twice for the same
				// entry.
				user.customUserInfo = exInfo;
				//保存用户信息
				user.save();
			}
			//保存用户信息
			if (needSaveUserInfo)
			{
				user.save();
			}
		}
	}

	/**
	 * Adds a uid to the request; zero is refused and duplicates are
	 * ignored.
	 */
	public final void addUid(long uid)
	{
		if (0L == uid)
		{
			EmojiTextLoader.logError();
			return;
		}
		Iterator iterator = this.uids.iterator();
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (!(object instanceof Long))
			{
				EmojiTextLoader.logError();
				return;
			}
			Long data = (Long) object;
			if (data.longValue() == uid)
			{
				return;
			}
		}

		this.uids.add(uid);
	}

	@Override
	public final void buildJson() throws JSONException
	{
		// Both lists must be non-empty, otherwise nothing is put into the JSON body.
		if (this.uids.size() == 0)
		{
			EmojiTextLoader.logError();
			return;
		}
		if (this.properties.size() == 0)
		{
			EmojiTextLoader.logError();
			return;
		}
		this.json.put("uidlist", new JSONArray(this.uids));
		this.json.put("propertylist", new JSONArray(this.properties));
	}
}
