/*
 * Joins a one-to-one message that was sent as SplitMessage Unit parts. UserMessageParseTask sets
 * request and peerUid, and SendDoneCallback reads result. Step 2 saves the incoming part,
 * increments a persisted CountMessage for the message and tries to load every part in index order
 * from MessageCache. If a part is missing, the task finishes with result still null. If all parts
 * are present, it acknowledges each one with UserMessageReceived, deletes the stored data and sets
 * result to the concatenated message. A counter above four times the part count makes the task
 * acknowledge the parts it has, delete the data and finish.
 */
package app.message.send;

import app.util.FileUtils;
import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.message.UserMessageReceived;
import im.user.LoginSession;
import im.message.cache.ChatMessage;
import im.message.cache.CountMessage;
import im.message.cache.MessageCache;
import im.message.cache.SplitMessage;
import app.user.UserRegistry;

import java.util.ArrayList;

public final class UserSplitJoinTask extends ImAction {
    /**
     * The part just received. It supplies partCount, localMsgId, the sender name and the msgId the
     * joined message is stored under.
     */
    public SplitMessage request;
    /**
     * Stays null unless every part loaded and the join succeeded.
     */
    public ChatMessage result;
    /**
     * The sender's numeric id. It must be nonzero, and it is used for the name lookup.
     */
    long peerUid;

    /**
     * Runs in two steps.
     */
    public UserSplitJoinTask() {
        this.stepCount = 2;
    }

    @Override
    public final void execute() {
        if (this.request == null) {
            failWithImError();
        } else if (this.request.fromUserName.length() == 0) {
            failWithImError();
        } else if (this.peerUid == 0) {
            failWithImError();
        }
    }

    @Override
    public final void runStep(int i) {
        int i2;
        int allLoaded;
        SplitMessage unitMessage;
        UserMessageReceived userMessageReceived;
        switch (i) {
            case 1:
                fetchCidIfNeeded(this.peerUid);
                return;
            case 2:
                // An empty name means the id could not be resolved, so the counter and parts
                // cannot be keyed.
                String nameById = UserRegistry.getInstance().getNameById(this.peerUid);
                if (nameById.length() == 0) {
                    failWithImError();
                    return;
                }
                // This part is stored beside the others until all have arrived.
                this.request.setPeerUid(this.peerUid);
                this.request.save();
                // The fields set before load decide which stored counter is read. index is then
                // incremented and saved, so it counts how many times this step has run for the
                // message.
                CountMessage countMessage = new CountMessage();
                countMessage.toUserName = LoginSession.getInstance().getNickname();
                countMessage.fromUserName = nameById;
                countMessage.localMsgId = this.request.localMsgId;
                countMessage.count = this.request.partCount;
                countMessage.load();
                countMessage.index++;
                countMessage.save();
                // More than four rounds per part: acknowledge the valid parts and discard the counter
                if (countMessage.index > (this.request.partCount << 2)) {
                    for (i2 = 0; i2 < countMessage.count; i2++) {
                        unitMessage = MessageCache.getInstance().getUnitMessage(countMessage.getFromUid(), countMessage.localMsgId, i2, countMessage.count);
                        unitMessage.toUserName = LoginSession.getInstance().getNickname();
                        unitMessage.fromUserName = nameById;
                        // In this branch a part that fails to load is only logged. Each loaded
                        // part needs a msgId and a sender uid before it is acknowledged.
                        if (unitMessage.load()) {
                            if (unitMessage.msgId == 0) {
                                failWithImError();
                                return;
                            } else if (unitMessage.getFromUid() != 0) {
                                userMessageReceived = new UserMessageReceived();
                                userMessageReceived.msgId = unitMessage.msgId;
                                userMessageReceived.uid = unitMessage.getFromUid();
                                userMessageReceived.enqueue();
                            } else {
                                failWithImError();
                                return;
                            }
                        } else {
                            EmojiTextLoader.logError();
                        }
                    }
                    FileUtils.deleteParent(countMessage.getFilePath());
                    // The task finishes with result still null, so SendDoneCallback leaves the
                    // parse task's message null.
                    finish();
                    return;
                }
                ArrayList parts = new ArrayList();
                i2 = 0;
                allLoaded = 1;
                while (i2 < countMessage.count) {
                    // Parts are keyed by the counter's sender uid, the shared localMsgId, the
                    // index and the count.
                    unitMessage = MessageCache.getInstance().getUnitMessage(countMessage.getFromUid(), countMessage.localMsgId, i2, countMessage.count);
                    unitMessage.toUserName = LoginSession.getInstance().getNickname();
                    unitMessage.fromUserName = nameById;
                    if (unitMessage.load()) {
                        parts.add(unitMessage);
                        i2++;
                    } else {
                        allLoaded = 0;
                        break;
                    }
                }
                // A missing part means the set is incomplete. The task finishes with result null,
                // and nothing is acknowledged or deleted.
                if (allLoaded == 0) {
                    finish();
                    return;
                } else if (parts.size() != countMessage.count) {
                    failWithImError();
                    return;
                } else {
                    for (i2 = 0; i2 < parts.size(); i2++) {
                        unitMessage = (SplitMessage) parts.get(i2);
                        // A failing part stops the loop, so parts before it may already have been
                        // acknowledged.
                        if (unitMessage.msgId == 0) {
                            failWithImError();
                            return;
                        } else if (unitMessage.getFromUid() == 0) {
                            failWithImError();
                            return;
                        } else {
                            userMessageReceived = new UserMessageReceived();
                            userMessageReceived.msgId = unitMessage.msgId;
                            userMessageReceived.uid = unitMessage.getFromUid();
                            userMessageReceived.enqueue();
                        }
                    }
                    // Stored parts and the counter are removed before the checks and the join
                    // below.
                    FileUtils.deleteParent(countMessage.getFilePath());
                    if (this.request.fromUserName.length() == 0) {
                        failWithImError();
                        return;
                    } else if (this.request.msgId == 0) {
                        failWithImError();
                        return;
                    } else {
                        ChatMessage receivedMessage = null;
                        for (i2 = 0; i2 < countMessage.count; i2++) {
                            SplitMessage splitMessage = (SplitMessage) parts.get(i2);
                            // The first part creates the joined message keyed by sender and
                            // request.msgId, which is the id of the part that completed the set.
                            // If a stored message with that key already loads, the task fails
                            // instead of overwriting it.
                            if (i2 == 0) {
                                receivedMessage = MessageCache.getInstance().getReceivedMessage(this.request.fromUserName, this.request.msgId);
                                if (receivedMessage.load()) {
                                    failWithImError();
                                    return;
                                }
                                receivedMessage.sendTime = splitMessage.sendTime;
                                receivedMessage.msgType = splitMessage.msgType;
                                receivedMessage.content = "";
                            }
                            // Content is appended in index order. For example, parts "ab" and "c"
                            // join to "abc".
                            receivedMessage.content += splitMessage.content;
                        }
                        // result is set just before finish, so SendDoneCallback sees the joined
                        // message.
                        this.result = receivedMessage;
                        finish();
                        return;
                    }
                }
            default:
                return;
        }
    }
}
