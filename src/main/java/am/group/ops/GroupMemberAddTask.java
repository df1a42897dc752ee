/*
 * Joins a group and makes sure every member's name is known locally. Step 1 sends the join request
 * and a member list request together. Step 2 checks the cached team and looks up members without a
 * name. firstAcked and secondAcked join the two branches: each branch sets its own flag, and the
 * one that finds the other flag already set calls finish.
 */
package am.group.ops;

import app.util.Codec;
import im.action.ImAction;
import am.sdk.command.group.GroupJoinRequest;
import am.sdk.command.group.GroupMembersRequest;
import im.user.cmd.UserInfoRequest;
import im.user.InputValidator;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import app.user.UserRegistry;

import java.util.Iterator;

public final class GroupMemberAddTask extends ImAction {
	public String groupCode = "";
	long groupId;
	boolean firstAcked = false;
	boolean secondAcked = false;
	public GroupMemberAddTask()
	{
		this.stepCount = 2;
	}

	@Override
	public final void execute()
	{
		if(InputValidator.isValidGroupId(this.groupCode) == false)
			this.failWithImError();
		else
		{
			this.groupId = Codec.parseHexLong(this.groupCode);
			if(this.groupId <= 0)
				this.failWithImError();
		}
	}

	@Override
	public final void onFailed(String error)
	{
	}

	@Override
	public final void onInit()
	{
	}

	@Override
	public final void onFinish()
	{
	}

	@Override
	public final void runStep(int step)
	{
		switch (step)
		{
		case 1:
		{
			GroupJoinRequest join = new GroupJoinRequest();
			join.failureListener = new AddFirstFailCallback(this);
			join.recvListener = new AddFirstAckCallback(this);
			join.setGroupId(this.groupId);
			join.enqueue();
			
			GroupMembersRequest request = new GroupMembersRequest();
			request.failureListener = new FetchMembersFailCallback(this);
			request.recvListener = new FetchMembersAckCallback(this);
			request.groupId = this.groupId;
			request.enqueue();
			
			break;
		}

		case 2:
		{
			boolean should_fetch = false;
			TeamInfo team = TeamRegistry.getInstance().getTeam(this.groupId);
			
			// Once the join is acked, the team must be of type Group, and any other type fails the
			// task.
			if (this.firstAcked == true && team.teamType != TeamInfo.TeamType.Group)
			{
			    this.failWithImError();
			    break;
			}
			
			// An empty member list means there is nothing to look up, so this branch counts as
			// done right away.
			if(team.getMemberIds().size() == 0)
			{
				this.secondAcked = true;
				if(this.firstAcked == true)
					this.finish();
				break;
			}
			
			UserInfoRequest fetch = new UserInfoRequest();
			Iterator it = team.getMemberIds().iterator();
			while (it.hasNext())
			{
				long id = (long) it.next();
				// A name of length zero marks a member not yet known, and only those ids go into
				// the request.
				if (UserRegistry.getInstance().getNameById(id).length() == 0)
				{
					should_fetch = true;
					fetch.addUid(id);
				}
			}
			
			if(should_fetch == false)
			{
				this.secondAcked = true;
				if(this.firstAcked == true)
					this.finish();
				break;
			}
			
			fetch.addProperty("cid");
			fetch.failureListener = new AddSecondFailCallback(this);
			fetch.recvListener = new AddSecondAckCallback(this);
			fetch.enqueue();
			break;
		}

		default:
			break;
		}
	}
}
