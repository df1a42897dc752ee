package app.social;

import im.user.IdNameListCache;
import im.user.LoginSession;

/**
 * Blacklist of the logged-in user. The user id is taken once, when the instance is constructed.
 */
public final class Blacklist extends IdNameListCache
{
	
	private static volatile Blacklist instance;
	
	public Blacklist ()
	{
		userId = LoginSession.getInstance ().getUserId ();
		hierarchyDepth = 2;
		addInternalSubDir ("IB");
		addExternalSubDir ("IMBlacklist");
		// Loading is skipped when no one is logged in. The relation sync at login runs
		// resetInstance to pick up the new user.
		if (userId != 0)
		{
			load ();
		}
	}
	
	public final static Blacklist getInstance ()
	{
		
		if (instance == null)
		{
			synchronized (Blacklist.class)
			{
				if (instance == null)
				{
					instance = new Blacklist ();
				}
			}
		}
		
		return instance;
	}
	
	public final static void resetInstance ()
	{
		synchronized (Blacklist.class)
		{
			instance = new Blacklist ();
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
