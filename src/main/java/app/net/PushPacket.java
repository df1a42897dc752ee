/*
 * A packet base for pushed messages: the outgoing-packet hooks are overridden only to report an
 * error, and every one of them except fillBody is final, so fillBody is the only hook subclasses
 * can still override.
 */
package app.net;

import am.open.chat.emotion.EmojiTextLoader;

import org.json.JSONObject;

public abstract class PushPacket extends Packet {
    @Override
    public final void onPrepare() {
        EmojiTextLoader.logError();
    }

    @Override
    public final void buildJson() {
        EmojiTextLoader.logError();
    }

    @Override
    public void fillBody(JSONObject body) {
        EmojiTextLoader.logError();
    }

    @Override
    public final void onResponse() {
        EmojiTextLoader.logError();
    }

    @Override
    public final void onRetry() {
        EmojiTextLoader.logError();
    }
}
