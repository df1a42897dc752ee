package app.social;

import im.user.IdNameListCache;
import im.user.LoginSession;

/**
 * Friend list of the logged-in user, stored under "IFL" and "IMFriendsList".
 */
public class FriendList extends IdNameListCache
{
	
	private static volatile FriendList instance;
	
	public FriendList ()
	{
		userId = LoginSession.getInstance ().getUserId ();
		hierarchyDepth = 2;
		addInternalSubDir ("IFL");
		addExternalSubDir ("IMFriendsList");
		// With no logged-in user, nothing is loaded and isEnabled returns false. The relation sync
		// at login makes a fresh instance through resetInstance.
		if (userId != 0)
		{
			load ();
		}
		
	}
	
	public final static FriendList getInstance ()
	{
		
		if (instance == null)
		{
			synchronized (FriendList.class)
			{
				if (instance == null)
				{
					instance = new FriendList ();
				}
			}
		}
		
		return instance;
	}
	
	public final static void resetInstance ()
	{
		synchronized (FriendList.class)
		{
			instance = new FriendList ();
		}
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
	
}
