/*
 * Changes a group's name or notice. execute checks the code and parses it into groupId. Step 1
 * sends the update only when a value differs from the cached TeamInfo, and step 2 tells the group
 * with an info update message. groupName or groupNotice left null means that field is unchanged.
 */
package am.group.ops;

import app.util.Codec;
import im.action.ImAction;
import am.sdk.command.group.GroupInfoUpdateRequest;
import app.im.command.message.TeamMessageRequest;
import im.user.InputValidator;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import app.chat.message.TeamChatMsg;

public final class GroupInfoUpdateTask extends ImAction {
	public String groupCode;
	long groupId;
	public String groupName;
	public String groupNotice;

	public GroupInfoUpdateTask()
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
			// At least one of name or notice must be given, since both null leaves nothing to
			// change.
			if(this.groupName == null && this.groupNotice == null)
				this.failWithImError();
			else
			{
				// A parsed id of zero counts as invalid.
				this.groupId = Codec.parseHexLong(this.groupCode);
				if(this.groupId == 0)
					this.failWithImError();
			}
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
			// For example, groupName "A" against a cached teamName "A" with groupNotice null
			// leaves need_update false, so the task ends with an error and no request is sent.
			boolean need_update = false;
			TeamInfo team = TeamRegistry.getInstance().getTeam(this.groupId);
			if(this.groupName != null && this.groupName.equals(team.teamName) == false)
				need_update = true;
			if(this.groupNotice != null && this.groupNotice.equals(team.exInfo) == false)
				need_update = true;
			if(need_update == false)
			{
				this.finishWithError("nothing to commit");
				break;
			}
			
			GroupInfoUpdateRequest request = new GroupInfoUpdateRequest();
			request.groupId = this.groupId;
			request.groupName = this.groupName;
			request.groupNotice = this.groupNotice;
			request.failureListener = new InfoUpdateFailCallback(this);
			request.recvListener = new InfoUpdateAckCallback(this);
			request.enqueue();
			break;
		}
		case 2:
		{
			TeamMessageRequest msg = new TeamMessageRequest();
			msg.msgType = TeamChatMsg.MsgType.IMSDKGroupInfoUpdate;
			msg.toTeamId = this.groupId;
			msg.failureListener = new InfoMsgFailCallback(this);
			msg.recvListener = new InfoMsgAckCallback(this);
			msg.enqueue();
			break;
		}
		default: break;
		}
	}
}
