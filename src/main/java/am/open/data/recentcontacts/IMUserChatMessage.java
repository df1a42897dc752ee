package am.open.data.recentcontacts;

import im.message.cache.ChatMessage;

/**
 * A one-to-one text message as the app sees it; it reads the ChatMessage it was made for.
 */
public class IMUserChatMessage {
	private final ChatMessage message;

	public IMUserChatMessage() {
		message = ChatMessage.creatingMessage;
	}
}
