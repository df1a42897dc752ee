/*
 * Builds an abstract chat screen that inflates its layout and finds every widget through resource
 * names, loads one conversation's stored messages into a ChatMessageAdapter, and switches the
 * input area between text, voice, emoji-pager and tools modes. Construction runs initViews, which
 * wires the widgets, the lazily built main-looper Handler, the emoji loader and the adapter. A
 * later init(Conversation) loads history, posts MSG_RECORD_READED so the adapter is attached on
 * the handler, and attaches the touch, scroll and text listeners. Emoji picks, big emoticons and
 * finished voice recordings arrive as handler messages that processHandlerMessage routes. Sending,
 * resending, receiving and several button clicks are left to subclasses. The position-ordered ids
 * list is shared by findViewById, onClick and the adapter.
 */
package am.open.views;

import am.open.chat.adapter.ChatMessageAdapter;
import am.open.chat.emotion.EmojiTextLoader;
import am.open.chat.emotion.EmotionPager;
import app.recorder.VoiceRecorder;
import am.open.chat.util.EmoticonLoader;
import am.open.chat.util.ImLog;
import am.open.chat.util.ImageStorage;
import am.open.chat.util.ResourceHelper;
import am.open.chat.voice.VoiceRecordDialog;
import am.open.data.IMMyself;
import am.open.data.recentcontacts.IMMyselfRecentContacts;
import am.open.data.recentcontacts.IMUserChatMessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The context passed to any constructor must be an Activity, or construction throws. Subclasses
 * supply the send, resend, receive-listener and title, head and video click behaviour.
 */
public abstract class IMBaseChatView extends FrameLayout
		implements
			VoiceRecordDialog.VoiceRecordListener,
			View.OnClickListener {

	/**
	 * Holds resource ids by fixed position: row-layout ids at 0–21 and the button ids at 24–32.
	 * The list is also handed to ChatMessageAdapter, so reordering it changes what every reader
	 * gets.
	 */
	private ArrayList<Integer> ids;

	/**
	 * Defaults used when no layout attribute overrides them. The corner radius is in pixels.
	 */
	private boolean displayUserHead = true;
	private int userHeadCornerRadius = 5;

	/**
	 * Cap on animated GIFs per message, passed to EmojiTextLoader. The attribute path and the
	 * setter both keep it above zero, and the attribute path falls back to 9.
	 */
	private int displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;

	private boolean displayUserName;

	protected ListView mListView;

	View mFooterView;

	private ViewPager mFooterPager;

	EditText mEditTextContent;

	private View mToolsView;

	private View mPagerIndexPanel;
	Button mVoiceButton;

	private TextView mTitleText;

	protected Activity activity;

	/**
	 * Each loaded message is appended here by init. updateScreenGif reads it by list position, and
	 * the voice key uses its size.
	 */
	protected ArrayList mDataArrays = new ArrayList();
	protected HashMap mDatakeys = new HashMap();

	protected ChatMessageAdapter gifAdapter;

	/**
	 * The peer id comes from the Conversation and the own id from IMMyself. Both are concatenated
	 * into the voice-recording key.
	 */
	protected String toCustomUserID;
	protected String fromCid;

	ImageButton mSendBtn;

	private Button mBackBtn;

	private ImageButton mTypeSelectBtn;

	private ImageButton mEmoBtn;

	private ImageButton mChoicePhotoBtn;

	private ImageButton mTakePhotoBtn;

	private ImageButton mVideoCallBtn;

	private ImageButton mChoiceVideoBtn;

	private Button mTitleRightBtn;

	EmotionPager mEmotionManager;

	EmojiTextLoader mEmojiTextLoader;

	/**
	 * Request codes that onActivityResult switches on: 0 for a picked photo, 1 for a camera shot.
	 */
	private static final int TAKE_PHOTO = 1;

	private static final int CHOICE_PHOTO = 0;

	/**
	 * Read as the photo source when a TAKE_PHOTO result with RESULT_OK arrives.
	 */
	private Uri mImageUri;

	/**
	 * Set through setResult and passed to activity.setResult when the back button finishes the
	 * activity; they default to 0 and null.
	 */
	private int resultCode;
	private Intent data;

	/**
	 * Reads no XML attributes, so the defaults above apply. No history or listeners are set up
	 * until init is called.
	 */
	public IMBaseChatView(Context context) {
		super(context);
		initViews(context);
	}

	public IMBaseChatView(Context context, Conversation conversation) {
		super(context);
		initViews(context);
		if (conversation != null) {
			init(conversation);
		}
	}

	/**
	 * Does all widget setup shared by the constructors. It must run after any attribute reading,
	 * because the loader and adapter are built here from the current field values.
	 */
	private void initViews(Context context) {
		if (!(context instanceof Activity)) {
			throw new RuntimeException(
					"context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		}
		this.activity = (Activity) context;
		// 活动内引用setContext (the probe below already resolves the storage root)
		ImageStorage.setContext(activity);
		// 试录一次以触发录音权限申请
		mAudioRecorder = new VoiceRecorder();
		// Errors from both the start and the stop are swallowed so construction goes on without
		// recording access. The same recorder is later given to VoiceRecordDialog.
		try {
			mAudioRecorder.startRecording("permission");
		} catch (Exception e) {
		} finally {
			try {
				mAudioRecorder.stopRecording();
			} catch (Exception e) {
			}
		}

		// Inflates straight into this FrameLayout, so findViewById below searches the inflated
		// children.
		LayoutInflater.from(context).inflate(ResourceHelper.getResourceId(context, "layout", "imchatview_chat"), this);

		mInputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mTitleText = (TextView) findViewById(ResourceHelper.getResourceId(context, "id","title_bar_title"));
		mListView = (ListView) findViewById(ResourceHelper.getResourceId(context, "id","chat_listview"));
		mFooterView = findViewById(ResourceHelper.getResourceId(context, "id","chat_footer"));
		mFooterPager = (ViewPager) findViewById(ResourceHelper.getResourceId(context, "id","chat_viewpager"));
		mEditTextContent = (EditText) findViewById(ResourceHelper.getResourceId(context, "id","chat_msg_edit"));
		mToolsView = findViewById(ResourceHelper.getResourceId(context, "id","chat_tools"));
		mPagerIndexPanel = findViewById(ResourceHelper.getResourceId(context, "id","chat_pager_index"));
		mVoiceButton = (Button) findViewById(ResourceHelper.getResourceId(context, "id","chat_btn_voice"));
		// The order here defines the indices used everywhere else, for example index 6 is the left
		// content text and index 14 the right content text used by updateScreenGif.
		ids = new ArrayList();
		ids.add(ResourceHelper.getResourceId(context, "layout","imchatview_item_chatting"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_system"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_system_content"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_left_userhead"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_left_addon"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_left_username"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_left_content"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_left_image_root"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_left_image_progress"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_left_image_mask"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_left_image"));

		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_right_userhead"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_right_addon"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_right_username"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_right_content"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_right_image_root"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_right_image_progress"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_right_image_mask"));
		ids.add(ResourceHelper.getResourceId(context, "id","content_right_image"));

		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_right_progress"));

		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_left"));
		ids.add(ResourceHelper.getResourceId(context, "id","chatting_item_right"));
		// The two zero entries fill indices 22 and 23, so the button ids that follow land at 24
		// through 32, where findViewById below and onClick read them.
		ids.add(0);
		ids.add(0);

		ids.add(ResourceHelper.getResourceId(context, "id","chat_btn_send"));
		ids.add(ResourceHelper.getResourceId(context, "id","title_back_btn"));
		ids.add(ResourceHelper.getResourceId(context, "id","onTypeSelectBtnClick"));
		ids.add(ResourceHelper.getResourceId(context, "id","onEmoBtnClick"));
		ids.add(ResourceHelper.getResourceId(context, "id","onChoicePhotoBtnClick"));
		ids.add(ResourceHelper.getResourceId(context, "id","onTakePhotoBtnClick"));
		ids.add(ResourceHelper.getResourceId(context, "id","onVideoCallClick"));
		ids.add(ResourceHelper.getResourceId(context, "id","onChoiceVideoBtnClick"));
		ids.add(ResourceHelper.getResourceId(context, "id","title_rightClick"));

		// Each button's id is read from its list slot, and every button routes to onClick on this
		// view.
		mSendBtn = (ImageButton) findViewById(ids.get(24));
		mBackBtn = (Button) findViewById(ids.get(25));
		mTypeSelectBtn = (ImageButton) findViewById(ids.get(26));
		mEmoBtn = (ImageButton) findViewById(ids.get(27));
		mChoicePhotoBtn = (ImageButton) findViewById(ids.get(28));
		mTakePhotoBtn = (ImageButton) findViewById(ids.get(29));
		mVideoCallBtn = (ImageButton) findViewById(ids.get(30));
		mChoiceVideoBtn = (ImageButton) findViewById(ids.get(31));
		mTitleRightBtn = (Button) findViewById(ids.get(32));

		mSendBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mTypeSelectBtn.setOnClickListener(this);
		mEmoBtn.setOnClickListener(this);
		mChoicePhotoBtn.setOnClickListener(this);
		mTakePhotoBtn.setOnClickListener(this);
		mVideoCallBtn.setOnClickListener(this);
		mChoiceVideoBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);

		// 从本地获取聊天用户id
		fromCid = IMMyself.getCustomUserID();

		// Calling getHandler() here creates mHandler, which init later uses directly to post
		// MSG_RECORD_READED.
		mEmotionManager = new EmotionPager(context, mFooterPager,
				mPagerIndexPanel, findViewById(ResourceHelper.getResourceId(context, "id","chat_pager_emoji_toolbar")), getHandler());

		mEmojiTextLoader = new EmojiTextLoader(displayMaxGifNumInMessage);

		// The display flags passed here are the values current at this point. Later changes go
		// through the setters, which forward them to the adapter.
		gifAdapter = new ChatMessageAdapter(activity, mEmojiTextLoader,
				mDataArrays, ids, mDatakeys, displayUserName, displayUserHead,
				userHeadCornerRadius, actionEvent);
	}

	private Handler mHandler;

	/**
	 * Replaces View.getHandler with a lazily created Handler on the activity's main looper.
	 * Messages are delivered to processHandlerMessage whether or not the view is attached.
	 * Creation is double-checked under this lock so only one handler is built.
	 */
	@Override
	public Handler getHandler() {
		if (mHandler == null) {
			synchronized (this) {
				if (mHandler == null) {
					mHandler = new Handler(activity.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							processHandlerMessage(msg);
						}
					};
				}
			}
		}
		return mHandler;
	}

	/**
	 * 输入法管理器
	 */
	InputMethodManager mInputMethodManager;

	/**
	 * Reads the IMChatView styleable attributes before initViews, so the loader and adapter are
	 * created with the configured GIF cap, name, head and corner settings.
	 */
	public IMBaseChatView(Context context, Conversation conversation,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!(context instanceof Activity)) {
			throw new RuntimeException(
					"context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		}
		this.activity = (Activity) context;
		TypedArray ta = null;
		try {
			ta = context.obtainStyledAttributes(attrs,
					ResourceHelper.getStyleableIds(activity, "styleable", "IMChatView"));
		
			// Styleable indices are resolved by name at runtime, the same way as the layout ids.
			int index = ResourceHelper.getResourceId(activity, "styleable", "IMChatView_displayMaxGifNumInMessage");
			if (ta.hasValue(index)) {
				displayMaxGifNumInMessage = ta.getInteger(index,
						DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
			} else {
				displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
			}
			// A configured value of 0 or -3 falls back to 9, so EmojiTextLoader never gets a
			// non-positive cap from XML.
			if (displayMaxGifNumInMessage <= 0) {
				displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
			}
			
			index = ResourceHelper.getResourceId(activity, "styleable", "IMChatView_displayUserName");
			if (ta.hasValue(index)) {
				displayUserName = ta.getBoolean(index, false);
			}
		
			index = ResourceHelper.getResourceId(activity, "styleable", "IMChatView_displayUserHead");
			if (ta.hasValue(index)) {
				displayUserHead = ta.getBoolean(index, true);
			}
		
			index = ResourceHelper.getResourceId(activity, "styleable", "IMChatView_displayUserHead_corner_radius");
			if (ta.hasValue(index)) {
				// Converts the dimension to whole pixels. Without the attribute the field keeps
				// its default of 5.
				userHeadCornerRadius = ta.getDimensionPixelSize(index, 5);
			}
			
		} finally {
			// The TypedArray is recycled even if an attribute read throws.
			if (ta != null) {
				ta.recycle();
			}
		}

		initViews(context);
		if (conversation != null) {
			init(conversation);
		}
	}

	/**
	 * Both XML constructors pass a null conversation, so init must be called later to load
	 * history.
	 */
	public IMBaseChatView(Context context, AttributeSet attrs) {
		this(context, null, attrs, 0);
	}

	public IMBaseChatView(Context context, AttributeSet attrs, int defStyle) {
		this(context, null, attrs, defStyle);
	}

	/**
	 * 处理Handler消息
	 * 
	 * @param msg
	 */
	public void processHandlerMessage(Message msg) {
		// Runs on the main looper. msg.what selects one of the MSG_ codes declared below, and
		// unknown codes are ignored.
		switch (msg.what) {
		// The adapter is attached only after history is loaded and the row listeners point back at
		// this view. Selecting count - 1 scrolls to the last row.
		case MSG_RECORD_READED:
			mListView.setAdapter(gifAdapter);
			gifAdapter.setShowNames(displayUserName);
			gifAdapter.setResendClickListener(this);//摁钮点击监听
			gifAdapter.setClickListener(this);
			gifAdapter.setImageClickListener(this);
			gifAdapter.setVideoClickListener(this);
			mListView.setSelection(gifAdapter.getCount() - 1);
			break;
		// After the subclass sends the big emoticon, the footer and emoji pager are closed.
		case MSG_SEND_EMOTION:// 发送大表情(gif)图片
			sendBigEmotion();
			_onTypeSelectBtnClick(false);
			if (mEmotionManager.isShown()) {
				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);
			}
			break;
		// msg.obj must be a String emoticon key or the "[DEL]" marker.
		case MSG_SEND_CLASSICAL_EMOTION:// 插入经典表情
			showNormalMsg((String) msg.obj);
			break;
		// Posted by the voice button 300 ms after a finger lift inside the button.
		case MSG_SEND_AUDIO:
			showAudioMsg();
			break;
		default:
			break;
		}
	}

	/**
	 * Callback given to ChatMessageAdapter so touches inside rows can close the keyboard and
	 * footer panels.
	 */
	public static interface ActionEvent {
		public void updataUI(View view);
	}

	/**
	 * Hides the soft keyboard, then closes the tools footer and emoji pager, but only if the
	 * footer is currently showing.
	 */
	ActionEvent actionEvent = new ActionEvent() {
		@Override
		public void updataUI(View v) {
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (mFooterView.getVisibility() == View.VISIBLE) {
				_onTypeSelectBtnClick(false);
				if (mEmotionManager.isShown()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}
			}
		}
	};

	protected ArrayList<Integer> positions = new ArrayList<Integer>();
	/**
	 * True while the tools footer is open. It lets _onTypeSelectBtnClick(true) toggle the footer.
	 */
	private boolean mTypeShow = false;

	/**
	 * Carries only the id of the chat partner.
	 */
	public static class Conversation {
		public Conversation(String targetId) {
			this.targetId = targetId;
		}

		private String targetId;

		public String getTargetId() {
			return targetId;
		}
	}

	/**
	 * The title is set to the raw target id until setChatRoomTitle replaces it.
	 */
	public void init(Conversation conversation) {
		toCustomUserID = conversation.getTargetId();
		mTitleText.setText(toCustomUserID);
		
		// Walks the stored indices from high to low. With count 3, indices 2, 1 and 0 are
		// appended, so stored index 0 ends at the last list position that MSG_RECORD_READED
		// selects.
		int count = IMMyselfRecentContacts.getChatMessageCount(toCustomUserID);
		IMUserChatMessage iMMessage;
		for (int i = count - 1; i >= 0; i--) {
			// 查找指定用户，指定下标的本地消息记录
			iMMessage = IMMyselfRecentContacts.getUserChatMessage(
					toCustomUserID, i);
			// Missing messages are logged and skipped, so mDataArrays can hold fewer than count
			// entries.
			if (iMMessage == null) {
				ImLog.error("=== 历史消息为空 at IMBaseChatView --- 393行");
				continue;
			}
			mDataArrays.add(iMMessage);
		}
		// The adapter is attached through the handler rather than inline, so the attachment
		// happens on the main looper.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_RECORD_READED));

		// Listeners, including the subclass receive listener, are attached only here, so a view
		// that is never given a conversation gets none of them.
		addListeners();
	}

	/**
	 * Scroll state shared between the list's touch and scroll listeners. It decides when visible
	 * GIFs are re-rendered.
	 */
	boolean hasMoved;
	int mScrollState, mFirstVisibleItem, mLastVisibleItem;

	private void addListeners() {
		mListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch down anywhere on the list closes the keyboard and panels.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					actionEvent.updataUI(v);
					break;
				// After a drag that reached the fling state, lifting the finger while not flinging
				// re-renders GIFs in the last known visible range.
				case MotionEvent.ACTION_UP:
					if (hasMoved && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						updateScreenGif(mFirstVisibleItem, mLastVisibleItem);
						hasMoved = false;
					}
				default:
					break;
				}
				// Returning false lets the ListView still handle scrolling and clicks.
				return false;
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
				// For example, first 10 with 5 visible gives a last visible item of 14.
				mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Reacts only to real state changes, and passes the new state to the loader as its
				// load mode.
				if (mScrollState != scrollState) {
					mScrollState = scrollState;
					mEmojiTextLoader.setLoadMode(mScrollState);
					// When scrolling settles, GIFs in the visible range are re-rendered. A finger
					// drag stops running animations, and a fling only marks hasMoved.
					if (mScrollState == SCROLL_STATE_IDLE) {
						updateScreenGif(mFirstVisibleItem, mLastVisibleItem);
					} else if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
						mEmojiTextLoader.stopAnimationsIfAny();
					} else {
						hasMoved = true;
					}
				}
			}
		});

		// Press-to-talk: down opens the recording dialog, moving outside the button switches it to
		// cancel mode, and up sends only if the last position was inside and the dialog was not
		// cancelled.
		mVoiceButton.setOnTouchListener(new OnTouchListener() {
			private Rect rect;

			private float lastX;

			private float lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// getLocalVisibleRect and event.getX/getY are both in the button's own
					// coordinates, so they can be compared directly.
					rect = new Rect();
					mVoiceButton.getLocalVisibleRect(rect);
					lastX = event.getX();
					lastY = event.getY();
					mVoiceButton
							.setText(activity.getString(ResourceHelper.getResourceId(activity, "string","str_voice_up")));
					mVoiceButton
							.setBackground(getResources().getDrawable(ResourceHelper.getResourceId(activity, "drawable","chatting_send_btn_bg_pressed")));

					// The key is the own id, the peer id and the current message count joined
					// together. For example, ids "a" and "b" with 3 messages give "ab3".
					VoiceRecordDialog.setCurrentKey(fromCid + toCustomUserID
							+ mDataArrays.size());

					// The dialog is built once, on the first press, and reused. It shares the
					// recorder that was probed in initViews.
					if (mVoiceRecordDialog == null) {
						mVoiceRecordDialog = new VoiceRecordDialog(
								activity,
								ResourceHelper.getResourceId(activity, "style","custom_dialog_transparent"),
								mAudioRecorder);
						mVoiceRecordDialog.setVoiceRecordListener(IMBaseChatView.this);
					}
					mVoiceRecordDialog.show();

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mVoiceButton
							.setText(activity.getString(ResourceHelper.getResourceId(activity, "string","str_voice_press")));
					mVoiceButton
							.setBackground(getResources().getDrawable(ResourceHelper.getResourceId(activity, "drawable","chatting_send_btn_bg")));

					if (mVoiceRecordDialog != null
							&& mVoiceRecordDialog.isShowing()) {
						mVoiceRecordDialog.dismissDialog();
					}

					// The check uses the last DOWN or MOVE position, not the coordinates of the UP
					// event itself.
					if (rect != null
							&& rect.contains((int) lastX, (int) lastY)) {
						if (!mVoiceRecordDialog.isCanceled()) {
							getHandler().sendEmptyMessageDelayed(
									IMBaseChatView.MSG_SEND_AUDIO, 300);
						}
					}

					// Clearing the rect makes later MOVE events without a new DOWN skip the inside
					// and outside updates.
					rect = null;

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					lastX = event.getX();
					lastY = event.getY();
					// 划出去半径后，手指抬起不录音了
					if (rect != null) {
						if (rect.contains((int) lastX, (int) lastY)) {
							if (mVoiceRecordDialog != null) {
								mVoiceRecordDialog.setInsideArea();
							}
						} else {
							if (mVoiceRecordDialog != null) {
								mVoiceRecordDialog.setOutsideArea();
							}
						}
					}
				}
				return false;
			}

		});

		// Touching the text box closes the footer and emoji pager. Returning false keeps normal
		// focus and keyboard behaviour.
		mEditTextContent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_onTypeSelectBtnClick(false);
				if (mEmotionManager.isShown()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}
				return false;
			}
		});

		mEditTextContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button doubles as the voice toggle: it shows the send icon when there
				// is text and the voice icon when the box is empty, matching showMessage's choice.
				if (mEditTextContent.getText().length() > 0) {
					mSendBtn.setImageDrawable(getResources().getDrawable(
							ResourceHelper.getResourceId(activity, "drawable","chatting_setmode_send_btn_normal")));
				} else {
					mSendBtn.setImageDrawable(getResources().getDrawable(
							ResourceHelper.getResourceId(activity, "drawable","chatting_setmode_voice_btn_normal")));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Called last, after the list, voice and text listeners are in place.
		setOnReceiveListener();
	}

	/**
	 * Re-renders animated emoji text for list positions first..last. Each mDataArrays entry is
	 * taken at the list position, and its text is written into the left content view (ids index 6)
	 * if it was received, otherwise the right one (index 14). If first is greater than last, the
	 * loop does nothing.
	 */
	final void updateScreenGif(int mFirstVisibleItem, int mLastVisibleItem) {
		IMUserChatMessage message;
		View itemView;
		TextView textView;
		for (int i = mFirstVisibleItem; i <= mLastVisibleItem; i++) {
			itemView = getViewByPosition(i, mListView);
			if (itemView != null) {
				message = (IMUserChatMessage) mDataArrays.get(i);
				textView = (TextView) itemView
						.findViewById(message.isReceivedMessage() ? ids
								.get(6) : ids.get(14));
				mEmojiTextLoader.setAnimatedText(textView, message.getText(),mHandler);
			}
		}
	}

	// 从转换ListView中的View的索引为view的实例
	private View getViewByPosition(int pos, ListView listView) {
		// A visible position maps to a child index: with first 10 and 4 children, position 12
		// gives child 2.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			// Off-screen positions get a fresh adapter view that is not attached to the list, so
			// changes made to it do not appear on screen.
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Handler what codes switched on in processHandlerMessage. The public ones can be posted by
	 * other components through getHandler().
	 */
	private static final int MSG_RECORD_READED = 0x00000003;
	public static final int MSG_SEND_EMOTION = 0x00000004;
	public static final int MSG_SEND_CLASSICAL_EMOTION = 0x00000005;
	public static final int MSG_SEND_AUDIO = 0x00000006;

	/**
	 * Reacts only to the two request codes above, and any exception from showing the photo is
	 * swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CHOICE_PHOTO:
			// A picked photo is shown whenever data is present, without checking resultCode.
			if (null != data) {
				try {
					showPhotoMessage(data.getData());
				} catch (Exception e) {
				}
			}
			break;
		case TAKE_PHOTO:
			// A camera shot uses mImageUri, since the result intent is not read here.
			if (Activity.RESULT_OK == resultCode) {
				try {
					showPhotoMessage(mImageUri);
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Consumes only the first BACK press while the footer is open, closing it. Every other key,
	 * including BACK with no footer open, returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (mFooterView.getVisibility() == View.VISIBLE) {
				_onTypeSelectBtnClick(false);
				if (mEmotionManager.isShown()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Releases the ImageStorage context set in initViews, stops every GIF animation, and closes
	 * any open panel.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ImageStorage.clearContext();
		mEmojiTextLoader.stopAllAnimations();
		if (mFooterView.getVisibility() == View.VISIBLE) {
			_onTypeSelectBtnClick(false);
			if (mEmotionManager.isShown()) {
				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view must be an ImageButton, since it is cast and its icon changes. Hiding the voice
	 * button shows the text box with the voice icon; showing it hides the keyboard and shows the
	 * keyboard icon.
	 */
	public void onVoiceChooseBtnClick(View view) {
		// 语音与键盘切换
		ImageButton imageButton = (ImageButton) view;
		if (mVoiceButton.getVisibility() == View.GONE) {
			mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
					0);
			mEditTextContent.setVisibility(View.GONE);
			mVoiceButton.setVisibility(View.VISIBLE);
			imageButton.setImageDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "drawable","chatting_setmode_keyboard_btn_normal")));
		} else {
			mVoiceButton.setVisibility(View.GONE);
			mEditTextContent.setVisibility(View.VISIBLE);
			imageButton.setImageDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "drawable","chatting_setmode_voice_btn_normal")));
		}
	}

	/**
	 * 点击右上角图标
	 * 
	 * @param view
	 */
	protected abstract void right_TitleBarBtnClick(View view);

	/**
	 * 点击头像
	 * 
	 * @param view
	 */
	protected abstract void onHeadPhotoClick(View view);

	/**
	 * 点击摄像呼叫
	 * 
	 * @param view
	 */
	protected abstract void onVideoCallClick(View view);

	/**
	 * 点击视频通话
	 * 
	 * @param v
	 */
	protected abstract void onChoiceVideoBtnClick(View v);

	/**
	 * Dispatches on the clicked view's id by comparing it with fixed ids slots. The row ids at 3,
	 * 11 and 12 match only views whose clicks are routed here from list rows.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ids.get(24)) {// 发送消息
			showMessage(v);
		} else if (id == ids.get(25)) {// 返回
			left_TitleBarBtnClick(v);
		} else if (id == ids.get(26)) {// 切换底部st或者编辑器（表情+录音发送图片）模式
			onTypeSelectBtnClick(v);
		} else if (id == ids.get(27)) {// 发送表情图标点击
			onEmoBtnClick(v);
		} else if (id == ids.get(28)) {// 选择照片
			onChoicePhotoBtnClick(v);
		} else if (id == ids.get(29)) {// 照相
			onTakePhotoBtnClick(v);
		} else if (id == ids.get(30)) {// 视频呼叫
			onVideoCallClick(v);
		} else if (id == ids.get(31)) {// 视频通话
			onChoiceVideoBtnClick(v);
		} else if (id == ids.get(32)) {// 右上角图标
			right_TitleBarBtnClick(v);
		} else if (
		// 3、 聊天左侧头像
		id == ids.get(3)) {
			onHeadPhotoClick(v);
		} else if (
		// 11、聊天右侧头像
		id == ids.get(11)) {
			onHeadPhotoClick(v);
		} else if (
		// 12、 聊天右侧图标相当于重发按钮
		id == ids.get(12)) {
			resendMessage(v);/* 聊天右侧图标 */
		}
	}

	/**
	 * 点击照相
	 */
	private void onTakePhotoBtnClick(View v) {
	}

	/**
	 * 点击选择照片
	 */
	private void onChoicePhotoBtnClick(View v) {
	}

	/**
	 * Toggles the emoji pager. Opening it hides the tools view, clears mTypeShow and hides the
	 * keyboard.
	 */
	private void onEmoBtnClick(View v) {
		if (mEmotionManager.isShown()) {
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
		} else {
			mToolsView.setVisibility(View.GONE);
			mFooterPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			mEmotionManager.show();
			mTypeShow = false;
			mInputMethodManager.hideSoftInputFromWindow(
					mFooterView.getWindowToken(), 0);

			// Leaves voice mode so the text box is visible for inserted emoticons.
			if (mVoiceButton.getVisibility() == View.VISIBLE) {
				onVoiceChooseBtnClick(mSendBtn);
			}
		}
	}

	/**
	 * Always hides the pager and shows the tools view. The footer opens only when show is true and
	 * it was closed, and any other call closes it. So two calls with true open it and then close
	 * it.
	 */
	final void _onTypeSelectBtnClick(boolean show) {
		mFooterPager.setVisibility(View.GONE);
		mToolsView.setVisibility(View.VISIBLE);
		if (mTypeShow == false && show) {
			if (mEmotionManager.isShown()) {
				mEmotionManager.hide();
			}
			mInputMethodManager.hideSoftInputFromWindow(
					mFooterView.getWindowToken(), 0);
			mFooterView.setVisibility(View.VISIBLE);
			mTypeShow = true;

			if (mVoiceButton.getVisibility() == View.VISIBLE) {
				onVoiceChooseBtnClick(mSendBtn);
			}
		} else {
			mFooterView.setVisibility(View.GONE);
			mTypeShow = false;
		}
	}

	private void onTypeSelectBtnClick(View v) {
		_onTypeSelectBtnClick(true);
	}

	/**
	 * Finishes the hosting activity with the result stored by setResult.
	 */
	private void left_TitleBarBtnClick(View view) {
		activity.setResult(resultCode, data);
		activity.finish();
	}

	/**
	 * With text, the box is cleared before sendMessage gets the content. With an empty box, the
	 * click switches between voice and text and closes any open panel.
	 */
	private void showMessage(View view) {
		String content = mEditTextContent.getText().toString();
		if (content.length() > 0) {
			mEditTextContent.setText("");
			sendMessage(content);
		} else {
			onVoiceChooseBtnClick(view);
			if (mFooterView.getVisibility() == View.VISIBLE) {
				_onTypeSelectBtnClick(false);
				if (mEmotionManager.isShown()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 发送图片
	 * 
	 * @param uri
	 */
	private void showPhotoMessage(Uri uri) {
	}

	// 音频消息
	private void showAudioMsg() {
	}

	/**
	 * Puts an ImageSpan over each emoticon key that has a cached bitmap. Keys without a bitmap
	 * stay plain text. On any exception the text comes back unchanged.
	 */
	private CharSequence replace(CharSequence text) {
		try {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			Pattern pattern = buildPattern();

			Matcher matcher = pattern.matcher(text);
			// 查找字符串中是否有匹配正则表达式的字符/字符串
			while (matcher.find()) {

				String key = matcher.group();
				if (EmoticonLoader.emoticonMap.containsKey(key)) {
					String fileName = (String) EmoticonLoader.emoticonMap.get(matcher
							.group());

					// The map gives the file name for a key, and bitmapCache gives the bitmap for
					// that file name.
					Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(fileName);
					if (bitmap != null) {
						builder.setSpan(new ImageSpan(activity, bitmap), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

			text = builder;
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * Joins every quoted emoticon key into one alternation group. For example, keys "[smile]" and
	 * "[DEL]" give "(\Q[smile]\E)".
	 */
	private Pattern buildPattern() {
		final int size = EmoticonLoader.emoticonMap.size();
		StringBuilder patternString = new StringBuilder(size * 3);
		patternString.append('(');
		for (String emoticonText : (Set<String>) EmoticonLoader.emoticonMap.keySet()) {
			// Delete markers are excluded, so they are never turned into images.
			if (emoticonText.startsWith("[DEL]")) {
				continue;
			}

			// 建立正则表达式 需要转义
			patternString.append(Pattern.quote(emoticonText));
			patternString.append('|');
		}
		// Replaces the trailing '|' with ')'. If no keys were added, the lone '(' becomes ')',
		// which fails to compile, and replace catches that.
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * 在输入框中插入表情或执行删除
	 * 
	 * @param text
	 */
	private void showNormalMsg(String text) {
		// The cursor is read before focus is requested, so insertion happens where the cursor was.
		int selection = mEditTextContent.getSelectionStart();
		if (!mEditTextContent.isFocused()) {
			mEditTextContent.requestFocus();
		}
		mEditTextContent.setCursorVisible(true);
		// A delete marker sends a DEL key press and release to the box, removing one character or
		// span before the cursor.
		if (text.startsWith("[DEL]")) {
			int keyCode = KeyEvent.KEYCODE_DEL;
			KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
			mEditTextContent.onKeyDown(keyCode, keyEventDown);
			mEditTextContent.onKeyUp(keyCode, keyEventUp);
		} else {
			Editable edit = mEditTextContent.getEditableText();// 获取EditText的文字
			// A cursor at or past the end appends, which places the text in the same spot.
			if (selection >= 0 && selection < edit.length()) {
				edit.insert(selection, text);
			} else {
				edit.append(text);
			}

			// The whole text is re-spanned after each insert. The cursor then moves past the
			// insert: cursor 4 plus "[smile]" (7 characters) gives 11.
			mEditTextContent.setText(replace(mEditTextContent.getText()));
			mEditTextContent.setSelection(selection + text.length());
		}
	}

	/**
	 * 发送文本消息
	 */
	protected abstract void sendMessage(final String messagetext);

	/**
	 * 发送大表情(gif)图片
	 */
	protected abstract void sendBigEmotion();

	/**
	 * 发送图片
	 */
	protected abstract void sendPhotoMessage();

	/**
	 * 重新发送消息
	 */
	protected abstract void resendMessage(View view);

	/**
	 * 发送音频信息
	 */
	protected abstract void sendAudioMessage();

	/**
	 * 注册消息接收监听器
	 */
	protected abstract void setOnReceiveListener();

	protected Activity getActivity() {
		
		return activity;
	}

	protected String getChatRoomTitle() {
		return mTitleText.getText().toString();
	}

	public void setChatRoomTitle(String chatRoomTitle) {
		this.mTitleText.setText(chatRoomTitle);
	}

	/**
	 * 开关头像显示，默认显示
	 * 
	 * @param displayUserHead
	 */
	public void setDisplayUserHead(boolean displayUserHead) {
		// Stores the flag and forwards it to the adapter.
		this.displayUserHead = displayUserHead;
		this.gifAdapter.setShowAvatar(displayUserHead);
	}

	/**
	 * 设置聊天单人或群聊头像的圆角度
	 * 
	 * @param cornerRadius
	 *            为角的像素值
	 */
	public void setDisplayUserHeadRoundCorner(int cornerRadius) {
		// Forwards only to the adapter and leaves userHeadCornerRadius unchanged.
		this.gifAdapter.setCornerRadius(cornerRadius);
	}

	/**
	 * 显示或者隐藏消息上方的昵称，参数为true显示，参数为false隐藏
	 * 
	 * @param displayUserName
	 */
	public void setDisplayUserName(boolean displayUserName) {
		this.displayUserName = displayUserName;
		this.gifAdapter.setShowNames(displayUserName);
	}

	/**
	 * 限制每条消息中最多显示的gif动态表情数量
	 * 
	 * @param displayMaxGifNumInMessage
	 *            大于 0 的整数
	 */
	public void setDisplayMaxGifNumPerMessage(int displayMaxGifNumInMessage) {
		// Unlike the XML path, which falls back to 9, this setter throws on zero or a negative
		// value.
		if (displayMaxGifNumInMessage <= 0) {
			throw new RuntimeException(
					"setMaxGifNumInMessage（）方法，参数必须大于 0 !");
		}

		this.displayMaxGifNumInMessage = displayMaxGifNumInMessage;
		this.mEmojiTextLoader.setThreshold(displayMaxGifNumInMessage);
	}

	/**
	 * Stored here and used only when the back button finishes the activity.
	 */
	public void setResult(int resultCode, Intent data) {
		this.resultCode = resultCode;
		this.data = data;
	}

	/**
	 * Updates the send-status widgets of the row at position; rows outside the screen get a
	 * detached view, as in getViewByPosition.
	 */
	protected void updateConversation(int position, IMUserChatMessage message) {
		View view = getViewByPosition(position, mListView);
		if (view != null) {
			View progressView = view
					.findViewById(ResourceHelper.getResourceId(activity, "id","chatting_item_right_progress"));
			ImageView iv = (ImageView) view
					.findViewById(ResourceHelper.getResourceId(activity, "id","chatting_item_right_addon"));
			// State -1 shows the resend icon (ids index 12), 1 shows the progress view, and 0
			// hides both. Any other state leaves the row unchanged.
			switch (message.getState()) {
			case -1:// 发送失败，显示重发图标
				progressView.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
				break;
			case 1:// 发送中
				progressView.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
				break;
			// INVISIBLE, unlike GONE, keeps the progress view's space in the row layout.
			case 0:
				progressView.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Closes the recording dialog on a recorder error. The dialog exists once the voice button has
	 * been pressed.
	 */
	@Override
	public void onError(String errorMsg) {
		mVoiceRecordDialog.dismissDialog();
	}

	/**
	 * Created and probed in initViews, then shared with the recording dialog.
	 */
	VoiceRecorder mAudioRecorder;

	/**
	 * Created on the first voice-button press and reused afterwards.
	 */
	VoiceRecordDialog mVoiceRecordDialog;

}
