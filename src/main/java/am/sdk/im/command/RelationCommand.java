package am.sdk.im.command;

import am.sdk.im.command.relation.RelationType;
import app.im.command.ImCommand;
import app.net.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request on one of the user's relation lists: add to it (IM_CMD_TEAM_ADD_MEMBER_2_WB), remove
 * from it (IM_CMD_TEAM_DEL_MEMBER_FROM_WB) or get it (IM_CMD_TEAM_GET_MEMBER_FROM_WB, reply
 * {"uidlist":[uid...]}).
 */
public class RelationCommand extends Packet {
    public RelationType relationType;
    public long uid;

    public RelationCommand(ImCommand command) {
        this.cmd = command.getCode();
    }

    @Override
    public void fillBody(JSONObject body) throws JSONException {
    }

    @Override
    public final void buildJson() throws JSONException {
        this.json.put("type", this.relationType.getValue());
        this.json.put("uid", this.uid);
    }
}
