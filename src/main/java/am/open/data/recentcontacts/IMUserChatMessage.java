package am.open.data.recentcontacts;

import im.message.cache.ChatMessage;

/**
 * A one-to-one chat message as the app sees it. Built by ChatMessage.getUserChatMessage through
 * ChatMessage.creatingMessage, and read live from that message, so a later state change shows.
 */
public final class IMUserChatMessage
{
    private final ChatMessage message;

    public IMUserChatMessage()
    {
        // The message comes from a static slot, so ChatMessage must set creatingMessage just
        // before this constructor runs. Every getter reads that message's fields at call time.
        message = ChatMessage.creatingMessage;
    }

    public final String getText()
    {
        return message.content;
    }

    /**
     * 1 while sending, 0 when sent, -1 when the send failed.
     */
    public final int getState()
    {
        return message.state;
    }

    public final String getFromCustomUserID()
    {
        return message.fromUserName;
    }

    public final boolean isReceivedMessage()
    {
        return message.received;
    }

    /**
     * Server send time in seconds.
     */
    public final long getServerSendTime()
    {
        return message.sendTime;
    }

    /**
     * Client send time in seconds, which is also the message's local id.
     */
    public final long getClientSendTime()
    {
        return message.localMsgId;
    }
}
