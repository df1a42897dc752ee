/*
 * Keeps UserInfo objects for the whole process, plus a persisted two-way map between user ids and
 * names. getUser looks in three places in order: the logged-in LoginSession, the cached list, then
 * a new UserInfo. A new one receives its id through the static pendingUserId and is then loaded.
 * bindNameToId records name-id pairs. getIdByName and getUserByName resolve a name back to an id
 * and a user.
 */
package app.user;

import am.open.chat.emotion.EmojiTextLoader;
import app.util.PersistentData;
import im.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class UserRegistry extends PersistentData
{
	private static volatile UserRegistry instance;
	/**
	 * Ids are keyed as decimal strings, so id 42 is stored under "42".
	 */
	private HashMap<String, String> idToName = new HashMap<>();
	private HashMap<String, Long> nameToId = new HashMap<>();
	private ArrayList<UserInfo> users = new ArrayList<>();
	private static long pendingUserId;
	private long currentId;
	
	private UserRegistry ()
	{
		addInternalSubDir ("IPUI");
		addExternalSubDir ("IMPrivateUserInfo");
		internalName = "IUM";
		excludeField ("users");
		load ();
		System.out.println (nameToId);
	}
	
	public final static long getPendingUserId ()
	{
		return pendingUserId;
	}
	
	public final static UserRegistry getInstance ()
	{
		
		if (instance == null)
		{
			synchronized (UserRegistry.class)
			{
				if (instance == null)
				{
					instance = new UserRegistry ();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Builds a fresh registry, which reloads from storage and starts with an empty users list.
	 */
	public final static void resetInstance ()
	{
		synchronized (UserRegistry.class)
		{
			instance = new UserRegistry ();
		}
	}
	
	@SuppressWarnings ("boxing")
	public final UserInfo getUser (long userId)
	{
		UserInfo userItem = null;
		
		do
		{
			if (userId == 0)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			LoginSession session = LoginSession.getInstance ();
			
			// The session object is returned for its own id, so the logged-in user never gets a
			// second UserInfo.
			if (session.getUserId () == userId)
			{
				userItem = session;
				break;
			}
			
			// A linear scan over the cached users. A match ends the search before a new object is
			// built.
			for (UserInfo item : users)
			{
				if (item.getUserId () == userId)
				{
					userItem = item;
					break;
				}
			}
			
			if (userItem != null)
				break;
			
			// the UserInfo constructor reads its id through getPendingUserId ()
			pendingUserId = userId;
			userItem = new UserInfo ();
			pendingUserId = 0;
			// load runs after pendingUserId is cleared, because the id is already copied into the
			// object.
			userItem.load ();
			users.add (userItem);
		}
		while (false);
		
		return userItem;
	}
	
	public final void bindNameToId (String friendName, long friendId)
	{
		do
		{
			if (friendName == null)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			if (friendName.equals ("qqq") && friendId != 16784681861553L)
			{
				EmojiTextLoader.logError ();
			}
			
			if (friendName.length () == 0)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			if (friendId == 0)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			String savedName = idToName.get (String.valueOf (friendId));
			// An id already bound to a different name is left unchanged. A name that is bound
			// again to a new id moves in nameToId, while the old id keeps its entry in idToName.
			if (savedName != null && !savedName.equals (friendName))
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			idToName.put (String.valueOf (friendId), friendName);
			nameToId.put (friendName, friendId);
		}
		while (false);
	}
	
	public final String getNameById (long friendId)
	{
		String name = "";
		
		do
		{
			if (friendId == 0)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			String savedName = idToName.get (String.valueOf (friendId));
			// An unknown id returns an empty string without logging.
			if (savedName == null)
				break;
			
			name = savedName;
		}
		while (false);
		
		return name;
	}
	
	public final UserInfo getUserByName (String name)
	{
		UserInfo userInfo = null;
		
		do
		{
			long userId = getIdByName (name);
			
			if (userId == 0)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			userInfo = getUser (userId);
		}
		while (false);
		
		return userInfo;
	}
	
	public final long getIdByName (String name)
	{
		Long id = nameToId.get (name);
		// An unknown name gives 0, which getUserByName logs as an error before returning null.
		return id == null ? 0 : id;
	}
	
}
