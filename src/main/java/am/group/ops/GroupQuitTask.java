/*
 * Leaves a group in two steps. Step 1 asks the server to remove the owner's uid from groupId. Step
 * 2 then tells the group with a quit message.
 */
package am.group.ops;

import app.util.Codec;
import im.action.ImAction;
import am.sdk.command.group.GroupMemberRemoveRequest;
import app.im.command.message.TeamMessageRequest;
import im.user.InputValidator;
import app.chat.message.TeamChatMsg;

public final class GroupQuitTask extends ImAction {
	public String groupCode = "";
	long groupId;

	public GroupQuitTask()
	{
		this.stepCount = 2;
	}

	@Override
	public final void execute()
	{
		// An invalid code, or one that parses to a zero id, fails the task.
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
	}

	@Override
	public final void runStep(int step)
	{
		switch (step)
		{
		case 1:
		{
			GroupMemberRemoveRequest request = new GroupMemberRemoveRequest();
			request.failureListener = new QuitFailCallback(this);
			request.recvListener = new QuitAckCallback(this);
			// The group id goes in groupId and this user's id in userId. Swapping them
			// would change what is removed.
			request.groupId = this.groupId;
			request.userId = this.getOwnerUid();
			request.enqueue();
			break;
		}
		case 2:
		{
			// This message is sent in its own step, so the group is told only after the removal
			// step has run.
			TeamMessageRequest quit = new TeamMessageRequest();
			quit.failureListener = new QuitMsgFailCallback(this);
			quit.recvListener = new QuitMsgAckCallback(this);
			quit.msgType = TeamChatMsg.MsgType.IMSDKGroupQuit;
			quit.toTeamId = this.groupId;
			quit.enqueue();
			break;
		}
		default: break;
		}
	}
}
