package am.open.data.group;

import app.team.TeamRegistry;

/**
 * One group's info as the app sees it; made by TeamRegistry for the team id it hands over.
 */
public class IMGroupInfo {
	private final long groupId;

	public IMGroupInfo() {
		groupId = TeamRegistry.getInstance().getPendingTeamId();
	}
}
