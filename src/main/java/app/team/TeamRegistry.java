/*
 * Keeps one TeamInfo and one IMGroupInfo per id for the whole process, and creates each lazily on
 * first lookup. Teams are loaded from storage when they are first created. Group ids reach
 * IMGroupInfo through getPendingTeamId, which is non-zero only while that object is being
 * constructed.
 */
package app.team;

import am.open.chat.emotion.EmojiTextLoader;
import am.open.data.group.IMGroupInfo;

import java.util.HashMap;

public final class TeamRegistry
{
	
	private static volatile TeamRegistry instance;
	
	private long pendingTeamId;
	private HashMap<Long, TeamInfo> teams = new HashMap<>();
	private HashMap<Long, IMGroupInfo> groups = new HashMap<>();
	
	private TeamRegistry ()
	{
	}
	
	public final static TeamRegistry getInstance ()
	{
		
		// Double-checked locking on the volatile field builds one instance on first use.
		if (instance == null)
		{
			synchronized (TeamRegistry.class)
			{
				if (instance == null)
				{
					instance = new TeamRegistry ();
				}
			}
		}
		
		return instance;
	}
	
	public final long getPendingTeamId ()
	{
		return pendingTeamId;
	}
	
	public final TeamInfo getTeam (long teamId)
	{
		TeamInfo team = teams.get (teamId);
		
		if (team == null)
		{
			team = new TeamInfo ();
			// The id is set before load so that isEnabled can derive the storage names.
			team.teamId = teamId;
			team.load ();
			teams.put (teamId, team);
		}
		
		return team;
	}
	
	@SuppressWarnings ("boxing")
	public final IMGroupInfo getGroupInfo (long groupId)
	{
		IMGroupInfo group = null;
		
		do
		{
			// A zero id logs an error and returns null without caching anything.
			if (groupId == 0)
			{
				EmojiTextLoader.logError ();
				break;
			}
			
			group = groups.get (groupId);
			if (group != null)
				break;
			
			// the id is only exposed through getPendingTeamId () while the group info is constructed
			pendingTeamId = groupId;
			group = new IMGroupInfo ();
			pendingTeamId = 0;
			groups.put (groupId, group);
		}
		while (false);
		
		return group;
	}
	
}
