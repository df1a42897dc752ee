/*
 * Reassembles a team message that arrived as SplitChatMsg parts. After step 1 makes sure the
 * sender's name for peerId is known, step 2 increments a persisted TeamCountMsg counter for this
 * message and tries to load every part from MsgCache in index order. If a part is missing, the
 * task finishes without joining. If all parts are present, it acknowledges each one, deletes the
 * stored data, concatenates the contents into one received message and starts a TeamReceiptTask
 * with receiptSent set. Once the counter passes four times the part count, it acknowledges the
 * parts it has and deletes the data.
 */
package app.message.send;

import app.util.FileUtils;
import im.action.ImAction;
import app.im.command.message.TeamMessageReceived;
import app.im.command.message.UserMessageReceived;
import im.user.InputValidator;
import app.chat.message.MsgCache;
import app.chat.message.SplitChatMsg;
import app.chat.message.TeamChatMsg;
import app.chat.message.TeamCountMsg;
import app.user.UserRegistry;

import java.util.ArrayList;

public final class TeamSplitJoinTask extends ImAction {
    /**
     * The part that triggered this run. It supplies teamId, clientSendTime, partCount, the sender
     * name and the msgId the joined message is stored under.
     */
    private SplitChatMsg chunkInfo;
    /**
     * The sender's numeric id. It is used for the name lookup and as the part cache key when
     * gathering normally.
     */
    private long peerId;

    @Override
    public final void execute() {
        failWithImError();
    }

    @Override
    public final void runStep(int i) {
        switch (i) {
            case 1:
                fetchCidIfNeeded(this.peerId);
                return;
            case 2:
                // An empty name means the id could not be resolved, so no counter or part lookup
                // can be keyed.
                String nameById = UserRegistry.getInstance().getNameById(this.peerId);
                if (nameById.length() == 0) {
                    failWithImError();
                    return;
                }
                int i2;
                int allLoaded;
                TeamChatMsg splitMsg;
                // The fields set before load decide which stored counter is read. partIndex is
                // then incremented and saved, so it counts how many times this step has run for
                // the message.
                TeamCountMsg teamCountMsg = new TeamCountMsg();
                teamCountMsg.teamId = this.chunkInfo.teamId;
                teamCountMsg.content = nameById;
                teamCountMsg.clientSendTime = this.chunkInfo.clientSendTime;
                teamCountMsg.partCount = this.chunkInfo.partCount;
                teamCountMsg.load();
                teamCountMsg.partIndex++;
                teamCountMsg.save();
                // More than four rounds per part: acknowledge the valid parts and discard the counter
                if (teamCountMsg.partIndex > (this.chunkInfo.partCount << 2)) {
                    for (i2 = 0; i2 < teamCountMsg.partCount; i2++) {
                        // The lookup here passes team id 0, while the normal gathering below
                        // passes the peer id.
                        splitMsg = MsgCache.getInstance().getSplitMsg(0, teamCountMsg.clientSendTime, i2, teamCountMsg.partCount);
                        splitMsg.teamId = teamCountMsg.teamId;
                        splitMsg.fromName = nameById;
                        // Parts that fail to load are skipped. Each loaded part needs a msgId and
                        // a sender uid, and is acknowledged with UserMessageReceived.
                        if (splitMsg.load()) {
                            if (splitMsg.msgId == 0) {
                                failWithImError();
                                return;
                            } else if (splitMsg.getFromUid() != 0) {
                                UserMessageReceived userMessageReceived = new UserMessageReceived();
                                userMessageReceived.msgId = splitMsg.msgId;
                                userMessageReceived.uid = splitMsg.getFromUid();
                                userMessageReceived.enqueue();
                            } else {
                                failWithImError();
                                return;
                            }
                        }
                    }
                    // The data under the counter's parent folder is discarded, and no message is
                    // joined in this branch.
                    FileUtils.deleteParent(teamCountMsg.getFilePath());
                    return;
                }
                ArrayList parts = new ArrayList();
                i2 = 0;
                allLoaded = 1;
                // Stops at the first part that is not cached yet, so parts holds the parts in
                // index order.
                while (i2 < teamCountMsg.partCount) {
                    // Parts are keyed by peerId, the shared clientSendTime, the index and the part
                    // count.
                    splitMsg = MsgCache.getInstance().getSplitMsg(this.peerId, teamCountMsg.clientSendTime, i2, teamCountMsg.partCount);
                    splitMsg.teamId = teamCountMsg.teamId;
                    splitMsg.fromName = nameById;
                    if (splitMsg.load()) {
                        parts.add(splitMsg);
                        i2++;
                    } else {
                        allLoaded = 0;
                        break;
                    }
                }
                // A missing part means the set is incomplete, so the task finishes without joining
                // or acknowledging anything.
                if (allLoaded == 0) {
                    finish();
                    return;
                } else if (parts.size() != teamCountMsg.partCount) {
                    failWithImError();
                    return;
                } else {
                    for (i2 = 0; i2 < parts.size(); i2++) {
                        splitMsg = (SplitChatMsg) parts.get(i2);
                        // A failing part stops the loop, so parts before it may already have had
                        // their TeamMessageReceived enqueued.
                        if (splitMsg.msgId == 0) {
                            failWithImError();
                            return;
                        } else if (splitMsg.getFromUid() == 0) {
                            failWithImError();
                            return;
                        } else {
                            TeamMessageReceived teamMessageReceived2 = new TeamMessageReceived();
                            teamMessageReceived2.msgId = splitMsg.msgId;
                            teamMessageReceived2.teamId = splitMsg.teamId;
                            teamMessageReceived2.enqueue();
                        }
                    }
                    // Stored parts and the counter are removed before the checks and the join
                    // below.
                    FileUtils.deleteParent(teamCountMsg.getFilePath());
                    if (!InputValidator.isValidCustomUserId(this.chunkInfo.fromName)) {
                        failWithImError();
                        return;
                    } else if (this.chunkInfo.msgId == 0) {
                        failWithImError();
                        return;
                    } else {
                        splitMsg = null;
                        for (i2 = 0; i2 < teamCountMsg.partCount; i2++) {
                            SplitChatMsg splitChatMsg = (SplitChatMsg) parts.get(i2);
                            // The first part creates the joined message from the receive cache,
                            // keyed by team and chunkInfo.msgId, which is the id of the part that
                            // completed the set. If a stored message with that key already loads,
                            // the task fails instead of overwriting it.
                            if (i2 == 0) {
                                splitMsg = MsgCache.getInstance().getRecvMsg(this.chunkInfo.teamId, this.chunkInfo.msgId);
                                if (splitMsg.load()) {
                                    failWithImError();
                                    return;
                                }
                                splitMsg.sendTime = splitChatMsg.sendTime;
                                splitMsg.msgType = splitChatMsg.msgType;
                                splitMsg.content = "";
                            }
                            // Content is appended in index order. For example, parts "ab" and "c"
                            // join to "abc".
                            splitMsg.content += splitChatMsg.content;
                        }
                        TeamReceiptTask receiptTask = new TeamReceiptTask();
                        receiptTask.message = splitMsg;
                        // The receipt task takes the sender uid from the joined message, and its
                        // execute check requires that uid to be nonzero.
                        receiptTask.fromUid = splitMsg.getFromUid();
                        // Setting receiptSent keeps TeamReceiptTask from dispatching a second team
                        // receipt.
                        receiptTask.receiptSent = true;
                        receiptTask.start();
                        return;
                    }
                }
            default:
                return;
        }
    }
}
