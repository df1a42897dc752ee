/*
 * Dismisses a group in two steps. Step 1 checks the cached member list and, when others remain,
 * tells the group with a deleted message. Step 2 sends the dismiss request. execute rejects bad
 * input by failing the task.
 */
package am.group.ops;

import am.open.data.IMMyself;
import am.open.data.group.IMGroupInfo;
import im.action.ImAction;
import am.sdk.command.group.GroupDismissRequest;
import app.im.command.message.TeamMessageRequest;
import im.user.InputValidator;
import im.user.LoginSession;
import app.team.TeamRegistry;
import app.chat.message.TeamChatMsg;

public final class GroupDismissTask extends ImAction {
	public long groupId;

	public GroupDismissTask()
	{
		this.stepCount = 2;
	}

	@Override
	public final void execute()
	{
		// Zero or negative ids fail at once, as does a session whose group data is not yet loaded.
		if(this.groupId <= 0)
		{
			this.failWithImError();
		}
		else if(LoginSession.getInstance().isGroupInited() == false)
		{
		    this.failWithImError();
		}
	}

	@Override
	public final void runStep(int step)
	{
		switch (step)
		{
		case 1:
		{
			IMGroupInfo team = TeamRegistry.getInstance().getGroupInfo(this.groupId);
			if(team.getMemberList().size() <= 0)
				this.failWithImError();
			else if(team.getMemberList().size() == 1)
			{
				// the only member left must be the current user
				String cid = team.getMemberList().get(0);
				if(InputValidator.isValidCustomUserId(cid) == false)
					this.failWithImError();
				else if(cid.equals(IMMyself.getCustomUserID()) == false)
					this.failWithImError();
				else
					this.nextStep();
			}
			else
			{
				// With two or more members the group is told before it is dismissed, so this
				// branch waits on the message's callbacks instead of calling nextStep.
				TeamMessageRequest msgdel = new TeamMessageRequest();
				msgdel.failureListener = new DismissMsgFailCallback(this);
				msgdel.recvListener = new DismissMsgAckCallback(this);
				msgdel.msgType = TeamChatMsg.MsgType.IMSDKGroupDeleted;
				msgdel.toTeamId = this.groupId;
				msgdel.enqueue();
			}
			break;
		}

		case 2:
		{
			System.out.println("step2");
			GroupDismissRequest request = new GroupDismissRequest();
			request.failureListener = new DismissFailCallback(this);
			request.recvListener = new DismissAckCallback(this);
			request.groupId = this.groupId;
			request.enqueue();
			break;
		}

		default:
			break;
		}
	}
}
