package am.sdk.im.command;

import am.sdk.im.command.relation.RelationType;
import app.im.command.ImCommand;
import app.net.Packet;
import app.social.Blacklist;
import app.social.FriendList;
import im.user.IdNameListCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the user uid from the friends list or the blacklist, on the server and, once it
 * answers, in the local list. Given another command it makes the same request on the lists: add to
 * one (IM_CMD_TEAM_ADD_MEMBER_2_WB) or get one (IM_CMD_TEAM_GET_MEMBER_FROM_WB, reply
 * {"uidlist":[uid...]}), and leaves the local lists to its caller.
 */
public final class RelationListCommand extends Packet {
    public RelationType relationType;
    public long uid;

    public RelationListCommand() {
        this(ImCommand.IM_CMD_TEAM_DEL_MEMBER_FROM_WB);
    }

    public RelationListCommand(ImCommand command) {
        this.cmd = command.getCode();
    }

    @Override
    public final void fillBody(JSONObject body) {
        if (cmd != ImCommand.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getCode()) {
            return;
        }
        // Any type other than Friends selects the blacklist.
        IdNameListCache list = relationType == RelationType.Friends ? FriendList.getInstance() : Blacklist.getInstance();
        // This runs in fillBody, so the local list changes only when the answer is handled, not on
        // enqueue.
        list.removeId(uid);
        list.save();
    }

    @Override
    public final void buildJson() throws JSONException {
        // The wire type is 1 for friends and 2 for the blacklist.
        this.json.put("type", this.relationType.getValue());
        this.json.put("uid", this.uid);
    }
}
