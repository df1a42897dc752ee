/*
 * Refreshes a group's member list. Step 1 asks for the member ids, and MemberListCallback fills
 * members from the reply and calls nextStep. Step 2 looks up names not yet known. onFinish
 * replaces the cached TeamInfo's members with the list, saves it, and posts GroupMemberUpdated
 * with message.
 */
package am.group.ops;

import app.util.Codec;
import app.util.NotificationCenter;
import im.action.ImAction;
import am.sdk.command.group.GroupMembersRequest;
import im.user.cmd.UserInfoRequest;
import im.user.InputValidator;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import app.user.UserRegistry;
import app.chat.message.TeamChatMsg;

import java.util.ArrayList;
import java.util.Iterator;

public final class GroupMembersTask extends ImAction {
	public String groupCode;
	private long groupId;
	/**
	 * Holds the member ids as Long values. It is filled by the member list reply and read in step
	 * 2 and in onFinish.
	 */
	ArrayList members = new ArrayList();
	// the group message that told of the change, handed on to the observers
	public TeamChatMsg message;

	public GroupMembersTask()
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
			if(this.groupId == 0)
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
		TeamInfo team = TeamRegistry.getInstance().getTeam(this.groupId);
		// Clearing first makes the cache match the fetched list exactly, so members who have left
		// the group are dropped.
		team.clearMembers();
		team.addMembers(this.members);
		team.save();
		
		NotificationCenter.getInstance().post("GroupMemberUpdated", this.message);
	}

	@Override
	public final void runStep(int step)
	{
		switch (step)
		{
		case 1:
		{
			GroupMembersRequest request = new GroupMembersRequest();
			request.groupId = this.groupId;
			request.failureListener = new MembersFailCallback(this);
			request.recvListener = new MemberListCallback(this);
			request.enqueue();
			break;
		}

		case 2:
		{
			// look up only the members whose names are not known yet
			boolean should_fetch = false;
			UserInfoRequest fetch = new UserInfoRequest();
			Iterator it = this.members.iterator();
			while (it.hasNext())
			{
				long id = (long) it.next();
				if (UserRegistry.getInstance().getNameById(id).length() > 0)
					continue;
				
				fetch.addUid(id);
				should_fetch = true;
			}
			
			// When every name is known there is no reply to wait for, so the task moves on by
			// itself.
			if (false == should_fetch)
			{
				this.nextStep();
				break;
			}

			fetch.addProperty("cid");
			fetch.failureListener = new CidFetchFailCallback(this);
			fetch.recvListener = new CidFetchAckCallback(this);
			fetch.enqueue();
			break;
		}

		default:
			break;
		}
	}
}
