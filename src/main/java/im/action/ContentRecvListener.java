/*
 * Handles the server reply to a content send that went out as one packet. It checks that the
 * cached message keyed by the task's startTime still has the task's content and target, and has no
 * server id or send time yet. It then stores the server msgid and sendtime, moves the cache key
 * and history entry to the server id, and finishes the task. Any mismatch ends the task with
 * failWithImError instead.
 */
package im.action;

import app.chat.history.UserMsgHistory;
import app.net.Packet;
import am.open.chat.emotion.EmojiTextLoader;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;

import org.json.JSONException;
import org.json.JSONObject;

final class ContentRecvListener implements Packet.RecvListener {

    private SendContentTask task;

    ContentRecvListener(SendContentTask task) {
        this.task = task;
    }

    @Override
    public final void onRecvEnd(JSONObject result) throws JSONException {

        long msgID = result.getLong("msgid");
        long sendTime = result.getLong("sendtime");
        System.out.println("onRecv - mMsgID:" + msgID);

        // The outgoing message is looked up by task.startTime, the same key that
        // SendContentTask.execute used to save it.
        ChatMessage message = MessageCache.getInstance().getMessageById(task.startTime);
        if(!message.content.equals(task.content)){
            System.out.println("mContent:" + message.content);
            System.out.println("mText:" + task.content);
            EmojiTextLoader.logError();
            task.failWithImError();
            return;
        }

        if(!message.toUserName.equals(task.targetId)){
            EmojiTextLoader.logError();
            task.failWithImError();
            return;
        }
        // A nonzero msgId or sendTime means the message was already completed, so a second reply
        // is refused rather than overwriting it.
        if(message.msgId != 0){
            EmojiTextLoader.logError();
            task.failWithImError();
            return;
        }
        if(message.sendTime != 0){
            EmojiTextLoader.logError();
            task.failWithImError();
            return;
        }

        // The file under the local id is removed and the message saved with server values, then the
        // cache key and history entry move from startTime to the server id.
        message.delete();
        message.msgId = msgID;
        message.sendTime = sendTime;
        message.save();

        MessageCache.getInstance().rekeyMessage(task.startTime, task.targetId, msgID);


        UserMsgHistory history = task.history();
        history.replaceWithSent(message.localMsgId, msgID);
        history.save();

        task.finish();
    }
}
