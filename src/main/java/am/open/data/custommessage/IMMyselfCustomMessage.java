/*
 * Sends messages of the Custom type through a SendContentTask and passes received custom messages
 * on to one registered listener. The send method checks the target id and the text, then applies a
 * one-second rate limit. That limit is shared by every send through one static timestamp. It
 * reports results through the inherited commonActionSuccess and commonActionFailure helpers and
 * returns the start time in seconds as the action id. A static initializer subscribes to the
 * "IMReceiveCustomMessage" notification when the class is initialized. The observer drops anything
 * that is not a received Custom ChatMessage addressed to the logged-in session user, and forwards
 * the rest to the static listener.
 */
package am.open.data.custommessage;

import app.util.NotificationCenter;
import im.action.ImAction;
import im.action.SendContentTask;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.InputValidator;
import im.user.LoginSession;
import im.message.cache.ChatMessage;
import am.open.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * @brief    SDK 自定义消息接口
 * @details  调用不同的函数可以完成不同的自定义消息操作
 */
public final class IMMyselfCustomMessage extends IMMyself
{
    /**
     * @brief    收到自定义消息监听类
     * @details  用于自定义消息功能，通知上层收到自定义消息
     */
    public interface OnReceiveCustomMessageListener
    {
        /**
         * @brief    接收到消息的回调
         * @details  接收到自定义消息时响应此回调
         * @param    content ChatMessage.content
         * @param    fromUserName ChatMessage.fromUserName
         * @param    sendTime ChatMessage.sendTime
         * @return   void
         */
        void onReceiveCustomMessage(String content, String fromUserName, long sendTime);
    }

    /**
     * @brief    注册自定义消息的监听器。
     * @details  用于自定义消息功能，通知上层收到自定义消息
     */
    static OnReceiveCustomMessageListener sReceiveCustomMessageListener = null;

    /// 上次发送自定义消息的时间（毫秒）
    private static long sLastSendCustomMessageTime = 0;

    /**
     * @brief    SDK 自定义消息发送接口
     * @details  自定义消息的发送函数，根据消息内容和目标id发出自定义消息
     * @param    chatData 文本消息数据
     * @param    targetUserId 对方的ID
     * @return   long 交互标识(ActionId)，可以由此标示此次交互的状态
     */
    public static long send(String chatData, String targetUserId)
    {
        // Delegates with a zero timeout and a null listener, so the caller only gets the returned
        // action id.
        return send(chatData, targetUserId, 0, null);
    }

    /**
     * @brief    SDK 自定义消息发送接口
     * @details  自定义消息的发送函数，根据消息内容和目标id发出自定义消息
     * @param    chatData 文本消息数据
     * @param    targetUserId 对方的ID
     * @param    timeoutSeconds 超时时间（秒）
     * @param    listener 操作结果监听
     * @return   long 交互标识(ActionId)，可以由此标示此次交互的状态
     */
    public static long send(final String chatData, final String targetUserId, long timeoutSeconds, final OnActionListener listener)
    {
        // The action id is the current time in whole seconds. For example, 1234567890123 ms
        // becomes 1234567890, and the same value is passed to every success or failure callback of
        // this call.
        final long actionTime = System.currentTimeMillis() / 1000;

        // Validation failures report without a description and return before the rate-limit
        // timestamp is touched, so rejected input does not delay the next send.
        if (!InputValidator.isValidCustomUserId(targetUserId))
        {
            commonActionFailure(listener, "sendCustomMessage", actionTime);
            return actionTime;
        }

        if (!InputValidator.isValidText(chatData))
        {
            commonActionFailure(listener, "sendCustomMessage", actionTime);
            return actionTime;
        }

        // 发送时间过短的话，丢弃该请求
        if (0 != sLastSendCustomMessageTime)
        {
            // Rate limit: a send less than 1000 ms after the last recorded send is rejected.
            if (System.currentTimeMillis() - sLastSendCustomMessageTime < 1000)
            {
                commonActionFailure(listener, "sendCustomMessage", actionTime);
                return actionTime;
            }
        }
        // The timestamp is recorded before the task starts, so a send that later fails still
        // blocks sends for one second. With a send at 5000 ms, a send at 5800 ms is rejected (800
        // < 1000) and one at 6000 ms passes.
        sLastSendCustomMessageTime = System.currentTimeMillis();

        SendContentTask action = new SendContentTask();
        action.targetId = targetUserId;
        action.content = chatData;
        action.timeoutSeconds = timeoutSeconds;
        action.startTime = actionTime;
        // Custom is the type the receive observer below filters on. Callbacks from the started
        // task report under the "sendText" tag, while rejections before start use
        // "sendCustomMessage".
        action.contentType = ChatMessage.MessageType.Custom;

        action.doneListener = new ImAction.OnDoneListener()
        {
            @Override
            public void onActionDone()
            {
                System.out.println("commonActionSuccess for IMActionSendTextIM");
                commonActionSuccess(listener, "sendText", actionTime);
            }
        };
        action.failListener = new ImAction.OnFailedListener()
        {
            @Override
            public void onActionFailed(String description)
            {
                commonActionFailure(listener, "sendText", actionTime, description);
            }
        };

        action.start();

        return actionTime;
    }

    /**
     * @brief    注册收到自定义消息的回调接口
     * @param    listener 收到自定义消息时的回调类
     * @return   void
     */
    public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener listener)
    {
        sReceiveCustomMessageListener = listener;
    }

    // 绑定自定义消息监听器
    static
    {
        // The subscription happens once, when the class is initialized, so received messages are
        // delivered only after some use of this class has loaded it.
        NotificationCenter.getInstance().subscribe("IMReceiveCustomMessage", new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                if (!(data instanceof ChatMessage))
                {
                    EmojiTextLoader.logError();
                    return;
                }
                ChatMessage message = (ChatMessage) data;

                if (!message.received)
                {
                    EmojiTextLoader.logError();
                    return;
                }

                if (message.msgType != ChatMessage.MessageType.Custom)
                {
                    EmojiTextLoader.logError();
                    return;
                }

                // When not logged in, the message is dropped silently, without the error log the
                // other checks write.
                if (getLoginStatus() != LoginStatus.Logined) { return; }

                long uid = LoginSession.getInstance().getUserId();
                if (uid == 0)
                {
                    EmojiTextLoader.logError();
                    return;
                }

                if (message.getToUid() == 0)
                {
                    EmojiTextLoader.logError();
                    return;
                }

                // Only messages whose recipient id equals the current session user id reach the
                // listener. Zero and mismatched ids are logged and dropped.
                if (message.getToUid() != LoginSession.getInstance().getUserId())
                {
                    EmojiTextLoader.logError();
                    return;
                }

                // The static field is read at delivery time, so a listener set later receives
                // later messages, and while it is null, messages are discarded.
                if (null != sReceiveCustomMessageListener)
                {
                    sReceiveCustomMessageListener.onReceiveCustomMessage(message.content,
                            message.fromUserName,
                            message.sendTime);
                }
            }
        });
    }
}
