/*
 * Sends a TeamChatMsg as a two-step ImAction, either through one TeamMessageSendTask or, for
 * content over 400 characters, through one TeamMessageSendTask per SplitChatMsg chunk. Step 1
 * fills chunks with JSON-wrapped pieces, and step 2 starts the sends. PartDoneCallback removes
 * each confirmed chunk and finishes this task when chunks becomes empty, and PartFailCallback ends
 * it on any chunk error. SingleDoneCallback and SingleFailCallback serve the unsplit path. Unlike
 * LongTextSendTask, chunk content is plain JSON text, not base64, and no message state is tracked.
 */
package app.message.send;

import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;
import app.chat.message.SplitChatMsg;
import app.chat.message.TeamChatMsg;
import am.open.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiPartSendTask extends ImAction {
    /**
     * This is compared with String.length(), so it counts UTF-16 code units.
     */
    private static int MAX_CHUNK_LENGTH = 400;
    /**
     * Chunks whose send is not yet confirmed. PartDoneCallback removes them, and an empty list
     * finishes the task.
     */
    ArrayList chunks = new ArrayList();
    private TeamChatMsg message;

    public MultiPartSendTask() {
        // Step 1 splits the content and step 2 sends.
        this.stepCount = 2;
    }

    @Override
    public final void execute() {
        failWithImError();
    }

    @Override
    public final void runStep(int i) {
        int i2;
        TeamChatMsg teamChatMsg;
        switch (i) {
            case 1:
                int chunkLength;
                // Content of 400 characters or fewer is not split and goes to the next step.
                if (this.message.content.length() <= MAX_CHUNK_LENGTH) {
                    nextStep();
                    return;
                }
                // Split the content into pieces of at most MAX_CHUNK_LENGTH characters, each wrapped in JSON
                int chunkCount = ((this.message.content.length() - 1) / MAX_CHUNK_LENGTH) + 1;
                // Worked example: 850 code units gives (849 / 400) + 1 = 3 pieces, covering
                // [0,400), [400,800) and [800,850).
                for (i2 = 0; i2 < chunkCount; i2++) {
                    chunkLength = this.message.content.length() - (MAX_CHUNK_LENGTH * i2);
                    if (chunkLength > MAX_CHUNK_LENGTH) {
                        chunkLength = MAX_CHUNK_LENGTH;
                    }
                    String substring = this.message.content.substring(MAX_CHUNK_LENGTH * i2, (MAX_CHUNK_LENGTH * i2) + chunkLength);
                    JSONObject jSONObject = new JSONObject();
                    try {
                        // Every chunk shares startTime and count and differs only by index and
                        // content.
                        jSONObject.put("clientSendTime", this.startTime);
                        jSONObject.put("msgType", this.message.msgType.getCode());
                        jSONObject.put("count", chunkCount);
                        jSONObject.put("index", i2);
                        jSONObject.put("content", substring);
                        TeamChatMsg splitChatMsg = new SplitChatMsg();
                        // TeamMessageSendTask refuses a clientSendTime of 0, so each chunk relies
                        // on startTime being nonzero.
                        splitChatMsg.clientSendTime = this.startTime;
                        splitChatMsg.content = jSONObject.toString();
                        splitChatMsg.teamId = this.message.teamId;
                        splitChatMsg.fromName = IMMyself.getCustomUserID();
                        this.chunks.add(splitChatMsg);
                    } catch (JSONException e) {
                        // On a JSON error the method returns without nextStep, and chunks may hold
                        // a partial list.
                        e.printStackTrace();
                        EmojiTextLoader.logError();
                        return;
                    }
                }
                nextStep();
                return;
            case 2:
                int i4;
                TeamMessageSendTask sendTask;
                if (this.message.content.length() > MAX_CHUNK_LENGTH) {
                    // A long message that produced no chunks fails instead of sending nothing.
                    if (this.chunks.size() == 0) {
                        failWithImError();
                        return;
                    }
                    i4 = 0;
                    while (i4 < this.chunks.size()) {
                        teamChatMsg = (TeamChatMsg) this.chunks.get(i4);
                        sendTask = new TeamMessageSendTask();
                        // PartFailCallback needs no task reference because any failure ends the
                        // whole send. PartDoneCallback needs the task to find which chunk to
                        // remove.
                        sendTask.failListener = new PartFailCallback(this);
                        sendTask.doneEndListener = new PartDoneCallback(this, sendTask);
                        sendTask.message = teamChatMsg;
                        sendTask.start();
                        i4++;
                    }
                    return;
                } else if (this.chunks.size() != 0) {
                    // Short content must come with an empty chunks list; otherwise the task fails.
                    failWithImError();
                    return;
                } else {
                    // Unsplit path: the original message is sent as is.
                    teamChatMsg = this.message;
                    sendTask = new TeamMessageSendTask();
                    sendTask.failListener = new SingleFailCallback(this);
                    sendTask.doneEndListener = new SingleDoneCallback(this);
                    sendTask.message = teamChatMsg;
                    sendTask.start();
                    return;
                }
            default:
                return;
        }
    }
}
