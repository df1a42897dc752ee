/*
 * Turns the command code of an incoming server push into the packet object that will parse it.
 * createPacket resolves the code with ImCommand.fromCode and translates the constant's ordinal
 * through a lazily built table into a case number. Only four cases produce a packet: the login
 * conflict, system message, user message and team message pushes. Any other code, including 0 and
 * unknown codes, is logged and yields null. The router is a single lazily created instance held in
 * the inherited instance field.
 */
package app.im.command;

import am.open.chat.emotion.EmojiTextLoader;
import app.im.command.message.SystemMessagePush;
import app.im.command.message.TeamMessagePush;
import app.im.command.message.UserMessagePush;
import im.user.cmd.LoginConflictPush;
import app.net.Connection;
import app.net.PushPacket;

public final class ImCommandRouter extends Connection {

	/**
	 * Cached ordinal-to-case table, null until buildOrdinalMap first runs.
	 */
	private static int[] ordinalMap;
    
    private ImCommandRouter() {
    }

    @Override
    public final PushPacket createPacket(int cmd) {
        // Code 0 is rejected before the lookup and never reaches the table.
        if (cmd == 0) {
            EmojiTextLoader.logError();
            return null;
        }
        ImCommand c = ImCommand.fromCode(cmd);
        if (c == null) {
            EmojiTextLoader.logError();
            return null;
        }
        // For example, code 35101 resolves to IM_PUSH_CMD_IM_USER_MSG, whose table entry is 33,
        // giving a UserMessagePush; code 10102 resolves to IM_CMD_USER_LOGIN, entry 8, which falls
        // to the default branch.
        switch (buildOrdinalMap()[c.ordinal()]) {
            case 14:
                return new LoginConflictPush();
            case 32:
                return new SystemMessagePush();
            case 33:
                return new UserMessagePush();
            case 34:
                return new TeamMessagePush();
            default:
                // The default branch covers known commands that this router does not turn into
                // pushes; the constant's name is also written to the file log.
                EmojiTextLoader.logError();
                EmojiTextLoader.logToFile(c.toString());
                return null;
        }
    }

    public static Connection getInstance() {
        // Double-checked creation: the outer check skips the lock once the router exists, and the
        // inner check under the class lock stops two threads that both saw null from each creating
        // a router.
        if (instance == null) {
            synchronized (ImCommandRouter.class) {
                if (instance == null) {
                    instance = new ImCommandRouter();
                }
            }
        }
        return instance;
    }

	// Switch table mapping command ordinals to case labels
	private static int[] buildOrdinalMap() {
		// Built on the first call and cached afterwards. The array is filled in a local variable
		// and assigned to ordinalMap only once complete. Slots with no assignment stay 0 and fall
		// to the default case.
		int[] table = ordinalMap;
		if (table == null) {
			table = new int[ImCommand.values().length];
			try {
				// Each assignment is wrapped so that a constant missing from ImCommand at run time
				// leaves only its own slot at 0 instead of aborting the whole table.
				table[ImCommand.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.ordinal()] = 15;
			} catch (NoSuchFieldError e) {
			}
			try {
				table[ImCommand.IM_CMD_AROUND_SYSTEM.ordinal()] = 4;
			} catch (NoSuchFieldError e2) {
			}
			try {
				table[ImCommand.IM_CMD_IM_SEND_TEAM_MSG.ordinal()] = 28;
			} catch (NoSuchFieldError e3) {
			}
			try {
				table[ImCommand.IM_CMD_IM_SEND_USER_MSG.ordinal()] = 27;
			} catch (NoSuchFieldError e4) {
			}
			try {
				table[ImCommand.IM_CMD_IM_SYSTEM.ordinal()] = 3;
			} catch (NoSuchFieldError e5) {
			}
			try {
				table[ImCommand.IM_CMD_IM_SYSTEM_MSG_RECEIVED.ordinal()] = 29;
			} catch (NoSuchFieldError e6) {
			}
			try {
				table[ImCommand.IM_CMD_IM_TEAM_MSG_RECEIVED.ordinal()] = 31;
			} catch (NoSuchFieldError e7) {
			}
			try {
				table[ImCommand.IM_CMD_IM_USER_MSG_RECEIVED.ordinal()] = 30;
			} catch (NoSuchFieldError e8) {
			}
			try {
				table[ImCommand.IM_CMD_PUSH_OFFSET.ordinal()] = 1;
			} catch (NoSuchFieldError e9) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_ADD_MEMBER.ordinal()] = 21;
			} catch (NoSuchFieldError e10) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_ADD_MEMBER_2_WB.ordinal()] = 24;
			} catch (NoSuchFieldError e11) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_CREATE.ordinal()] = 16;
			} catch (NoSuchFieldError e12) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_DELETE.ordinal()] = 17;
			} catch (NoSuchFieldError e13) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.ordinal()] = 25;
			} catch (NoSuchFieldError e14) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_GET_ALL.ordinal()] = 19;
			} catch (NoSuchFieldError e15) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_GET_INFO.ordinal()] = 18;
			} catch (NoSuchFieldError e16) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_GET_MEMBERS.ordinal()] = 23;
			} catch (NoSuchFieldError e17) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_GET_MEMBER_FROM_WB.ordinal()] = 26;
			} catch (NoSuchFieldError e18) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_REMOVE_MEMBER.ordinal()] = 22;
			} catch (NoSuchFieldError e19) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_SET_INFO.ordinal()] = 20;
			} catch (NoSuchFieldError e20) {
			}
			try {
				table[ImCommand.IM_CMD_TEAM_SYSTEM.ordinal()] = 5;
			} catch (NoSuchFieldError e21) {
			}
			try {
				table[ImCommand.IM_CMD_USER_GET_INFO.ordinal()] = 11;
			} catch (NoSuchFieldError e22) {
			}
			try {
				table[ImCommand.IM_CMD_USER_GET_UID.ordinal()] = 12;
			} catch (NoSuchFieldError e23) {
			}
			try {
				table[ImCommand.IM_CMD_USER_HELLO.ordinal()] = 6;
			} catch (NoSuchFieldError e24) {
			}
			try {
				table[ImCommand.IM_CMD_USER_LOGIN.ordinal()] = 8;
			} catch (NoSuchFieldError e25) {
			}
			try {
				table[ImCommand.IM_CMD_USER_PURE.ordinal()] = 13;
			} catch (NoSuchFieldError e26) {
			}
			try {
				table[ImCommand.IM_CMD_USER_REGISTER.ordinal()] = 7;
			} catch (NoSuchFieldError e27) {
			}
			try {
				table[ImCommand.IM_CMD_USER_SET_DEVICE_TOKEN.ordinal()] = 9;
			} catch (NoSuchFieldError e28) {
			}
			try {
				table[ImCommand.IM_CMD_USER_SET_INFO.ordinal()] = 10;
			} catch (NoSuchFieldError e29) {
			}
			try {
				table[ImCommand.IM_CMD_USER_SYSTEM.ordinal()] = 2;
			} catch (NoSuchFieldError e30) {
			}
			try {
				table[ImCommand.IM_PUSH_CMD_IM_SYSTEM_MSG.ordinal()] = 32;
			} catch (NoSuchFieldError e31) {
			}
			try {
				table[ImCommand.IM_PUSH_CMD_IM_TEAM_MSG.ordinal()] = 34;
			} catch (NoSuchFieldError e32) {
			}
			try {
				table[ImCommand.IM_PUSH_CMD_IM_USER_MSG.ordinal()] = 33;
			} catch (NoSuchFieldError e33) {
			}
			try {
				table[ImCommand.IM_PUSH_CMD_USER_LOGIN_CONFLICT.ordinal()] = 14;
			} catch (NoSuchFieldError e34) {
			}
			ordinalMap = table;
		}
		return table;
	}
}
