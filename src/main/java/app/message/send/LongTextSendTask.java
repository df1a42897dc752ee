/*
 * Sends a one-to-one ChatMessage as a two-step ImAction, either through one UserMessageSendTask
 * or, for long text, through one UserMessageSendTask per SplitMessage chunk, all started in a
 * single loop. Step 1 fills chunks, and step 2 starts the child sends. The part callbacks remove
 * each confirmed chunk and finish the owner when chunks is empty; LongDoneCallback and
 * LongFailCallback serve the single-send path. onFinish then copies the id and send time of the
 * highest-index chunk onto message and stores it.
 */
package app.message.send;

import app.util.Codec;
import im.action.ImAction;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.InputValidator;
import im.message.cache.ChatMessage;
import im.message.cache.MessageCache;
import im.message.cache.SplitMessage;
import am.open.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a one-to-one message, splitting text longer than 400 characters into Unit chunks. It
 * updates the message state: 1 while sending, 0 when done, -1 on failure.
 */
public final class LongTextSendTask extends ImAction {
    /**
     * This is compared with String.length(), so it counts UTF-16 code units rather than visible
     * characters.
     */
    private static int MAX_CHUNK_LENGTH = 400;
    /**
     * Pending chunks: step 1 fills the list and LongPartDoneCallback removes entries, so an empty
     * list after step 2 means every chunk was confirmed.
     */
    ArrayList chunks = new ArrayList();
    /**
     * This is overwritten on every loop pass, so it ends as the highest-index chunk. The same
     * object is the child task's message, so UserSendRecvListener writes the server msgId and
     * sendTime onto it.
     */
    private SplitMessage lastChunk;
    public ChatMessage message;

    public LongTextSendTask() {
        // Step 1 splits the content and step 2 sends.
        this.stepCount = 2;
    }

    @Override
    public final void execute() {
        // Each failed check calls failWithImError. Unit is the type this class gives its own
        // chunks, so a message that already has that type is refused, and so is a received
        // message.
        if (this.message == null) {
            failWithImError();
        } else if (this.message.msgType == null) {
            failWithImError();
        } else if (this.message.msgType == ChatMessage.MessageType.Unit) {
            failWithImError();
        } else if (this.message.received) {
            failWithImError();
        } else if (!InputValidator.isValidCustomUserId(this.message.toUserName)) {
            failWithImError();
        } else {
            // Null content becomes empty, so the length() calls in runStep and onFinish have a
            // string to work on.
            if (this.message.content == null) {
                this.message.content = "";
            }
            if (this.message.localMsgId == 0) {
                failWithImError();
            }
        }
    }

    @Override
    public final void onFailed(String str) {
        // A failure marks the whole message -1, whichever child send caused it.
        this.message.state = -1;
    }

    @Override
    public final void onFinish() {
        // For a split send, the message takes the id and time from the last chunk.
        if (this.message.content.length() > MAX_CHUNK_LENGTH) {
            // Without a last chunk there is no id to copy, so the message is neither stored nor
            // marked 0.
            if (this.lastChunk == null) {
                EmojiTextLoader.logError();
                return;
            }
            this.message.msgId = this.lastChunk.msgId;
            this.message.sendTime = this.lastChunk.sendTime;
        }
        // The message is stored before its state changes from 1 to 0.
        MessageCache.getInstance().storeMessage(this.message);
        this.message.state = 0;
    }

    @Override
    public final void runStep(int i) {
        int i2;
        ChatMessage chatMessage;
        switch (i) {
            case 1:
                int chunkLength;
                // Content of up to 400 code units is not split. Step 2 then sends message itself
                // and expects chunks to be empty.
                if (this.message.content.length() <= MAX_CHUNK_LENGTH) {
                    nextStep();
                    return;
                }
                // Split the content into pieces of at most MAX_CHUNK_LENGTH characters, each wrapped in
                // base64 JSON and sent as a Unit
                int chunkCount = ((this.message.content.length() - 1) / MAX_CHUNK_LENGTH) + 1;
                // Worked example: 1000 code units gives (999 / 400) + 1 = 3 chunks, starting at 0,
                // 400 and 800, of 400, 400 and 200 long. Exactly 800 gives (799 / 400) + 1 = 2.
                for (i2 = 0; i2 < chunkCount; i2++) {
                    // This is what is left from offset 400 * i2, capped at 400, so only the final
                    // chunk can be shorter.
                    chunkLength = this.message.content.length() - (MAX_CHUNK_LENGTH * i2);
                    if (chunkLength > MAX_CHUNK_LENGTH) {
                        chunkLength = MAX_CHUNK_LENGTH;
                    }
                    String substring = this.message.content.substring(MAX_CHUNK_LENGTH * i2, (MAX_CHUNK_LENGTH * i2) + chunkLength);
                    JSONObject jSONObject = new JSONObject();
                    try {
                        // Every chunk carries the same clientSendTime and count plus its own
                        // index, so the receiver can group the parts and put them in order.
                        jSONObject.put("clientSendTime", this.startTime);
                        jSONObject.put("msgType", this.message.msgType.getCode());
                        jSONObject.put("count", chunkCount);
                        jSONObject.put("index", i2);
                        jSONObject.put("content", substring);
                        SplitMessage splitMessage = new SplitMessage();
                        // All chunks share startTime as localMsgId. UserMessageSendTask refuses a
                        // localMsgId of 0.
                        splitMessage.localMsgId = this.startTime;
                        splitMessage.msgType = ChatMessage.MessageType.Unit;
                        splitMessage.content = Codec.base64Encode(jSONObject.toString());
                        splitMessage.toUserName = this.message.toUserName;
                        splitMessage.fromUserName = IMMyself.getCustomUserID();
                        this.chunks.add(splitMessage);
                        this.lastChunk = splitMessage;
                    } catch (JSONException e) {
                        // On a JSON error the method returns without nextStep, and chunks keeps
                        // whatever was added before the failure.
                        e.printStackTrace();
                        EmojiTextLoader.logError();
                        return;
                    }
                }
                nextStep();
                return;
            case 2:
                int i4;
                if (this.message.content.length() > MAX_CHUNK_LENGTH) {
                    // A long message that produced no chunks fails instead of sending nothing.
                    if (this.chunks.size() == 0) {
                        failWithImError();
                        return;
                    }
                    i4 = 0;
                    // Each chunk gets its own UserMessageSendTask, marked state 1. Both part
                    // callbacks hold that task so they can reach the chunk it carries.
                    while (i4 < this.chunks.size()) {
                        chatMessage = (ChatMessage) this.chunks.get(i4);
                        UserMessageSendTask sendTask = new UserMessageSendTask();
                        sendTask.failListener = new LongPartFailCallback(this, sendTask);
                        sendTask.doneEndListener = new LongPartDoneCallback(this, sendTask);
                        sendTask.message = chatMessage;
                        sendTask.message.state = 1;
                        sendTask.start();
                        i4++;
                    }
                    return;
                } else if (this.chunks.size() != 0) {
                    // Short content must come with an empty chunks list; otherwise the task fails.
                    failWithImError();
                    return;
                } else {
                    // Single send: message itself goes out, and start already set its state to 1.
                    chatMessage = this.message;
                    UserMessageSendTask sendTask = new UserMessageSendTask();
                    sendTask.failListener = new LongFailCallback(this);
                    sendTask.doneEndListener = new LongDoneCallback(this);
                    sendTask.message = chatMessage;
                    sendTask.start();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void start() {
        super.start();
        // With no message, start only logs an error. Otherwise the message shows as sending (state
        // 1) from this point.
        if (this.message == null) {
            EmojiTextLoader.logError();
        } else {
            this.message.state = 1;
        }
    }
}
