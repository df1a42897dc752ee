/*
 * A received team message stored as one file named count in the temporary directory that also
 * holds split parts for the same team and client send time.
 */
package app.chat.message;

import am.open.chat.emotion.EmojiTextLoader;
import im.user.LoginSession;

public final class TeamCountMsg extends TeamChatMsg {
    private static int defaultPartCount = 4;

    public int partCount;
    public int partIndex;

    public TeamCountMsg() {
        hierarchyDepth = 1;
        received = true;
    }

    @Override
    public final boolean isEnabled() {
        // Unlike the parent, this does not check teamId, msgId or msgType; it only requires a
        // logged-in user.
        boolean enabled = false;
        if (LoginSession.getInstance().getUserId() == 0) {
            EmojiTextLoader.logError();
        } else {
            setInternalSubDir("tmp", 0);
            setExternalSubDir("tmp", 0);
            setInternalSubDir(Long.toHexString(LoginSession.getInstance().getUserId()), 1);
            setExternalSubDir("" + LoginSession.getInstance().getUserId(), 1);
            setInternalSubDir(Long.toHexString(teamId) + "_" + Long.toHexString(clientSendTime), 2);
            setExternalSubDir(teamId + "_" + clientSendTime, 2);
            internalName = "c";
            externalName = "count";
            enabled = true;
        }
        return enabled;
    }
}
