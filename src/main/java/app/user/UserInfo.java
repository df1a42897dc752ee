/*
 * Stores one user's profile through PersistentData, using file names derived from the user id. The
 * constructor takes no id; it copies UserRegistry.getPendingUserId, which UserRegistry.getUser
 * sets only around construction. A zero id is reported as an error unless the object is a
 * LoginSession. setInfoJson parses an info string and takes the secret from key "p". getNickname
 * fills the nickname lazily from the registry.
 */
package app.user;

import am.open.chat.emotion.EmojiTextLoader;
import am.open.data.IMUserLocation;
import app.util.PersistentData;
import im.user.LoginSession;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends PersistentData
{
	
	private String nickname = "";
	public String remark = "";
	protected String infoJson = "";
	public String customUserId = "";
	public String customUserInfo = "";
	protected JSONObject infoObject = new JSONObject ();
	protected long userId;
	protected String secret = "";
	public double latitude;
	public double longitude;
	private long createTime;
	private String userName;
	public static long pendingUserId;
	private IMUserLocation userLocation;
	
	public UserInfo ()
	{
		
		excludeField ("userLocation");
		excludeField ("customUserId");
		
		addInternalSubDir ("IPUI");
		addExternalSubDir ("IMPrivateUserInfo");
		
		if (UserRegistry.getPendingUserId () == 0 && !(this instanceof LoginSession))
		{
			EmojiTextLoader.logError ();
		}
		
		userId = UserRegistry.getPendingUserId ();
	}
	
	@Override
	public final boolean isEnabled ()
	{
		boolean enabled = false;
		
		do
		{
			if (userId == 0)
				break;
			
			internalName = Long.toHexString (userId);
			externalName = String.valueOf (userId);
			
			enabled = true;
		}
		while (false);
		
		return enabled;
	}
	
	public final void setInfoJson (String json)
	{
		// A null string is treated as empty, so infoJson never holds null.
		if (json == null)
			json = "";
		
		// An unchanged string keeps the parsed object and the secret. A new string resets both
		// before parsing. Unparsable JSON therefore leaves an empty object and an empty secret,
		// and a missing "p" leaves only the secret empty.
		if (!infoJson.equals (json))
		{
			infoJson = json;
			
			infoObject = new JSONObject ();
			secret = "";
			
			do
			{
				try
				{
					infoObject = new JSONObject (infoJson);
					secret = infoObject.getString ("p");
				}
				catch (JSONException ex)
				{
					ex.printStackTrace ();
					EmojiTextLoader.logError ();
				}
				
			}
			while (false);
			
		}
		
	}
	
	public final String getNickname ()
	{
		String nickname = "";
		
		do
		{
			if (userId == 0)
				break;
			
			// An empty cached nickname is looked up again on every call until the registry has a
			// name for this id.
			if (this.nickname.length () == 0)
			{
				this.nickname = UserRegistry.getInstance ().getNameById (userId);
			}
			
			nickname = this.nickname;
		}
		while (false);
		
		return nickname;
	}
	
	public final String getCustomUserId ()
	{
		return customUserId;
	}
	
	public final String getInfoJson ()
	{
		return infoJson;
	}
	
	public final String getSecret ()
	{
		return secret;
	}
	
	public final IMUserLocation getUserLocation ()
	{
		
		// The location is built once per UserInfo and reused after that.
		if (userLocation == null)
		{
			// the id is only exposed through pendingUserId while the location is constructed
			pendingUserId = userId;
			userLocation = new IMUserLocation ();
			pendingUserId = 0;
		}
		
		return userLocation;
	}
	
	public final long getUserId ()
	{
		return userId;
	}
	
}
