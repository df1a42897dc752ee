package am.sdk.im.command;

import am.sdk.im.command.relation.RelationType;
import app.im.command.ImCommand;
import app.social.Blacklist;
import app.social.FriendList;
import im.user.IdNameListCache;

import org.json.JSONObject;

/**
 * Removes the user uid from the friends list or the blacklist, on the server and, once it
 * answers, in the local list.
 */
public final class RemoveRelationCommand extends RelationCommand {

    public RemoveRelationCommand() {
        super(ImCommand.IM_CMD_TEAM_DEL_MEMBER_FROM_WB);
    }

    @Override
    public final void fillBody(JSONObject body) {
        IdNameListCache list = relationType == RelationType.Friends ? FriendList.getInstance() : Blacklist.getInstance();
        list.removeId(uid);
        list.save();
    }
}
