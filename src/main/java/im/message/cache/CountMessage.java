/*
 * Keeps a count and an index for a received message and stores it in a temporary folder, apart
 * from regular messages. The constructor marks it received, so getPeerName gives the sender.
 * isEnabled builds the path from the logged-in user id, the peer name and localMsgId, and uses the
 * fixed file name c internally and count externally.
 */
package im.message.cache;

import app.util.Codec;
import im.user.LoginSession;
import am.open.chat.emotion.EmojiTextLoader;

public final class CountMessage extends ChatMessage {
    public int count;

    public int index;

    private static int defaultCount = 4;

    public CountMessage() {
        hierarchyDepth = 1;
        received = true;
    }

    @Override
    public final boolean isEnabled() { 
    	if (LoginSession.getInstance().getUserId() == 0) {
    		EmojiTextLoader.logError();
    	} else {
            setInternalSubDir("tmp", 0);
            setExternalSubDir("tmp", 0);

            setInternalSubDir(Long.toHexString(LoginSession.getInstance().getUserId()), 1);
            setExternalSubDir(LoginSession.getInstance().getUserId() + "", 1);

            String name = getPeerName();
            if (name.length() != 0) {
                // localMsgId is part of the level-2 directory. For example, 4096 gives the hashed
                // name followed by _1000 internally, and the name followed by _4096 externally.
                if (localMsgId == 0) {
                	EmojiTextLoader.logError();
                } else {
                    setInternalSubDir(Codec.md5HexOfString(name) + "_"
                            + Long.toHexString(localMsgId), 2);
                    setExternalSubDir(name + "_" + localMsgId, 2);
                    internalName = "c";
                    externalName = "count"; 
                    return true;
                }
            }
        }
        return false;
    }
}
