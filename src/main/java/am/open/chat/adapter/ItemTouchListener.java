/*
 * Touch listener for text bubbles: on each finger-down it passes the touched view to the adapter's
 * action handler, and it returns false so the touch is not consumed.
 */
package am.open.chat.adapter;

import android.view.MotionEvent;
import android.view.View;

/**
 * 按下消息内容时通知界面
 */
final class ItemTouchListener implements View.OnTouchListener {

    private ChatMessageAdapter adapter;

    ItemTouchListener(ChatMessageAdapter owner)
    {
        adapter = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            adapter.actionEvent.updataUI(view);
        }
        return false;
    }
}
