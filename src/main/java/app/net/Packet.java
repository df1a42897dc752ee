/*
 * Base for outgoing protocol packets: subclasses set cmd and fill json in buildJson. getBuffer
 * encodes a 24-byte big-endian header and the UTF-8 JSON body into a 2050-byte buffer on first
 * use, then returns that cached buffer. The timestamp and unique id are read from Connection at
 * encode time, while the sequence number comes from a static counter at construction. enqueue
 * stamps the start time once and hands the packet to Connection.send only while connected.
 */
package app.net;

import am.open.chat.emotion.EmojiTextLoader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Packet {
    protected JSONObject json;
    protected int cmd;

    private int length;
    private long uniqueId;
    private int seqNo;
    private long startTime;
    private long timeoutSec;
    private long sendTime;
    private String tag;
    private int retryCount;
    private String body;

    private byte[] buffer;

    private int protocolVersion;
    private long timeStamp;
    /**
     * Each constructor pre-increments this counter and takes the result as seqNo, so packets are
     * numbered 1, 2, 3 in construction order; only the low 16 bits reach the header.
     */
    private static int instanceCount = 0;

    /**
     * Failure kinds passed to FailureListener, each paired with a numeric code.
     */
    public static enum ErrorCode {
        SendFailed(1), NoRecv(2), RecvError(3);

        private final int code;

        private ErrorCode(int c) {
            code = c;
        }

        private int getCode() {
            return code;
        }
    }

    public static interface StateListener {
        void onStart();

        void onSuccess();

        void onFailure();

        void onCancel();

        void onFinish();

        void onProgress();
    }

    public static interface RecvListener {
        void onRecvEnd(JSONObject response) throws JSONException;
    }

    public static interface FailureListener {
        void onCommonFailed(ErrorCode code, long packetId, JSONObject packet) throws JSONException;
    }

    public StateListener startListener;
    public StateListener cancelListener;
    public StateListener timeoutListener;
    public StateListener successListener;
    public RecvListener recvListener;
    public FailureListener failureListener;

    /**
     * Defaults are protocol version 1 and a 5-second timeout; the timestamp set here is replaced
     * when the header is encoded.
     */
    public Packet() {
        json = new JSONObject();
        buffer = null;
        protocolVersion = 1;
        timeStamp = Connection.getInstance().getTimeSeconds();
        seqNo = ++instanceCount;
        timeoutSec = 5;
    }

    public abstract void buildJson() throws JSONException;

    public abstract void fillBody(JSONObject body) throws JSONException;

    /**
     * Returns the total encoded length, or 0 when the buffer is null, cmd is unset, or the body
     * cannot be encoded or exceeds 2024 bytes. It calls buildJson itself, so the JSON is rebuilt
     * on each encode, and a JSONException leaves an empty body.
     */
    private int encodeHeader(byte[] buffer) {
        if (buffer == null) {
            EmojiTextLoader.logError();
            return 0;
        }
        if (cmd == 0) {
            EmojiTextLoader.logError();
            EmojiTextLoader.logToFile(getClass().getSimpleName());
            return 0;
        }

        try {
            buildJson();
            body = json.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            EmojiTextLoader.logError();
            body = "";
        }

        if (cmd == 0) {
            EmojiTextLoader.logError();
            return 0;
        }

        // 24-byte header: length, cmd, version, seq, timestamp, unique id, reserved
        buffer[0] = (byte) (length >> 8);
        buffer[1] = (byte) (length);
        buffer[2] = (byte) (cmd >> 8);
        buffer[3] = (byte) (cmd);

        buffer[4] = (byte) (protocolVersion >> 8);
        buffer[5] = (byte) (protocolVersion);
        buffer[6] = (byte) (seqNo >> 8);
        buffer[7] = (byte) (seqNo);

        timeStamp = Connection.getInstance().getTimeSeconds();
        // Only the low 32 bits of the seconds value are sent.
        buffer[8] = (byte) (timeStamp >> 24);
        buffer[9] = (byte) (timeStamp >> 16);
        buffer[10] = (byte) (timeStamp >> 8);
        buffer[11] = (byte) (timeStamp);

        uniqueId = Connection.getInstance().getCurrentUniqueId();
        // The full 64-bit id is written, most significant byte first.
        buffer[12] = (byte) (uniqueId >> 56);
        buffer[13] = (byte) (uniqueId >> 48);
        buffer[14] = (byte) (uniqueId >> 40);
        buffer[15] = (byte) (uniqueId >> 32);
        buffer[16] = (byte) (uniqueId >> 24);
        buffer[17] = (byte) (uniqueId >> 16);
        buffer[18] = (byte) (uniqueId >> 8);
        buffer[19] = (byte) (uniqueId);

        buffer[20] = (byte) (0);
        buffer[21] = (byte) (0);
        buffer[22] = (byte) (0);
        buffer[23] = (byte) (0);

        length = 24;
        if (body != null) {
            byte[] data;

            try {
                data = body.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                EmojiTextLoader.logError();
                EmojiTextLoader.logToFile(e.toString());
                return 0;
            }
            // The 24 header bytes plus at most 2024 body bytes total 2048, which fits the
            // 2050-byte buffer allocated in getBuffer.
            if (data.length > 2024) {
                EmojiTextLoader.logError();
                return 0;
            }
            for (int i = 0; i < data.length; ++i) {
                buffer[i + 24] = data[i];
            }
            length += data.length;
        }
        // Rewrites the length bytes with the final size: a 100-byte body gives 124, stored as 0x00
        // and 0x7C.
        buffer[0] = (byte) (length >> 8);
        buffer[1] = (byte) (length);
        return length;
    }

    public void onPrepare() {
        EmojiTextLoader.logError();
    }

    public void onResponse() {
    }

    public void onRetry() {
    }

    /**
     * The value is stored unchanged; callers pass seconds.
     */
    public final void setTimeout(long sec) {
        timeoutSec = sec;
    }

    /**
     * Changes the timeout and sends again through enqueue; startTime is kept because enqueue only
     * sets it when it is zero.
     */
    private void resetTimeout(long sec) {
        timeoutSec = sec;
        enqueue();
    }

    public final int getLength() {
        return length;
    }

    private int getProtocolVersion() {
        return protocolVersion;
    }

    public final long getUniqueId() {
        return uniqueId;
    }

    public final int getSeqNo() {
        return seqNo;
    }

    private long getTimeStamp() {
        return timeStamp;
    }

    public final String getBody() {
        return body;
    }

    /**
     * Encodes only on the first call; later changes to json or cmd do not affect the cached
     * buffer.
     */
    public final byte[] getBuffer() {
        if (buffer != null) {
            return buffer;
        }
        buffer = new byte[2050];
        encodeHeader(buffer);
        return buffer;
    }

    private String getHostTag() {
        return null;
    }

    public final int getCmd() {
        return cmd;
    }

    /**
     * A zero timeout is rejected. startTime is set in whole seconds on the first enqueue only, and
     * when not connected nothing is sent and nothing is reported.
     */
    public final void enqueue() {
        if (0 == timeoutSec) {
            EmojiTextLoader.logError();
            return;
        }
        if (0 == startTime) {
            startTime = System.currentTimeMillis() / 1000;
        }
        if (Connection.getInstance().isConnected()) {
            Connection.getInstance().send(this);
        }
    }

    /**
     * Package-private, so only app.net classes can set it; encodeHeader replaces it with
     * Connection's current id when encoding.
     */
    final void setUniqueId(long id) {
        uniqueId = id;
    }

    public final long getTimeout() {
        return timeoutSec;
    }

    public final long getStartTime() {
        return startTime;
    }

    private long getRetryDelay() {
        return 0;
    }

    private long getMaxRetry() {
        return 0;
    }

    private static boolean isCompressed() {
        return false;
    }
}
