package com.torvivex.client.activity700;

import am.open.views.IMChatView;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

/**
 * 聊天页面
 */
public class IM_ChatActivity extends Activity {
    private IMChatView mChatView;
    private String chatUid;
    private String chatName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the chat is open, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // This must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        chatUid = getIntent().getStringExtra("mCustomUserID");
        chatName = getIntent().getStringExtra("mCustomUserName");
        // chatUid is null if the intent lacks the extra.
        mChatView = new IMChatView(this, new IMChatView.Conversation(chatUid));
        setContentView(mChatView);

        // show the chat room title
        mChatView.setChatRoomTitle(chatName);

        // chat message display gif map max number
        mChatView.setDisplayMaxGifNumPerMessage(10);

        // set whether message displays user head portrait
        mChatView.setDisplayUserHead(false);

        // set whether message displays user nickname
        mChatView.setDisplayUserName(false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results so the chat view can handle screens it started for a result.
        mChatView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The chat view closes its open footer on back before the screen closes.
        return mChatView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
