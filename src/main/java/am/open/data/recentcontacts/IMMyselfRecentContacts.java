package am.open.data.recentcontacts;

import app.chat.history.HistoryRegistry;
import app.chat.history.UserChatHistory;
import im.message.cache.ChatMessage;
import im.user.InputValidator;
import im.user.LoginSession;

/**
 * Chat history with each recent contact of the logged-in user.
 */
public final class IMMyselfRecentContacts
{
    /**
     * Number of messages in the history with the given user; 0 for an invalid id or before login.
     */
    public static int getChatMessageCount(String customUserId)
    {
        UserChatHistory history = getHistory(customUserId);
        return history == null ? 0 : history.msgKeys.size();
    }

    /**
     * Message at index of the history with the given user, 0 being the newest; null when there is
     * none.
     */
    public static IMUserChatMessage getUserChatMessage(String customUserId, int index)
    {
        UserChatHistory history = getHistory(customUserId);
        // A negative index is turned away here. An index past the end is left to getMessage, and a
        // null from it comes back as null.
        if (history == null || index < 0)
        {
            return null;
        }
        ChatMessage message = history.getMessage(index);
        return message == null ? null : message.getUserChatMessage();
    }

    private static UserChatHistory getHistory(String customUserId)
    {
        // Both the id check and the login check must pass. A user id of 0 counts as not logged in.
        if (!InputValidator.isValidCustomUserId(customUserId) || LoginSession.getInstance().getUserId() == 0)
        {
            return null;
        }
        return HistoryRegistry.getInstance().getChatHistory(customUserId);
    }
}
