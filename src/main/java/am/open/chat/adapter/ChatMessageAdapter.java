/*
 * Chat list adapter that turns a shared list of IMUserChatMessage objects into rows, reusing one
 * row layout whose child view ids the caller supplies in resourceIds. getView resolves each child
 * view by its index and shows or hides the time header using the precomputed timeVisibility map.
 * It uses the left container for received messages and the right one for sent messages, and passes
 * that side's views to bindContent. bindContent resets the recycled row, sets the resend button
 * and delivery hint from the message state code, and renders the body as text through the emoji
 * renderer. Names and avatars follow flags that the setters can change between binds.
 */
package am.open.chat.adapter;

import am.open.chat.emotion.EmojiTextLoader;
import am.open.chat.recorder.VoicePlayer;
import am.open.chat.util.ImageStorage;
import am.open.chat.util.ResourceHelper;
import am.open.chat.util.TimeFormatter;
import am.open.chat.util.ViewUtils;
import am.open.data.recentcontacts.IMUserChatMessage;
import im.message.cache.ChatMessage;
import am.open.views.IMBaseChatView;
import am.open.views.RoundedImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class ChatMessageAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    /**
     * 聊天消息列表
     */
    private ArrayList messages;
    /**
     * Maps a row position (boxed Integer) to a Boolean that says whether the row shows a time
     * header; computeTimeVisibility fills it and getView reads it on every bind.
     */
    private HashMap timeVisibility;
    /**
     * Writes message text with emoji into a TextView; bindContent calls it with this adapter's
     * handler.
     */
    private EmojiTextLoader messageRenderer;
    /**
     * 自定义消息扩展字段
     * key:自定义消息，value：扩展字段
     */
    private HashMap extraInfo;

    private View.OnClickListener clickListener;
    private View.OnClickListener imageClickListener;
    /**
     * Shared by the resend buttons of all failed rows; each button's tag holds its own row
     * position, so the one listener can tell rows apart.
     */
    private View.OnClickListener resendClickListener;
    private View.OnClickListener videoClickListener;
    /**
     * 布局与样式的资源id
     */
    private ArrayList resourceIds;
    private boolean showNames;
    private boolean showAvatar;
    private int cornerRadius;

    /**
     * Receives an updataUI call from ItemTouchListener on each press of a text bubble; it is
     * package-private so that listener can reach it.
     */
    IMBaseChatView.ActionEvent actionEvent;

    /**
     * Holds references to the caller's messages and resourceIds lists without copying them, so
     * messages appended later are seen by getCount and getView.
     */
    public ChatMessageAdapter(Context context, EmojiTextLoader messageRenderer,
                              ArrayList messages, ArrayList resourceIds,
                              HashMap extraInfo, boolean showNames, boolean showAvatar,
                              int cornerRadius, IMBaseChatView.ActionEvent eventHandler)
    {
        this.context = context ;
        this.inflater = LayoutInflater.from(context) ;
        this.messages = messages ;
        this.messageRenderer = messageRenderer ;
        this.showNames = showNames ;
        this.showAvatar = showAvatar ;
        this.cornerRadius = cornerRadius ;
        // 此处是因为用户会传入一些样式id
        this.resourceIds = resourceIds ;
        this.actionEvent = eventHandler;
        this.extraInfo = extraInfo ;
        // The map must exist and messages must be assigned before computeTimeVisibility runs,
        // because that method reads and writes both.
        this.timeVisibility = new HashMap() ;
        // computeTimeVisibility():判断是否需要显示时间
        computeTimeVisibility() ;
    }

    /**
     * Takes effect on the next bind only; this setter does not refresh rows already on screen.
     */
    public final void setCornerRadius(int cornerRadius)
    {
        this.cornerRadius = cornerRadius ;
    }

    private View.OnClickListener getClickListener()
    {
        return clickListener ;
    }
    public final void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener ;
    }

    public final void setShowNames(boolean showNames)
    {
        this.showNames = showNames ;
    }

    public final void setImageClickListener(View.OnClickListener imageClickListener)
    {
        this.imageClickListener = imageClickListener ;
    }

    private View.OnClickListener getVideoClickListener()
    {
        return videoClickListener ;
    }
    public final void setVideoClickListener(View.OnClickListener videoClickListener)
    {
        this.videoClickListener = videoClickListener ;
    }



    public final void setShowAvatar(boolean showAvatar)
    {
        this.showAvatar = showAvatar ;
    }
    /**
     * Rows that are already bound keep the listener they were given until they are bound again.
     */
    public final void setResendClickListener(View.OnClickListener resendClickListener)
    {
        this.resendClickListener = resendClickListener ;
    }

    @Override
    public int getCount() {
        // Reads the caller's list directly, so the count follows any change the caller makes to
        // it.
        return messages.size() ;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts when messages are inserted before
        // it.
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view ;
        // 第一次初始化，直接inflate
        if(convertView == null) {
            // resourceIds is an ordered contract: 0 is the row layout, 1 the time view, 2 the
            // system text, 3 to 10 the left-side views, 11 to 18 the matching right-side views, 19
            // the delivery hint, and 20 and 21 the left and right containers.
            view = inflater.inflate((Integer) resourceIds.get(0), null) ;
        }
        else {
            view = convertView ;
        }
        final TextView messageTime = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(1));
        TextView systemContent = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(2));

        final ImageView leftAvatar = (ImageView) ViewUtils.findView(view, (Integer) resourceIds.get(3));

        final ImageView leftResendImageView = (ImageView) ViewUtils.findView(view, (Integer) resourceIds.get(4));

        // 消息接收方昵称
        final TextView leftName = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(5));
        // 聊天内容
        final TextView leftContent = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(6));
        // 消息内容
        final View leftImageRoot = ViewUtils.findView(view, (Integer) resourceIds.get(7));
        // 发送状态
        final TextView leftProgressTextView = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(8));
        final View leftProgressBar = ViewUtils.findView(view, (Integer) resourceIds.get(9));
        final ImageView leftImageView = (ImageView) ViewUtils.findView(view, (Integer) resourceIds.get(10));


        final ImageView rightAvatar = (ImageView) ViewUtils.findView(view, (Integer) resourceIds.get(11));

        final ImageView rightResendImageView = (ImageView) ViewUtils.findView(view, (Integer) resourceIds.get(12));

        // 消息发起方昵称
        final TextView rightName = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(13));
        // 聊天内容
        final TextView rightContent = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(14));
        final View rightImageRoot = ViewUtils.findView(view, (Integer) resourceIds.get(15));
        final TextView rightProgressTextView = (TextView) ViewUtils.findView(view, (Integer) resourceIds.get(16));
        final View rightProgressBar = ViewUtils.findView(view, (Integer) resourceIds.get(17));
        final ImageView rightImageView = (ImageView) ViewUtils.findView(view, (Integer) resourceIds.get(18));

        ViewUtils.findView(view, (Integer) resourceIds.get(19));

        // 接收方的布局文件
        View leftLayout = ViewUtils.findView(view, (Integer) resourceIds.get(20));
        // 消息发起方的布局文件
        View rightLayout = ViewUtils.findView(view, (Integer) resourceIds.get(21));

        // Every element of messages must be an IMUserChatMessage, or this cast throws.
        final IMUserChatMessage message = (IMUserChatMessage) this.messages.get(position) ;

        String fromUserId = message.getFromCustomUserID();
        boolean received = message.isReceivedMessage();

        // The system text view is not used by these rows, so it is hidden on every bind, including
        // on recycled rows.
        systemContent.setVisibility(View.GONE);
        // A missing entry appears when the list has grown since the last pass; the full recompute
        // then rewrites positions 0 to size-1, including those already stored.
        if(this.timeVisibility.get(position) == null)
        {
            this.computeTimeVisibility() ;
        }
        if((Boolean)this.timeVisibility.get(position))
        {
            // Received messages use the server send time and sent messages the client send time,
            // the same choice computeTimeVisibility makes, so the shown time matches the grouping;
            // the value is multiplied by 1000 before formatting.
            Long timestamp;
            if(received)
                // 接收到的时间
                timestamp = message.getServerSendTime();
            else
                timestamp = message.getClientSendTime();
            // format():格式转化
            messageTime.setText(TimeFormatter.format(timestamp * 1000)) ;
            messageTime.setVisibility(View.VISIBLE);
        }
        else
        {
            messageTime.setVisibility(View.GONE);
        }

        // State codes as bindContent reads them: -1 shows the resend button, 1 on a sent message
        // shows the delivery hint, and any other value shows neither.
        final int state = message.getState() ;
        TextView name ;
        ImageView avatar ;
        // 有信息接收到了
        if(received)
        {
            // Both containers are set on every bind because a recycled row may have been showing
            // the other side.
            rightLayout.setVisibility(View.GONE);
            leftLayout.setVisibility(View.VISIBLE);
            // 根据消息更新状态，创建消息样式
            this.bindContent(
                position, leftContent, leftImageRoot, leftImageView,
                leftProgressTextView, leftProgressBar, leftResendImageView, message, received, state, view);

            name = leftName;
            avatar = leftAvatar;
        }
        else
        {
            leftLayout.setVisibility(View.GONE);
            rightLayout.setVisibility(View.VISIBLE);

            this.bindContent(
                position, rightContent, rightImageRoot, rightImageView,
                rightProgressTextView, rightProgressBar, rightResendImageView, message, received, state, view);

            name = rightName;
            avatar = rightAvatar;
        }

        // Both name views are toggled together, but only the active side's text is written; the
        // other side sits inside a hidden container.
        if(this.showNames)
        {
            leftName.setVisibility(View.VISIBLE);
            rightName.setVisibility(View.VISIBLE);
            name.setText(fromUserId);
        }
        else
        {
            leftName.setVisibility(View.GONE);
            rightName.setVisibility(View.GONE);
        }

        // Only the active side's avatar is changed, and cornerRadius applies only when that view
        // is a RoundedImageView; a plain ImageView ignores it.
        if(this.showAvatar)
        {
            avatar.setVisibility(View.VISIBLE);
            if(avatar instanceof RoundedImageView)
                ((RoundedImageView) avatar).setCornerRadius(this.cornerRadius);
        }
        else
        {
            avatar.setVisibility(View.GONE);
        }

        return view ;
    }

    /**
     * isLeft receives getView's received flag and chooses which side's content parent and audio
     * icon are looked up by name; v is the whole row, used for lookups that fall outside the
     * side-specific parameters.
     */
    private void bindContent(int position, final TextView content,
                             View imageRoot, ImageView image,
                             TextView progressTxt, View progressBar,
                             ImageView resendImageView, IMUserChatMessage imUserChatMessage,
                             boolean isLeft, int state, View v)
    {
        final String message = imUserChatMessage.getText() ;

        ChatMessage.MessageType cmt = ChatMessage.MessageType.Normal;

        // A recycled row can still carry the previous message's listeners, tags and visibility, so
        // all of them are cleared before binding; without this, a sent row could keep an old
        // resend button or handler.
        content.setOnTouchListener(null);
        content.setTag(null);
        resendImageView.setVisibility(View.GONE);

        content.setVisibility(View.GONE);
        imageRoot.setVisibility(View.GONE);
        image.setTag(null);
        resendImageView.setTag(null);
        resendImageView.setVisibility(View.GONE);
        resendImageView.setOnClickListener(null);

        // Index 19 is one delivery hint shared by both sides; it starts hidden, and only a sent
        // message in state 1 shows it.
        View deliverHint = ViewUtils.findView(v, (Integer) resourceIds.get(19));
        deliverHint.setVisibility(View.GONE);

        // For a failed message the resend button is shown, tagged with this row's position, and
        // given the shared resendClickListener.
        if(state == -1) {
            resendImageView.setVisibility(View.VISIBLE);

            resendImageView.setTag(position);
            resendImageView.setImageResource(ResourceHelper.getResourceId(
                this.context, "drawable", "btn_style_resend")
            );
            resendImageView.setOnClickListener(this.resendClickListener);

            deliverHint.setVisibility(View.GONE);
        }
        else if(state == 1 && !isLeft) {
            // 数据还在拼命发送中
            deliverHint.setVisibility(View.VISIBLE);
        }

        // These views are found by resource name rather than through resourceIds, so the row
        // layout must contain left_content_p, right_content_p, chatting_item_left_audio and
        // chatting_item_right_audio.
        View contentP = null;
        View audioIcon = null;
        if(isLeft)
        {
            contentP = ViewUtils.findView(v, ResourceHelper.getResourceId(
                this.context, "id", "left_content_p")
            );
            audioIcon = ViewUtils.findView(v, ResourceHelper.getResourceId(
                this.context, "id", "chatting_item_left_audio")
            );
        }
        else
        {
            contentP = ViewUtils.findView(v, ResourceHelper.getResourceId(
                this.context, "id", "right_content_p")
            );
            audioIcon = ViewUtils.findView(v, ResourceHelper.getResourceId(
                this.context, "id", "chatting_item_right_audio")
            );
        }
        // The click listener and the audio icon are cleared on every bind because the row may be
        // recycled.
        contentP.setOnClickListener(null);
        audioIcon.setVisibility(View.GONE);

        // 普通文本消息
        if(ChatMessage.MessageType.Normal.equals(cmt))
        {
            // setAnimatedText():加载表情资源
            this.messageRenderer.setAnimatedText(content, message, this.handler);
            // Compound drawables are cleared in case a recycled TextView still holds one from an
            // earlier bind.
            content.setVisibility(View.VISIBLE);
            content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // One ItemTouchListener instance serves every row; it reports presses and returns
            // false, so the touch continues to other handlers.
            content.setOnTouchListener(touchListener);
        }
        // 处理图片信息
        else if (ChatMessage.MessageType.Photo.equals(cmt))
        {
            float scale = (float) 0;
            // 准备图片信息
            HashMap extra = (HashMap) this.extraInfo.get(imUserChatMessage);
            try
            {
                int w = (Integer) extra.get("width") ;
                int h = (Integer) extra.get("height") ;
                // zoom to small size
                int s = (Integer) extra.get("small_height") ;

                scale = 1.0f ;
                if(s > 0 && h > s)
                {
                    scale = (float) s / (float) h ;
                }
                // zoom again if too wide
                if(w > 300)
                {
                    scale = Math.min(scale, 300.0f / (float) w);
                }
                ViewGroup.LayoutParams l = (RelativeLayout.LayoutParams) image.getLayoutParams() ;
                l.width = (int) ((float) w * scale) ;
                l.height = (int) ((float) h * scale) ;
                image.setLayoutParams(l);
            }
            catch (Exception e) {}

            if (state == 1) {
                progressTxt.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                int p = 0;
                try {
                    p = (Integer) extra.get("percent");
                } catch (Exception e) {}

                progressTxt.setText(p + "%");
            } else if (state == -1) {
                progressTxt.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                resendImageView.setVisibility(View.VISIBLE);
                resendImageView.setTag(position);
                resendImageView.setImageResource(
                    ResourceHelper.getResourceId(this.context, "drawable", "btn_style_resend"));
                resendImageView.setOnClickListener(this.resendClickListener);
                deliverHint.setVisibility(View.GONE);
            } else if (state == 0) {
                progressTxt.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            final String url = (String) extra.get("uri");
            try {
                String filePath = ImageStorage.resolveFilePath(this.context, Uri.parse(url));

                // 按缩放比例设置采样率
                BitmapFactory.Options opts = new BitmapFactory.Options() ;
                opts.inSampleSize = (int) ((1.0f / scale) + 1.0f) << 1;
                // Create a Bitmap object from file
                //重计算图像,并将其显示到列表项中
                Bitmap bm = BitmapFactory.decodeFile(filePath, opts) ;
                image.setImageBitmap(bm) ;
                //记录该图像文件的地址
                imageRoot.setTag(url) ;
            } catch (Exception e) {e.printStackTrace();}

            imageRoot.setVisibility(View.VISIBLE) ;
            image.setTag(imUserChatMessage) ;
            image.setOnClickListener(this.imageClickListener) ;

        }

        // 处理音频信息,记录了音频时长
        else if (ChatMessage.MessageType.Audio.equals(cmt))
        {
            HashMap extra = (HashMap) this.extraInfo.get(imUserChatMessage);
            content.setVisibility(View.VISIBLE);
            content.setText("");

            try {
                // 记录音频的时长
                int duration = (Integer) extra.get("audio_duration");
                content.setText((duration / 1000) + "\"");
            } catch (Exception e) {}

            audioIcon.setVisibility(View.VISIBLE);

            // 显示所点音频的动画
            AnimationDrawable animationDrawable = (AnimationDrawable) audioIcon.getBackground();
            // 同一个音频需要播放，则不停的播放动画
            if (playingKey != null && playingKey.equals(message)) {
                animationDrawable.start();
            } else if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
            // 为每个消息绑定一个自己的动画事件
            contentP.setOnClickListener(new AudioClickListener(this, message, animationDrawable));
        }
        // 响应视频
        else if (ChatMessage.MessageType.Video.equals(cmt)) {
            String url = imUserChatMessage.getText();
            //显示视频图标
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(this.context.getResources().getDrawable((Integer) resourceIds.get(22)));
            image.setTag(url);
            image.setOnClickListener(this.videoClickListener);
        }
    }

    /**
     * 计算每条消息是否显示时间
     * 与上一条显示时间的消息相隔不超过5分钟、且连续隐藏不足14条时,不显示时间
     */
    private void computeTimeVisibility()
    {
        // 这个值是上一条显示时间的消息的时间
        Long sendTime = 0L;
        // 存储连续不显示时间的次数,如果已经超过限制次数,则需要显示时间
        int limit = 0;
        // Each message is compared with the last message that showed a time, not with its
        // neighbour. Example with times 1000, 1200, 1350: row 0 shows its time and sets sendTime
        // to 1000; row 1 gives 200 <= 300 and is hidden, with limit 1; row 2 gives 350 > 300, so
        // it shows and resets sendTime to 1350 and limit to 0. An empty list changes nothing.
        for(int i = 0 ; i < this.messages.size() ; i++)
        {
            IMUserChatMessage message = (IMUserChatMessage) this.messages.get(i) ;
            // The first row always shows its time and sets the reference time.
            if(i == 0)
            {
                if(message.isReceivedMessage())
                    sendTime = message.getServerSendTime();
                else
                    sendTime = message.getClientSendTime();
                this.timeVisibility.put(i, true) ;
            }
            else
            {
                Long sendTime2 = null;
                if(message.isReceivedMessage())
                {
                    sendTime2 = message.getServerSendTime();
                }
                else
                {
                    sendTime2 = message.getClientSendTime();
                }
                // 超过了5分钟，则当前消息显示一个时间
                if(sendTime2 - sendTime <= 300L && limit < 14)
                {
                    // A time earlier than the reference gives a negative difference, which also
                    // counts as in range. With limit < 14, at most 14 rows in a row are hidden,
                    // and the 15th shows even when it is within 300.
                    this.timeVisibility.put(i, false);
                    limit++;
                }
                else
                {
                    // A shown time makes this message the new reference and restarts the hidden
                    // count.
                    this.timeVisibility.put(i, true);
                    limit = 0;
                    sendTime = sendTime2;
                }
            }
        }
    }

    /**
     * 按下消息内容时通知界面
     */
    private View.OnTouchListener touchListener = new ItemTouchListener(this);

    /**
     * 正在播放的音频对应的消息内容
     */
    Object playingKey;
    AnimationDrawable animation;
    protected VoicePlayer voicePlayer;
    /**
     * Created while the adapter is constructed, so it is tied to the looper of the constructing
     * thread; it is passed to the emoji renderer on each text bind.
     */
    private Handler handler = new Handler() ;
}
