/*
 * Handles one incoming chat message as a two-step action. execute fails on a missing message, a
 * zero targetUid or a SplitMessage. Step 1 makes sure a cid is known for targetUid; step 2 fills
 * the sender name, sends an acknowledgement unless skipAck is set, and registers the message in
 * MessageCache before the action finishes. onFinish saves a new message and, for normal messages,
 * records it in the sender's history, refreshes recent contacts and posts notifications, while
 * custom messages get a single notification.
 */
package im.action;

import app.util.NotificationCenter;
import app.im.command.message.UserMessageReceived;
import app.chat.history.HistoryRegistry;
import app.chat.history.RecentContacts;
import app.chat.history.UserChatHistory;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;
import im.message.cache.SplitMessage;
import app.user.UserRegistry;
import am.open.chat.emotion.EmojiTextLoader;

//收到消息后的处理类
public final class ReceivedMessageAction extends ImAction
{
	public ChatMessage message;
	public long targetUid;
	//为true时不发送UserMessageReceived
	public boolean skipAck;

	public ReceivedMessageAction()
	{
		this.skipAck = false;
		this.stepCount = 2;
	}

	@Override
	public final void runStep(int step)
	{
		switch (step)
		{
		case 1:
			this.fetchCidIfNeeded(this.targetUid);
			return;
		case 2:
			// The sender name comes from UserRegistry only when the message carries none; if it is
			// still empty, no name is known for targetUid and the action fails.
			if (this.message.fromUserName.length() == 0)
			{
				this.message.fromUserName = UserRegistry.getInstance().getNameById(this.targetUid);
			}
			if (this.message.fromUserName.length() == 0)
			{
				this.failWithImError();
				return;
			}
			if (!this.skipAck)
			{
				UserMessageReceived userMessageReceived = new UserMessageReceived();
				userMessageReceived.msgId = this.message.msgId;
				userMessageReceived.uid = this.targetUid;
				userMessageReceived.enqueue();
			}
			// A true result from registerMessage moves to the next step; with stepCount 2, step 3 then
			// finishes the action.
			if (MessageCache.getInstance().registerMessage(this.message))
			{
				this.nextStep();
				return;
			}
			this.finish();
		}
	}

	@Override
	public final void execute()
	{
		if (this.message == null)
		{
			this.failWithImError();
			return;
		}
		if (this.targetUid == 0L)
		{
			this.failWithImError();
			return;
		}
		if (!(this.message instanceof ChatMessage))
		{
			this.failWithImError();
			return;
		}
		if (this.message instanceof SplitMessage)
		{
			this.failWithImError();
			return;
		}
	}

	@Override
	public final void onFinish()
	{
		// A message for which exists() is true gets no save, no history entry and no notification.
		if (this.message.exists())
		{
			return;
		}
		//保存消息
		this.message.save();
		// The Unit type is checked after the save, so such a message is stored but nothing is
		// posted for it.
		if (this.message.msgType == ChatMessage.MessageType.Unit)
		{
			EmojiTextLoader.logError();
			return;
		}
		switch (this.message.msgType)
		{
		case Normal:
			UserChatHistory userChatHistory = HistoryRegistry.getInstance().getChatHistory(this.message.fromUserName);
			userChatHistory.addRecvKey(this.message.msgId);
			userChatHistory.save();
			//更新最近联系人
			RecentContacts.getInstance().refresh(this.message.fromUserName);
			NotificationCenter.getInstance().post("IMReceiveText", this.message);
			NotificationCenter.getInstance().postEmpty(userChatHistory.getNotificationKey());
			NotificationCenter.getInstance().postEmpty("IMMyRecentContactsDataChanged");
			return;
		case Custom:
			NotificationCenter.getInstance().post("IMReceiveCustomMessage", this.message);
			return;
		default:
			return;
		}
	}

	@Override
	public final void onInit(){}

	@Override
	public final void onFailed(String s){}
}
