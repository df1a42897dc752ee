/*
 * Keeps a persisted list of recent contact names for each user, most recent first, in an instance
 * bound to the logged-in user id.
 */
package app.chat.history;

import im.user.IdNameListCache;
import im.user.LoginSession;

public final class RecentContacts extends IdNameListCache {
    private static volatile RecentContacts instance;

    public RecentContacts() {
        hierarchyDepth = 2;
        // With no user logged in, userId is not assigned, no path or name is set and nothing is
        // loaded.
        if (LoginSession.getInstance().getUserId() > 0) {
            userId = LoginSession.getInstance().getUserId();
            addInternalSubDir("IUM");
            addExternalSubDir("IMUserMsg");
            // Each user gets a separate directory, named by the id in hex internally and in
            // decimal externally; for example, 255 gives ff and 255.
            addInternalSubDir(Long.toHexString(userId));
            addExternalSubDir("" + userId);

            internalName = "irc";
            externalName = "IMRecentContacts";
            load();
        }
    }

    public static RecentContacts getInstance() {
        // a new instance for each logged-in user
        if (instance == null || instance.userId != LoginSession.getInstance().getUserId()) {
            synchronized (RecentContacts.class) {
                if (instance == null || instance.userId != LoginSession.getInstance().getUserId()) {
                    instance = new RecentContacts();
                }
            }
        }
        return instance;
    }

    /**
     * Moves the name to the head of the list, adding it when absent.
     */
    public final void refresh(String name) {
        removeName(name);
        prependName(name);
    }

    @Override
    public final boolean isEnabled() {
        return userId > 0;
    }
}
