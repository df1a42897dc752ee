/*
 * Stores one system message addressed to a user, filled from a server JSON object and filed by
 * recipient uid and message id.
 */
package app.chat.history;

import app.util.PersistentData;
import am.open.data.IMSystemMessage;
import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMsgRecord extends PersistentData {
    public long    toUid;
    public IMSystemMessage systemMsg;
    public long systemMsgId;

    public SystemMsgRecord() {
        systemMsg = new IMSystemMessage();

        addNestedField("systemMessage");

        addInternalSubDir("ISMR");
        addExternalSubDir("IMSystemMsgRecord");
    }

    public SystemMsgRecord(JSONObject jsonSystemMsgRecord) {
        this();

        try {
            toUid = jsonSystemMsgRecord.getLong("touid");
            systemMsg.mServerSendTime =jsonSystemMsgRecord.getLong("sendtime");
            systemMsg.mContent = jsonSystemMsgRecord.getString("msgcontent");
            systemMsgId = jsonSystemMsgRecord.getLong("systemmsgid");
        } catch (JSONException error) {
            // A missing or mistyped field stops parsing here, leaving the fields read so far set
            // and the rest at their defaults.
            error.printStackTrace();
            EmojiTextLoader.logError();
        }
    }

    @Override
    public final boolean isEnabled() {
        // Set on each call from toUid and systemMsgId; for example, 16 and 255 give internal dir
        // 10 and file ff, and external 16 and 255.
        setInternalSubDir(Long.toHexString(toUid), 1);
        setExternalSubDir("" + toUid, 1);
        internalName = Long.toHexString(systemMsgId);
        externalName = "" + systemMsgId;

        return true;
    }
}
