/*
 * Names the storage location of a peer's chat message history, one per owner uid and peer name.
 */
package app.chat.history;

import app.util.Codec;
import am.open.chat.emotion.EmojiTextLoader;

public final class UserChatHistory extends UserMsgHistory {
    @Override
    public final boolean isEnabled() {
        boolean enabled = false;

        // Uid 0 means no user was logged in at construction, and the history is disabled without
        // an error call; internally the peer name is hashed with MD5.
        if (ownerUid == 0) {
            // do nothing
        } else if (ownerName.length() == 0) {
            EmojiTextLoader.logError();
        } else {
            setInternalSubDir(Long.toHexString(ownerUid), 1);
            setExternalSubDir("" + ownerUid, 1);
            setInternalSubDir(Codec.md5HexOfString(ownerName), 2);
            setExternalSubDir(ownerName, 2);
            internalName = "IUCMH";
            externalName = "IMUserChatMsgHistory";

            enabled = true;
        }

        return enabled;
    }
}
