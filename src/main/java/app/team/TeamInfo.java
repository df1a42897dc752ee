/*
 * Holds one team's metadata together with its member id list, and stores both through
 * IdNameListCache. The storage names come from teamId, so the id must be set before isEnabled or
 * load can succeed. TeamRegistry.getTeam does this before it loads. loadFromJson fills the
 * metadata fields from a JSON object, but only after it confirms that the object describes this
 * same team.
 */
package app.team;

import am.open.chat.emotion.EmojiTextLoader;
import app.util.Codec;
import im.user.IdNameListCache;

import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamInfo extends IdNameListCache
{
	
	public static enum TeamType
	{
		Default(0),
		Group(1);
		
		/**
		 * Maps each numeric value to its constant and is filled once from values() in the static
		 * block.
		 */
		private static final SparseArray<TeamType> byValue;
		private final int value;
		
		static
		{
			byValue = new SparseArray<TeamType>();
			
			for (TeamType element : values ())
			{
				byValue.put (element.value, element);
			}
		}
		
		/**
		 * An unknown value logs an error and returns null. For example, 1 gives Group and 2 gives
		 * null.
		 */
		public static TeamType fromValue (int value)
		{
			TeamType element = byValue.get (value, null);
			
			if (element == null)
			{
				EmojiTextLoader.logError ();
			}
			
			return element;
		}
		
		private TeamType (int value)
		{
			this.value = value;
		}
		
		public final int getValue ()
		{
			return value;
		}
		
	}
	
	public TeamType teamType = TeamType.Default;
	public long teamId;
	public String teamName = "";
	public long ownerId;
	public long leaderId;
	public String coreInfo = "";
	public String exInfo = "";
	public long maxCount;
	
	public TeamInfo ()
	{
		addInternalSubDir ("IPTI");
		addExternalSubDir ("IMPrivateTeamInfo");
		hierarchyDepth = 2;
	}
	
	@Override
	public final boolean isEnabled ()
	{
		boolean enabled = false;
		
		// The do/while(false) block lets break jump to the single return.
		do
		{
			// A zero id leaves the names untouched and reports disabled. Team 255 gives
			// internalName "ff" and externalName "255".
			if (teamId == 0)
				break;
			externalName = String.valueOf (teamId);
			internalName = Long.toHexString (teamId);
			enabled = true;
		}
		while (false);
		
		return enabled;
	}
	
	/**
	 * The live list of member uids (the id list of IdNameListCache).
	 */
	public final ArrayList<Long> getMemberIds ()
	{
		return getIds ();
	}
	
	public final int getMemberCount ()
	{
		return getIds ().size ();
	}
	
	/**
	 * The creator owns and leads the team; ownership is read from leaderId.
	 */
	public final void setCreatorId (long uid)
	{
		ownerId = uid;
		leaderId = uid;
	}
	
	public final void clearMembers ()
	{
		clearLists ();
	}
	
	public final boolean addMembers (ArrayList<Long> uids)
	{
		return addIds (uids);
	}
	
	public final boolean setMemberIds (ArrayList<Long> uids)
	{
		return setIds (uids);
	}
	
	@SuppressWarnings ("boxing")
	public final void loadFromJson (JSONObject json) throws JSONException
	{
		
		// The JSON is applied only when this team already has an id and the object's "teamid"
		// matches it.
		if (teamId == 0)
		{
			EmojiTextLoader.logError ();
			return;
		}
		
		// A missing key makes getLong or getString throw JSONException out of the method. Any
		// fields assigned before that point keep their new values.
		long teamId = json.getLong ("teamid");
		
		if (teamId == 0)
		{
			EmojiTextLoader.logError ();
			return;
		}
		
		if (teamId != this.teamId)
		{
			EmojiTextLoader.logError ();
			return;
		}
		
		// An unknown "teamtype" leaves teamType null, because fromValue returns null.
		teamType = TeamType.fromValue (json.getInt ("teamtype"));
		teamName = json.getString ("teamname");
		ownerId = json.getLong ("uid");
		
		// Each early return keeps the fields already assigned. A zero "uid" returns after teamType
		// and teamName have been updated.
		if (ownerId == 0)
		{
			EmojiTextLoader.logError ();
			return;
		}
		
		leaderId = ownerId;
		coreInfo = json.getString ("coreinfo");
		// Only non-empty strings go through Codec.base64Decode, so an empty field stays empty.
		if (coreInfo.length () > 0)
		{
			coreInfo = Codec.base64Decode (coreInfo);
		}
		exInfo = json.getString ("exinfo");
		if (exInfo.length () > 0)
		{
			exInfo = Codec.base64Decode (exInfo);
		}
		maxCount = json.getLong ("maxcount");
		
		// By this point every field is assigned, so a zero maxCount only logs an error.
		if (maxCount == 0)
		{
			EmojiTextLoader.logError ();
			return;
		}
		
	}
	
}
