package am.group.ops;

import app.net.Packet;
import am.open.chat.emotion.EmojiTextLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the task's member list from the "members" array and then advances the task.
 */
final class MemberListCallback implements Packet.RecvListener{
	private GroupMembersTask task;
	MemberListCallback(GroupMembersTask task){
		this.task = task;
	}

	@Override
	public final void onRecvEnd(JSONObject data) throws JSONException {
		JSONArray array = data.getJSONArray("members");
		// Cleared before filling so a repeated reply does not leave duplicate ids.
		this.task.members.clear();

		for (int i = 0; i < array.length(); ++i)
		{
			long id = array.getLong(i);
			// A zero id stops parsing without calling nextStep. The task does not advance, and ids
			// read before it stay in the list.
			if (id == 0)
			{
				EmojiTextLoader.logError();
				return;
			}

			this.task.members.add(id);
		}
		this.task.nextStep();
	}	
}
