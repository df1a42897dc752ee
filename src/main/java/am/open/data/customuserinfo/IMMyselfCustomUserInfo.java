/*
 * Commits a custom user-info string for the current user. It checks the string with
 * InputValidator, then enqueues a SetInfoRequest packet whose listeners forward the outcome to an
 * IMMyself.OnActionListener. The start time in seconds is returned as the action id whatever the
 * outcome.
 */
package am.open.data.customuserinfo;

import app.net.Packet;
import im.user.InputValidator;
import im.user.cmd.SetInfoRequest;
import am.open.data.IMMyself;

import org.json.JSONObject;

/**
 * @brief    SDK 自定义用户信息接口
 * @details  调用不同的函数可以完成用户信息的操作
 */
public final class IMMyselfCustomUserInfo
{
    /**
     * @brief    更新用户信息
     * @details  更新用户信息
     * @param    customUserInfo 自定义的附加信息
     * @param    listener 操作结果监听
     * @return   long 交互标识(ActionId)，可以由此标示此次交互的状态
     */
    public static long commit(String customUserInfo, final IMMyself.OnActionListener listener)
    {
        final long actionTime = System.currentTimeMillis() / 1000;

        if (InputValidator.isValidCustomUserInfo(customUserInfo))
        {
            SetInfoRequest request = new SetInfoRequest();
            request.exInfo = customUserInfo;

            request.failureListener = new Packet.FailureListener()
            {
                public void onCommonFailed(Packet.ErrorCode errorCode, long errorExt, JSONObject eventData)
                {
                    // The failure text is the event JSON when present, otherwise "errorCode:" plus
                    // errorExt, such as "errorCode:5" for errorExt 5. The errorCode argument is
                    // not part of the text.
                    if (listener != null) listener.onFailure((eventData == null)?"errorCode:" + errorExt:eventData.toString());
                }
            };

            request.recvListener = new Packet.RecvListener()
            {
                public void onRecvEnd(JSONObject eventData)
                {
                    if (listener != null) listener.onSuccess();
                }
            };

            request.enqueue();
        }
        else
        {
            // Invalid input is reported to the listener before commit returns, and no packet is
            // enqueued.
            if (listener != null) listener.onFailure(InputValidator.getLastError());
        }

        return actionTime;
    }
}
