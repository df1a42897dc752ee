/*
 * Runs one-to-one text chat on top of the base chat view. A typed message goes out through
 * IMMyself.sendText. The message then fetched from IMMyselfRecentContacts is appended to
 * mDataArrays and shown through gifAdapter, and the send's callbacks later refresh that same row.
 * Incoming text from the peer named by toCustomUserID is appended the same way by the listener
 * registered in setOnReceiveListener. When the fetch after a send returns null, a notice dialog
 * appears instead of a row. The audio, photo, emotion, title-bar, resend, video and head-photo
 * hooks do nothing here.
 */
package am.open.views;

import am.open.chat.util.ImLog;
import am.open.data.IMMyself;
import am.open.data.recentcontacts.IMMyselfRecentContacts;
import am.open.data.recentcontacts.IMUserChatMessage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 聊天View，聊天主页面。
 */
public class IMChatView extends IMBaseChatView {

    @Override
    protected void sendMessage(String message) {
        // Each send's callbacks refresh only the row index this send recorded in row[0]; a send
        // refused at once, before it records a row, marks row[0] with -2 and adds no row.
        final int[] row = {-1};
        // An array carries the index because the anonymous listener may capture only effectively
        // final locals; its callbacks may run during sendText or afterwards.
        IMMyself.sendText(message, toCustomUserID, 5, new IMMyself.OnActionListener() {
            @Override
            public void onSuccess() {
                // Nothing to refresh when the message fetch below returned null and added no row.
                if(row[0]>=0){
                    ImLog.error("=== 222 " + ((IMUserChatMessage) mDataArrays.get(row[0])).getState());
                    // updateConversation gets the row index and the message stored at it, so the
                    // base view can redraw that row.
                    updateConversation(row[0], (IMUserChatMessage) mDataArrays.get(row[0]));
                }
            }

            @Override
            public void onFailure(String error) {
                //发送失败
                ImLog.error("=== 333 " + error);
                if(row[0]>=0){
                    updateConversation(row[0], (IMUserChatMessage) mDataArrays.get(row[0]));
                } else {
                    // Reached when onFailure runs during the sendText call, before any row exists;
                    // the check after sendText then returns, so this send shows neither a row nor
                    // the dialog.
                    row[0] = -2;
                }
            }
        });
        if (row[0] == -2) {
            return;
        }

        // 聊天数据放入数组中，消息可能为空，所以必须判空
        mUserChatMessage = IMMyselfRecentContacts.getUserChatMessage(toCustomUserID, 0);
        // A null message adds no row and records no index; only the dialog is shown.
        if (mUserChatMessage == null) {
            ImLog.error("=== 历史消息为空 at IMChatView --- 183行");
            showCustomDialog();
        } else {
            mDataArrays.add(mUserChatMessage);
            ImLog.error("=== 111 " + mUserChatMessage.getState());
            ImLog.error("=== 111 " + mUserChatMessage.getFromCustomUserID());
            gifAdapter.notifyDataSetChanged();
            // Record the new row's index for this send's callbacks. For example, an adapter count of 5
            // after the notify records 4.
            row[0] = gifAdapter.getCount() - 1;
            mListView.setSelection(mListView.getCount() - 1);
        }
    }

    /**
     * 接收消息
     */
    @Override
    protected void setOnReceiveListener() {
        IMMyself.setOnReceiveListener(new IMMyself.OnReceiveTextListener() {
            @Override
            public void onReceiveText(String hxId, String fromCustomUserID, long timestamp) {
                // Text from any other sender is ignored here; fromCustomUserID must not be null.
                if (fromCustomUserID.equals(toCustomUserID)) {
                    // The shown row comes from IMMyselfRecentContacts with the same arguments
                    // sendMessage uses, not from the callback's parameters; hxId is only logged.
                    IMUserChatMessage mUserChatMsg = IMMyselfRecentContacts.getUserChatMessage(toCustomUserID, 0);
                    if (mUserChatMsg == null) {
                        ImLog.error("=== setOnReceiveListener 收到消息，但是消息对象为空！" + hxId);
                    } else {
                        ImLog.error("=== setOnReceiveListener 收到消息！" + hxId);
                        mDataArrays.add(mUserChatMsg);
                        gifAdapter.notifyDataSetChanged();
                        mListView.setSelection(gifAdapter.getCount() - 1);
                    }
                }
            }

            // System text is dropped; nothing is appended.
            @Override
            public void onReceiveSystemText(String message, long sendTime) {
            }
        });
    }

    @Override
    protected void sendAudioMessage() {
    }

    @Override
    protected void sendPhotoMessage() {
    }

    @Override
    protected void sendBigEmotion() {
    }

    @Override
    protected void right_TitleBarBtnClick(View v) {
    }

    @Override
    protected void resendMessage(View v) {
    }

    @Override
    protected void onVideoCallClick(View v) {
    }

    @Override
    protected void onHeadPhotoClick(View v) {
    }

    @Override
    protected void onChoiceVideoBtnClick(View v) {
    }

    // 自定义函数
    protected void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage(getChatRoomTitle() + "还没有安装最新的版本，暂不支持聊天");
        // Back and outside taps cannot close the notice, so the positive button, which cancels the
        // dialog, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Adds nothing to the base conversation; it only passes the peer's customUserId through.
     */
    public static class Conversation extends IMBaseChatView.Conversation {
        public Conversation(String customUserId) {
            super(customUserId);
        }
    }

    /**
     * Each constructor only forwards to IMBaseChatView.
     */
    public IMChatView(Context context) {
        super(context);
    }

    public IMChatView(Context context, Conversation conversation) {
        super(context, conversation);
    }

    public IMChatView(Context context, Conversation conversation, AttributeSet attrs, int defStyle) {
        super(context, conversation, attrs, defStyle);
    }

    public IMChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Last message fetched by sendMessage; the receive listener keeps its own local instead.
     */
    IMUserChatMessage mUserChatMessage;

}
