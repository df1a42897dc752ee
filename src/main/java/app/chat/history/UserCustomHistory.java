/*
 * Uses the same layout as the chat history but its own file names, so a peer's custom message keys
 * are stored apart from its chat keys.
 */
package app.chat.history;

import app.util.Codec;
import am.open.chat.emotion.EmojiTextLoader;

public final class UserCustomHistory extends UserMsgHistory {
    @Override
    public final boolean isEnabled() {
        boolean enabled = false;

        // Disabled without an error call for uid 0, and with one for an empty peer name.
        if (ownerUid == 0) {
            // do nothing
        } else if (ownerName.length() == 0) {
            EmojiTextLoader.logError();
        } else {
            setInternalSubDir(Long.toHexString(ownerUid), 1);
            setExternalSubDir("" + ownerUid, 1);
            setInternalSubDir(Codec.md5HexOfString(ownerName), 2);
            setExternalSubDir(ownerName, 2);
            internalName = "IUCUMH";
            externalName = "IMUserCustomMsgHistory";

            enabled = true;
        }

        return enabled;
    }
}
