/*
 * Enumerates the numeric command codes exchanged with the server and maps a received code back to
 * its constant. Codes are built from group bases (user 10000, IM 30000, around 40000, team 50000),
 * and server pushes add the 5000 offset on top of a base. For example,
 * IM_PUSH_CMD_USER_LOGIN_CONFLICT is 10000 + 5000 + 100 = 15100. The static table filled from
 * values() backs fromCode.
 */
package app.im.command;

import am.open.chat.emotion.EmojiTextLoader;

import java.util.HashMap;

public enum ImCommand {
    IM_CMD_PUSH_OFFSET(5000),
    IM_CMD_USER_SYSTEM(10000),
    IM_CMD_IM_SYSTEM(30000),
    IM_CMD_AROUND_SYSTEM(40000),
    IM_CMD_TEAM_SYSTEM(50000),
    /**
     * Derived constants read the code of constants declared above them, so the base constants must
     * stay first; IM_CMD_USER_HELLO, for example, is 10000 + 100 = 10100.
     */
    IM_CMD_USER_HELLO(IM_CMD_USER_SYSTEM.getCode() + 100),
    IM_CMD_USER_REGISTER(IM_CMD_USER_SYSTEM.getCode() + 101),
    IM_CMD_USER_LOGIN(IM_CMD_USER_SYSTEM.getCode() + 102),
    IM_CMD_USER_SET_DEVICE_TOKEN(IM_CMD_USER_SYSTEM.getCode() + 103),
    IM_CMD_USER_SET_INFO(IM_CMD_USER_SYSTEM.getCode() + 104),
    IM_CMD_USER_GET_INFO(IM_CMD_USER_SYSTEM.getCode() + 105),
    IM_CMD_USER_GET_UID(IM_CMD_USER_SYSTEM.getCode() + 106),
    IM_CMD_USER_PURE(IM_CMD_USER_SYSTEM.getCode() + 111),
    IM_PUSH_CMD_USER_LOGIN_CONFLICT((IM_CMD_USER_SYSTEM.getCode() + IM_CMD_PUSH_OFFSET.getCode()) + 100),
    IM_CMD_AROUND_GET_AROUND_USER_LOCATION(IM_CMD_AROUND_SYSTEM.getCode() + 1),
    IM_CMD_TEAM_CREATE(IM_CMD_TEAM_SYSTEM.getCode() + 1),
    IM_CMD_TEAM_DELETE(IM_CMD_TEAM_SYSTEM.getCode() + 2),
    IM_CMD_TEAM_GET_INFO(IM_CMD_TEAM_SYSTEM.getCode() + 11),
    IM_CMD_TEAM_GET_ALL(IM_CMD_TEAM_SYSTEM.getCode() + 12),
    IM_CMD_TEAM_SET_INFO(IM_CMD_TEAM_SYSTEM.getCode() + 21),
    IM_CMD_TEAM_ADD_MEMBER(IM_CMD_TEAM_SYSTEM.getCode() + 22),
    IM_CMD_TEAM_REMOVE_MEMBER(IM_CMD_TEAM_SYSTEM.getCode() + 23),
    IM_CMD_TEAM_GET_MEMBERS(IM_CMD_TEAM_SYSTEM.getCode() + 24),
    IM_CMD_TEAM_ADD_MEMBER_2_WB(IM_CMD_TEAM_SYSTEM.getCode() + 25),
    IM_CMD_TEAM_DEL_MEMBER_FROM_WB(IM_CMD_TEAM_SYSTEM.getCode() + 26),
    IM_CMD_TEAM_GET_MEMBER_FROM_WB(IM_CMD_TEAM_SYSTEM.getCode() + 27),
    IM_CMD_IM_SEND_USER_MSG(IM_CMD_IM_SYSTEM.getCode() + 101),
    IM_CMD_IM_SEND_TEAM_MSG(IM_CMD_IM_SYSTEM.getCode() + 102),
    IM_CMD_IM_SYSTEM_MSG_RECEIVED(IM_CMD_IM_SYSTEM.getCode() + 200),
    IM_CMD_IM_USER_MSG_RECEIVED(IM_CMD_IM_SYSTEM.getCode() + 201),
    IM_CMD_IM_TEAM_MSG_RECEIVED(IM_CMD_IM_SYSTEM.getCode() + 202),
    IM_PUSH_CMD_IM_SYSTEM_MSG((IM_CMD_IM_SYSTEM.getCode() + IM_CMD_PUSH_OFFSET.getCode()) + 100),
    IM_PUSH_CMD_IM_USER_MSG((IM_CMD_IM_SYSTEM.getCode() + IM_CMD_PUSH_OFFSET.getCode()) + 101),
    IM_PUSH_CMD_IM_TEAM_MSG((IM_CMD_IM_SYSTEM.getCode() + IM_CMD_PUSH_OFFSET.getCode()) + 102);
    
    private static final HashMap codeMap;
    private final int code;

    private ImCommand(int code) {
        this.code = code;
    }

    // Lookup table from wire code to command
    static {
        // Runs after every constant has been constructed, so values() holds them all; if two
        // constants shared a code, only the later one would be found here.
        codeMap = new HashMap();
        ImCommand[] cmds = values();
        int length = cmds.length;
        for (int i = 0; i < length; i++) {
            codeMap.put(Integer.valueOf(cmds[i].getCode()), cmds[i]);
        }
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Returns the constant for a wire code, or logs and returns null when no constant has that
     * code (e.g. 12345), so callers must check for null.
     */
    public static ImCommand fromCode(int cmd) {
        ImCommand c = (ImCommand) codeMap.get(Integer.valueOf(cmd));
        if (c == null) {
            EmojiTextLoader.logError();
            return null;
        }
        return c;
    }
}
