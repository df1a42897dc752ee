/*
 * Sends one text or typed message to a user named by custom id. execute validates the input, saves
 * the outgoing ChatMessage under the local key startTime, adds it to the chat or custom history
 * and posts change notifications. Step 1 resolves the target uid, fetching it if the registry
 * lacks it. Step 2 sends the content in one UserMessageRequest, or splits it into Unit packets
 * when it has MAX_UNIT_LENGTH characters or more. The reply listeners then move the message to its
 * server id and finish the task.
 */
package im.action;

import app.chat.history.HistoryRegistry;
import app.chat.history.RecentContacts;
import app.chat.history.UserMsgHistory;
import app.im.command.message.UserMessageRequest;
import app.user.UserRegistry;
import app.util.Codec;
import app.util.NotificationCenter;
import am.open.chat.emotion.EmojiTextLoader;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;
import im.user.InputValidator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendContentTask extends ImAction {

    /**
     * Custom user id of the recipient; both steps resolve it to a uid through UserRegistry.
     */
    public String targetId;
    public String content;
    public ChatMessage.MessageType contentType;
    /**
     * Content of this many characters or more is split into units, each carrying at most this many
     * characters.
     */
    private static int MAX_UNIT_LENGTH = 400;

    public SendContentTask() {
        targetId = "";
        content = "";
        contentType = ChatMessage.MessageType.Normal;
        stepCount = 2;
    }

    /**
     * Builds and enqueues one Unit packet. The unit's text, its position, the local send time and
     * the original type are wrapped in JSON, then Base64-encoded as the packet content. It returns
     * without sending if the target uid is not cached or the JSON cannot be built.
     */
    private void sendUnit(String unitText, int index, int count) {
        System.out.println("SendCmdUnits - index:" + index + " of count:" + count);
        long uid = UserRegistry.getInstance().getIdByName(targetId);
        if(uid == 0L){
            EmojiTextLoader.logError();
            return;
        }
        UserMessageRequest cmd = new UserMessageRequest();
        cmd.toUid = uid;
        cmd.msgType = ChatMessage.MessageType.Unit;
        JSONObject sub = new JSONObject();
        try {
            sub.put("clientSendTime", startTime);
            sub.put("msgType", contentType.getCode());
            sub.put("count", count);
            sub.put("index", index);
            sub.put("content", unitText);
        } catch (JSONException e) {
            e.printStackTrace();
            EmojiTextLoader.logError();
            return;
        }
        cmd.content = Codec.base64Encode(sub.toString());
        cmd.failureListener = new UnitSendFailedListener(this);
        cmd.recvListener = new UnitRecvListener(this,count,index);
        cmd.enqueue();
    }

    @Override
    public final void onFailed(String message) {
    }

    @Override
    public final void execute() {
        if(InputValidator.isValidCustomUserId(targetId) == false){
            EmojiTextLoader.logError();
            return;
        }
        // startTime keys the cached message, so a zero value stops execute before anything is
        // saved.
        if(startTime == 0){
            EmojiTextLoader.logError();
            return;
        }
        // Normal, Unit and Custom messages need nonempty content; other types may carry none, and
        // a null is turned into an empty string.
        if(contentType == ChatMessage.MessageType.Normal ||
                contentType == ChatMessage.MessageType.Unit ||
                contentType == ChatMessage.MessageType.Custom){

            if (content == null) {
                EmojiTextLoader.logError();
                return;
            }

            if(content.length() == 0){
                EmojiTextLoader.logError();
                return;
            }
        }else{
            if (content == null) {
                content = "";
            }
        }

        // Both reply listeners later compare against and complete the message saved here.
        ChatMessage message = MessageCache.getInstance().getMessageById(startTime);
        message.content = content;
        message.toUserName = targetId;
        message.msgType = contentType;
        message.save();

        UserMsgHistory history = history();
        history.addPlainKey(message.localMsgId);
        history.save();

        // Recent contacts and the history's own notification key are refreshed so views update
        // before the send completes.
        RecentContacts.getInstance().refresh(message.toUserName);
        NotificationCenter.getInstance().postEmpty(history.getNotificationKey());
        NotificationCenter.getInstance().postEmpty("IMMyRecentContactsDataChanged");

    }

    /**
     * Custom messages are filed in the custom history, as the receiving side files them.
     */
    UserMsgHistory history() {
        // Both reply listeners call this, so on success the entry is replaced in the same history
        // that execute added it to.
        return contentType == ChatMessage.MessageType.Custom ? HistoryRegistry.getInstance().getCustomHistory(targetId)
                : HistoryRegistry.getInstance().getChatHistory(targetId);
    }

    /**
     * One flag per unit, allocated in step 2 before any unit is sent; UnitRecvListener sets its
     * own index and completes the message only when every flag is true.
     */
    boolean[] unitSent;

    @Override
    public final void runStep(int step) {
        long uid = 0;
        switch (step){
            case 1:
                uid = UserRegistry.getInstance().getIdByName(targetId);
                // A uid already in the registry skips straight to step 2; otherwise fetchUid is
                // called and this step ends.
                if(uid != 0){
                    nextStep();
                    return;
                }
                fetchUid(targetId);
                break;
            case 2:
                // Content shorter than MAX_UNIT_LENGTH goes out as one packet of its own type, and
                // ContentRecvListener handles the reply.
                if(content.length() < MAX_UNIT_LENGTH){
                    uid = UserRegistry.getInstance().getIdByName(targetId);

                    if(uid == 0L){
                        failWithImError();
                        return;
                    }

                    UserMessageRequest cmd = new UserMessageRequest();
                    cmd.toUid = uid;
                    cmd.content = content;
                    cmd.msgType = contentType;
                    cmd.failureListener = new ContentSendFailedListener(this);
                    cmd.recvListener = new ContentRecvListener(this);
                    cmd.enqueue();
                    return;
                }

                // This is ceiling division: 950 characters give (949 / 400) + 1 = 3 units, and
                // exactly 400 give 1.
                int count = (content.length()-1) / MAX_UNIT_LENGTH + 1;
                unitSent = new boolean[count];
                for(int i = 0;i < count;++i){

                    // Each unit takes 400 characters and the last takes the remainder: for 950 the
                    // units cover 0–400, 400–800 and 800–950.
                    String unitText = content.length() - i*MAX_UNIT_LENGTH > MAX_UNIT_LENGTH
                            ? content.substring(i*MAX_UNIT_LENGTH, i*MAX_UNIT_LENGTH + MAX_UNIT_LENGTH)
                            : content.substring(i*MAX_UNIT_LENGTH, i*MAX_UNIT_LENGTH + (content.length() - i*MAX_UNIT_LENGTH));

                    System.out.println("SendCmdUnits - index:" + i + " of count:" + count);

                    uid = UserRegistry.getInstance().getIdByName(targetId);
                    // A missing uid or a JSON failure skips only this unit; its flag stays false,
                    // so UnitRecvListener will not complete the message.
                    if(uid == 0L){
                        EmojiTextLoader.logError();
                        continue;
                    }
                    UserMessageRequest cmd = new UserMessageRequest();
                    cmd.toUid = uid;
                    cmd.msgType = ChatMessage.MessageType.Unit;
                    JSONObject sub = new JSONObject();
                    try {
                        sub.put("clientSendTime", startTime);
                        sub.put("msgType", contentType.getCode());
                        sub.put("count", count);
                        sub.put("index", i);
                        sub.put("content", unitText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        EmojiTextLoader.logError();
                        continue;
                    }
                    // The JSON text holding clientSendTime, the original type code, count, index
                    // and unit text is Base64-encoded as the packet content.
                    cmd.content = Codec.base64Encode(sub.toString());

                    cmd.failureListener = new UnitSendFailedListener(this);
                    // Each listener carries the count and this unit's index, so the reply marks
                    // the right flag.
                    cmd.recvListener = new UnitRecvListener(this,count,i);
                    cmd.enqueue();
                }
                break;
        }
    }

    @Override
    public final void onInit() {
    }

    @Override
    public final void onFinish() {
    }
}
