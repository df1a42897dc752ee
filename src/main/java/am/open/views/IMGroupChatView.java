/*
 * Group chat view whose every hook is empty. Sending text, audio, photos or emotions, resending,
 * and title-bar, video and head-photo clicks all do nothing. setOnReceiveListener registers no
 * listener, so this class appends no incoming messages.
 */
package am.open.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 群聊天View
 * <p>
 * 所有功能都不使用
 *
 */
public class IMGroupChatView extends IMBaseChatView {
    @Override
    protected void sendMessage(String message) {
    }

    @Override
    protected void sendAudioMessage() {
    }

    @Override
    protected void sendPhotoMessage() {
    }

    @Override
    protected void right_TitleBarBtnClick(View v) {
    }

    @Override
    protected void resendMessage(View v) {
    }

    @Override
    protected void setOnReceiveListener() {
    }

    @Override
    protected void sendBigEmotion() {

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

    /**
     * Conversation only forwards the customUserId to the base conversation.
     */
    public static class Conversation extends IMBaseChatView.Conversation {
        public Conversation(String customUserId) {
            super(customUserId);
        }
    }

    /**
     * Each constructor just forwards its arguments to IMBaseChatView, so any layout or state setup
     * happens there.
     */
    public IMGroupChatView(Context context) {
        super(context);
    }

    public IMGroupChatView(Context context, Conversation conversation) {
        super(context, conversation);
    }

    public IMGroupChatView(Context context, Conversation conversation, AttributeSet attrs, int defStyle) {
        super(context, conversation, attrs, defStyle);
    }


    public IMGroupChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMGroupChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
