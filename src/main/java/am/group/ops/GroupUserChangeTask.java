package am.group.ops;

import im.action.ImAction;
import am.sdk.command.group.GroupInviteRequest;
import am.sdk.command.group.GroupMemberRemoveRequest;
import app.im.command.message.TeamMessageRequest;
import app.im.command.message.UserMessageRequest;
import im.user.InputValidator;
import im.user.LoginSession;
import app.chat.message.TeamChatMsg;
import app.user.UserRegistry;
import im.message.cache.ChatMessage;

/**
 * Adds a user to a group or, when removing is set, takes them out. It then sends a notice and a
 * group message, and continues only once both are acked.
 */
public final class GroupUserChangeTask extends ImAction {
	public String userCode = "";

	public boolean removing = false;
	long memberUid;
	boolean firstAcked = false;
	boolean secondAcked = false;

	public long groupId;

	public GroupUserChangeTask()
	{
		// Three steps are allowed here, one more than the other group tasks.
		this.stepCount = 3;
	}

	@Override
	public final void execute()
	{
		// Needs both a valid user code and a non-zero group id before any step runs.
		if(InputValidator.isValidCustomUserId(this.userCode) == false)
			this.failWithImError();
		else if(this.groupId == 0)
			this.failWithImError();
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
		case 1: fetchUidByCid(userCode); break;
		case 2:
		{
			// The member's uid looked up by userCode is kept in memberUid, while groupId holds the
			// group. Zero means the lookup found nothing.
			this.memberUid = UserRegistry.getInstance().getIdByName(this.userCode);
			if(this.memberUid == 0)
			{
				this.failWithImError();
				break;
			}
			
			if(removing)
			{
				GroupMemberRemoveRequest request = new GroupMemberRemoveRequest();
				request.failureListener = new RemoveMemberFailCallback(this);
				request.recvListener = new RemoveMemberAckCallback(this);
				// The remove request takes the group first and the member second.
				request.groupId = groupId;
				request.userId = memberUid;
				request.enqueue();
			}
			else
			{
				GroupInviteRequest request = new GroupInviteRequest();
				request.failureListener = new InviteFailCallback(this);
				request.recvListener = new InviteAckCallback(this);
				request.userId = this.memberUid;
				request.groupId = this.groupId;
				request.enqueue();
			}
			break;
		}

		case 3:
		{
			// the current user is updated locally, anyone else gets a notice
			if(this.memberUid == LoginSession.getInstance().getUserId())
			{
				LoginSession.getInstance().removeFriend(this.groupId);
				this.firstAcked = true;
			}
			else
			{
				UserMessageRequest notice = new UserMessageRequest();
				notice.failureListener = new NoticeFailCallback(this);
				notice.recvListener = new NoticeAckCallback(this);
				notice.toUid = memberUid;
				// The notice type follows removing, and its content is the group id in hex, for
				// example 255 gives "ff".
				notice.msgType = removing ? ChatMessage.MessageType.IMSDKGroupNoticeBeRemoved : ChatMessage.MessageType.IMSDKGroupNoticeBeAdded;
				notice.content = Long.toHexString(groupId);
				notice.enqueue();
			}

			TeamMessageRequest msg = new TeamMessageRequest();
			msg.failureListener = new MemberChangeFailCallback(this);
			msg.recvListener = new MemberChangeAckCallback(this);
			// The group message is sent to the group and carries userCode as its content.
			msg.toTeamId = groupId;
			msg.content = this.userCode;
			msg.msgType = removing ? TeamChatMsg.MsgType.IMSDKGroupUserRemoved : TeamChatMsg.MsgType.IMSDKGroupNewUser;
			msg.enqueue();
			break;
		}

		default:
			break;
		}
	}
}
