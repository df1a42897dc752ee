package am.open.data.around;

import im.action.ImAction;
import am.im.action.around.PageAroundAction;
import am.im.action.around.UpdateAroundAction;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.AroundUsersManager;
import app.user.UserInfo;
import app.user.UserRegistry;

import java.util.ArrayList;

/**
 * @brief    SDK 附近的人接口
 * @details  调用不同的函数可以完成不同的附近的人操作
 */
public final class IMMyselfAround
{
    /**
     * @brief    Around State
     * @details  状态
     */
    public enum State
    {
        /// CommonState
        Normal(0),

        /// Updating
        Updating(1),

        /// Paging
        Paging(2),

        /// ReachEnd
        ReachEnd(3);

        /**
         * @param value 枚举的值
         */
        State(int value) { this.value = value; }

        /**
         * @brief    getValue
         * @details  获取枚举的值
         * @return   int
         */
        public final int getValue() { return value; }

        /// private value
        private final int value;
    }

    /**
     * @brief    SDK 附近的人操作监听器
     * @details  SDK nextPage 和 update 操作都会使用该监听器返回结果
     */
    public interface OnIMSDKAroundActionListener
    {
        /**
         * @brief    获取附近的人成功 后续操作
         * @details  paramList:param
         * @param    param ArrayList
         * @return   void
         */
        void onSuccess(ArrayList param);

        /**
         * @brief    获取附近的人失败 后续操作
         * @details  paramList:param
         * @param    param String
         * @return   void
         */
        void onFailure(String param);
    }

    /**
     * @brief    获取  AroundUserLocations
     * @details  获取附近的人的位置列表
     * @return   ArrayList
     */
    public static ArrayList getAllUserLocations()
    {
        // The manager's list is raw; each element is treated as a String uid, so a non-String
        // entry would fail with ClassCastException in the loop.
        ArrayList<String> uids = AroundUsersManager.getInstance().getUsers();
        ArrayList allUserLocations = new ArrayList();

        for (String uid : uids)
        {
            UserInfo userInfo = UserRegistry.getInstance().getUserByName(uid);
            // A uid with no registry entry is logged and skipped, so the result can be shorter
            // than the user list and never holds nulls for missing users.
            if (userInfo == null) {EmojiTextLoader.logError(); continue;}
            allUserLocations.add(userInfo.getUserLocation());
        }

        return allUserLocations;
    }

    /**
     * @brief    获取  AroundUsers
     * @details  获取 ArrayList<String>
     * @return   ArrayList
     */
    public static ArrayList getAllUsers() { return AroundUsersManager.getInstance().getUsers(); }

    /**
     * @brief    getState
     * @details  get CurrentState
     * @return   State
     */
    public static State getState() { return AroundUsersManager.getInstance().state; }

    /**
     * @brief    获取下一页
     * @details  获取附近的人的下一页信息
     * @param    listener 操作监听器
     * @return   void
     */
    public static void nextPage(final OnIMSDKAroundActionListener listener)
    {
        // Once the end is reached, paging fails at once with no request sent; update() is the only
        // call shown that clears ReachEnd.
        if (AroundUsersManager.getInstance().state == IMMyselfAround.State.ReachEnd)
        {
            if (listener != null) listener.onFailure("Already Reach The End.");
            return;
        }
        // Resets any Updating or Paging state before starting, so a second call while one is in
        // flight is not blocked here.
        AroundUsersManager.getInstance().state = IMMyselfAround.State.Normal;

        PageAroundAction action = new PageAroundAction();
        action.failListener = new ImAction.OnFailedListener()
        {
            @Override
            public void onActionFailed(String description)
            {
                if (listener != null) listener.onFailure(description);
            }
        };

        action.doneEndListener = new ImAction.OnDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                // Success reports only the last page from the manager, not the whole list; use
                // getAllUsers() for everything loaded so far.
                if (listener != null) listener.onSuccess(AroundUsersManager.getInstance().getTailPage());
            }
        };

        action.start();
    }

    /**
     * @brief    更新附近的人
     * @details  更新附近的人信息
     * @param    listener 操作监听器
     * @return   void
     */
    public static void update(final OnIMSDKAroundActionListener listener)
    {
        // Clearing the state here is what lets nextPage() run again after ReachEnd.
        AroundUsersManager.getInstance().state = State.Normal;

        UpdateAroundAction action = new UpdateAroundAction();
        action.failListener = new ImAction.OnFailedListener()
        {
            @Override
            public void onActionFailed(String description)
            {
                if (listener != null) listener.onFailure(description);
            }
        };

        action.doneEndListener = new ImAction.OnDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                if (listener != null) listener.onSuccess(AroundUsersManager.getInstance().getTailPage());
            }
        };

        // Update uses a fixed 200 second timeout; nextPage leaves the action's default timeout.
        action.timeoutSeconds = 200L;
        action.start();
    }
}
