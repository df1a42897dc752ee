package am.open.data.customuserinfo;

import im.action.ExtraInfoTask;
import im.action.ImAction;
import im.user.InputValidator;
import app.user.UserInfo;
import app.user.UserRegistry;
import am.open.data.IMMyself;

/**
 * @brief    IMLibSDK 自定义用户信息接口
 * @details  调用不同的函数可以完成自定义用户信息的操作
 */
public final class IMSDKCustomUserInfo
{
    /**
     * @brief    获取自定义用户信息，可能为空
     * @details  获取自定义用户信息
     * @param    targetId 目标用户id
     * @return   String 自定义用户信息
     */
    public static String getCustomUserInfo(String targetId)
    {
        // An invalid id returns "" rather than null, so callers cannot tell a bad id from a user
        // with no data.
        if (!InputValidator.isValidCustomUserId(targetId)) { return ""; }

        long uid = UserRegistry.getInstance().getIdByName(targetId);
        // 0 means the name has no known uid, meaning it was never loaded into the registry.
        if (uid == 0) { return ""; }

        // getUser is assumed non-null for a known uid; a null here would throw a
        // NullPointerException on the next line.
        UserInfo user = UserRegistry.getInstance().getUser(uid);

        // This may itself be null or empty if the info was never requested; call
        // requestCustomUserInfo first.
        return user.customUserInfo;
    }

    /**
     * @brief    获取用户附加信息
     * @details  获取用户附加信息
     * @param    customUserId 用户uid
     * @param    listener 操作结果监听
     * @return   long 交互标识(ActionId)，可以由此标示此次交互的状态
     */
    public static long requestCustomUserInfo(String customUserId, final IMMyself.OnActionListener listener)
    {
        final long actionTime = System.currentTimeMillis() / 1000;

        // For an invalid id, no task is started and the listener gets the validator's last error
        // text.
        if (InputValidator.isValidCustomUserId(customUserId))
        {
            ExtraInfoTask action = new ExtraInfoTask();
            action.targetId = customUserId;
            action.failListener = new ImAction.OnFailedListener()
            {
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
                    // Success carries no data; read the result afterwards via getCustomUserInfo.
                    if (listener != null) listener.onSuccess();
                }
            };

            action.start();
        }
        else
        {
            if (listener != null) listener.onFailure(InputValidator.getLastError());
        }

        return actionTime;
    }
}
