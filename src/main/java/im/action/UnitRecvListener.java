/*
 * Handles the server reply for one unit of a split send. Each reply is checked against the task's
 * unitSent array and against the cached message, which must still be unsent, and then marks its
 * unit as delivered. The reply that completes the set saves the message with the server msgid and
 * sendtime, moves the cache key and history entry to that id and finishes the task. Any failed
 * check ends the task with failWithImError.
 */
package im.action;

import app.chat.history.UserMsgHistory;
import app.net.Packet;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;

import org.json.JSONException;
import org.json.JSONObject;

final class UnitRecvListener implements Packet.RecvListener {

    /**
     * Captured when the unit is sent; if the count no longer matches task.unitSent.length, the
     * reply is rejected.
     */
    private final int unitCount;
    private final int unitIndex;

    private SendContentTask task;

    UnitRecvListener(SendContentTask task,int unitCount,int unitIndex) {
        this.task = task;
        this.unitCount = unitCount;
        this.unitIndex = unitIndex;
    }

    @Override
    public final void onRecvEnd(JSONObject result) throws JSONException {

        // Replies that arrive after the task has finished are ignored.
        if(task.isFinished()){
            return;
        }
        if(task.unitSent == null){
            task.failWithImError();
            return;
        }
        if(task.unitSent.length  != unitCount){
            task.failWithImError();
            return;
        }
        if(unitIndex >= unitCount){
            task.failWithImError();
            return;
        }

        System.out.println("SendCmdUnits Recv - index:" + unitIndex + " of count:" + unitCount);
        long msgID = result.getLong("msgid");
        long sendTime = result.getLong("sendtime");
        if(msgID == 0){
            task.failWithImError();
            return;
        }
        if(sendTime == 0){
            task.failWithImError();
            return;
        }

        ChatMessage message = MessageCache.getInstance().getMessageById(task.startTime);
        // The message must still be the outgoing one, with no server id or send time; a received
        // or already completed message is refused.
        if(message.received){
            task.failWithImError();
            return;
        }
        if(!message.content.equals(task.content)){
            task.failWithImError();
            return;
        }

        if (!message.toUserName.equals(task.targetId)) {
            task.failWithImError();
            return;
        }
        if (message.msgId != 0L) {
            task.failWithImError();
            return;
        }
        if(message.sendTime != 0){
            task.failWithImError();
            return;
        }

        // Until every flag is set, a reply only records its own unit: with 3 units the first two
        // replies return here and the third completes the message.
        task.unitSent[unitIndex] = true;
        for (int i = 0; i < task.unitSent.length; i++) {
            if(!task.unitSent[i]){
                return;
            }
        }

        // The final message takes the msgid and sendtime of the last unit reply to arrive; the file
        // under the local id is removed first.
        message.delete();
        message.msgId = msgID;
        message.sendTime = sendTime;
        message.save();

        // update chat message cache.
        MessageCache.getInstance().rekeyMessage(message.localMsgId, message.toUserName, msgID);

        UserMsgHistory history = task.history();
        history.replaceWithSent(task.startTime, msgID);
        history.save();

        task.finish();
    }
}
