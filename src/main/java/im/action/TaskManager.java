/*
 * Keeps a singleton list of running ImAction objects. It refuses to add an action twice or to
 * remove one that is not listed, and logs either case. It records the user id at creation; when
 * the id changes from nonzero to zero, every listed action is ended with the error User Logout.
 */
package im.action;

import am.open.chat.emotion.EmojiTextLoader;
import im.user.LoginSession;

import java.util.ArrayList;

public final class TaskManager {

    private volatile static TaskManager instance;

    /**
     * The user id seen last; onUidChanged compares against it to detect a logout.
     */
    private long currentUid;
    private ArrayList<ImAction> actions;

    private TaskManager() {
        currentUid = LoginSession.getInstance().getUserId();
        actions = new ArrayList<ImAction>();
    }

    public static TaskManager getInstance() {
        synchronized(TaskManager.class) {
            if(instance == null) {
                instance = new TaskManager();
            }
        }
        return instance;
    }

    public final void addAction(ImAction action){
        // ArrayList.contains compares with equals, so a duplicate is detected by equality rather
        // than by identity.
        if(actions.contains(action)){
            EmojiTextLoader.logError();
            return;
        }
        actions.add(action);
    }

    public final void removeAction(ImAction action){
        if(actions.contains(action) == false){
            EmojiTextLoader.logError();
            return;
        }
        actions.remove(action);
    }

    private void onUidChanged(long newUid){
        if(newUid == 0 && newUid != currentUid){
            //stop all task.
            for (ImAction action:actions){
                action.finishWithError("User Logout");
            }
        }
        currentUid = newUid;
    }
    private static void reset(){
        synchronized(TaskManager.class) {
            instance = new TaskManager();
        }
    }
}
