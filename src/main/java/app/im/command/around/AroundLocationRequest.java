/*
 * Request for users located around a position, sent with command code 40001; buildJson writes the
 * x and y position, the level and the page number into the packet's json.
 */
package app.im.command.around;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class AroundLocationRequest extends Packet {
    private long lastSeenTime;
    private int level = 1;
    public int page;
    public double xPos;
    public double yPos;

    public AroundLocationRequest() {
        this.cmd = ImCommand.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getCode();
    }

    @Override
    public final void onPrepare() {
        EmojiTextLoader.logError();
    }

    @Override
    public final void onResponse() {
    }

    @Override
    public final void fillBody(JSONObject body) {
    }

    @Override
    public final void buildJson() throws JSONException {
        // lastSeenTime is not sent; level goes as its current value.
        this.json.put("xpos", this.xPos);
        this.json.put("ypos", this.yPos);
        // level starts at 1 and nothing in this class changes it, so this key is sent as 1.
        this.json.put("level", this.level);
        this.json.put("page", this.page);
    }

    @Override
    public final void onRetry() {
    }
}
