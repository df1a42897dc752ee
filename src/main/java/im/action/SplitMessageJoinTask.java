/*
 * Step 1 makes sure the sender's custom id is known for the uid of unitMessage. Step 2 counts the
 * attempt in a stored CountMessage and loads every part through MessageCache. It acknowledges each
 * part with a UserMessageReceived, deletes the part directory and concatenates the part contents
 * in index order into a new received ChatMessage. When the attempt counter exceeds four times the
 * part count, the parts that can be loaded are acknowledged and deleted without being joined. A
 * part that cannot be loaded ends the task with finish(), leaving the stored parts and counter in
 * place.
 */
package im.action;

import app.im.command.message.UserMessageReceived;
import im.user.LoginSession;
import app.user.UserRegistry;
import app.util.FileUtils;
import am.open.chat.emotion.EmojiTextLoader;
import im.message.cache.ChatMessage;
import im.message.cache.CountMessage;
import im.message.cache.MessageCache;
import im.message.cache.SplitMessage;

import java.util.ArrayList;

/**
 * Task that rebuilds one message from its stored parts and passes the joined result to
 * ReceivedMessageAction, in 2 steps.
 */
public final class SplitMessageJoinTask extends ImAction {

    /**
     * The part that started this join; it supplies the sender uid, the local message id, the part
     * count and the server id for the joined message.
     */
    private SplitMessage unitMessage;

    private long lastTime;

    public SplitMessageJoinTask() {
        stepCount = 2;
    }

    @Override
    public final void onFailed(String message) {

    }

    @Override
    public final void execute() {
        failWithImError();
    }

    @Override
    public final void onInit() {

    }

    @Override
    public final void onFinish() {

    }

    @Override
    public final void runStep(int step) {
        switch (step){
            case 1:
                fetchCidIfNeeded(unitMessage.getFromUid());
                break;
            case 2:

                String fromUserName = UserRegistry.getInstance().getNameById(unitMessage.getFromUid());
                // An empty name means step 1 did not resolve the sender, so nothing is loaded.
                if(fromUserName.length() == 0){
                    failWithImError();
                    return;
                }

                // The CountMessage is filled with sender, receiver, local id and part count, then
                // loaded, incremented and saved, so its index grows by one with each join attempt
                // for this message.
                CountMessage countMessage = new CountMessage();
                countMessage.toUserName = LoginSession.getInstance().getCustomUserId();
                countMessage.fromUserName= fromUserName;
                countMessage.localMsgId = unitMessage.localMsgId;
                countMessage.count = unitMessage.partCount;
                countMessage.load();
                countMessage.index ++;
                countMessage.save();
                // after repeated tries, forward the stored parts one by one
                if(countMessage.index > (unitMessage.partCount << 2)){

                    for (int i = 0; i < countMessage.count; i++) {
                        SplitMessage partMsg = MessageCache.getInstance().getUnitMessage(countMessage.getFromUid(), countMessage.localMsgId, i, countMessage.count);
                        partMsg.toUserName = LoginSession.getInstance().getCustomUserId();
                        partMsg.fromUserName= fromUserName;
                        // Parts that fail to load are logged and skipped here; the rest are still
                        // acknowledged.
                        if(partMsg.load()){
                            if(partMsg.msgId == 0){
                                failWithImError();
                                return;
                            }
                            if(partMsg.getFromUid() == 0){
                                failWithImError();
                                return;
                            }
                            UserMessageReceived cmd = new UserMessageReceived();
                            cmd.msgId = partMsg.msgId;
                            cmd.uid = partMsg.getFromUid();
                            cmd.enqueue();
                        }else{
                            EmojiTextLoader.logError();
                        }
                    }
                    // Removes the directory holding the counter file, then finishes without
                    // building a message.
                    FileUtils.deleteParent(countMessage.getFilePath());
                    finish();
                    return;

                }

                boolean success = true;
                ArrayList<SplitMessage> partMsgs = new ArrayList<SplitMessage>();
                for (int i = 0; i < countMessage.count; i++) {
                    SplitMessage partMsg = MessageCache.getInstance().getUnitMessage(countMessage.getFromUid(), countMessage.localMsgId, i, countMessage.count);
                    partMsg.toUserName = LoginSession.getInstance().getCustomUserId();
                    partMsg.fromUserName= fromUserName;
                    // Parts are loaded by index from 0 to count - 1, and the first missing one
                    // stops the loop.
                    if(partMsg.load()){
                        partMsgs.add(partMsg);
                    }else{
                        success = false;
                        break;
                    }
                }

                // A missing part ends the task without error and without deleting anything,
                // leaving the raised counter for the next attempt.
                if(!success){
                    finish();
                    return;
                }
                if(partMsgs.size() != countMessage.count){
                    failWithImError();
                    return;
                }

                for (int i = 0; i < partMsgs.size(); i++) {
                    SplitMessage splitMessage = partMsgs.get(i);
                    if(splitMessage.msgId == 0){
                        failWithImError();
                        return;
                    }
                    if(splitMessage.getFromUid() == 0){
                        failWithImError();
                        return;
                    }
                    // Each part is acknowledged to the server by its own msgId and sender uid
                    // before any merging.
                    UserMessageReceived cmd = new UserMessageReceived();
                    cmd.msgId = splitMessage.msgId;
                    cmd.uid = splitMessage.getFromUid();
                    cmd.enqueue();
                }
                // The part files are deleted before the unitMessage checks below, so a failure after
                // this point cannot rebuild the parts.
                FileUtils.deleteParent(countMessage.getFilePath());

                if(unitMessage.fromUserName.length() == 0){
                    failWithImError();
                    return;
                }
                if(unitMessage.msgId == 0L){
                    failWithImError();
                    return;
                }

                // merge the message.
                ChatMessage message = null;
                // Index 0 creates the received message under unitMessage's sender name and server
                // id; if that message already loads from storage, the task fails rather than
                // overwrite it.
                for (int i = 0; i < countMessage.count; i++) {
                    SplitMessage partMsg = partMsgs.get(i);
                    if(i == 0){
                        message = MessageCache.getInstance().getReceivedMessage(unitMessage.fromUserName,unitMessage.msgId);
                        if(message.load()){
                            failWithImError();
                            return;
                        }
                        // Send time and type come from part 0; the content starts empty and each
                        // part's text is appended in index order.
                        message.sendTime = partMsg.sendTime;
                        message.msgType = partMsg.msgType;
                        message.content = "";
                    }
                    message.content += partMsg.content;
                }

                // ReceivedMessageAction takes over the joined message, with its sender uid as
                // targetUid.
                ReceivedMessageAction action = new ReceivedMessageAction();

                action.message = message;
                action.targetUid = message.getFromUid();
                // The joined message is handed over with skipAck set, so this task sends nothing
                // itself.
                action.skipAck = true;

                action.start();
                break;

        }

    }
}
