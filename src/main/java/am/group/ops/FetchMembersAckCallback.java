package am.group.ops;

import am.open.chat.emotion.EmojiTextLoader;
import app.team.TeamRegistry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the fetched member uids into the team record, whose names may not be known yet, then moves
 * the task on to the name look-up.
 */
final class FetchMembersAckCallback extends TaskAckCallback
{
	private GroupMemberAddTask task;

	FetchMembersAckCallback(GroupMemberAddTask task)
	{
		super(task);
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data)
	{
		ArrayList<Long> ids = TeamRegistry.getInstance().getTeam(this.task.groupId).getMemberIds();
		try
		{
			// Read before clearing, so a reply without "members" leaves the stored list as it was.
			JSONArray array = data.getJSONArray("members");
			ids.clear();
			// An entry that is not a number ends the loop with the list partly filled, and the
			// task fails.
			for (int i = 0; i < array.length(); ++i)
				ids.add(array.getLong(i));
		}
		catch (JSONException e)
		{
			EmojiTextLoader.logError();
			// On a malformed reply the task fails and is not moved on.
			this.task.failWithImError();
			return;
		}
		super.onRecvEnd(data);
	}
}
