/*
 * Shows emoticons as a paged grid: each ViewPager page inflates 21 buttons, each tagged with its
 * global emoticon index, and a click posts that index's key to the supplied Handler. The
 * constructor fills the static index and file-name maps, builds one dot per page, and starts a
 * thread that decodes bitmaps into the shared EmoticonLoader cache. Pages instantiated later read
 * from that cache once it holds 61 entries, or decode their own range otherwise. show() attaches
 * the adapter, dots and page listener, and hide() detaches them. The constructor sets mode to
 * MODE_GIF and no shown code changes it.
 */
package am.open.chat.emotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import am.open.chat.util.EmoticonLoader;
import am.open.chat.util.ImageStorage;
import am.open.chat.util.ResourceHelper;
import am.open.views.IMBaseChatView;

public final class EmotionPager implements View.OnClickListener {
    private static final int MODE_SINGLE_GIF = 1;
    private static final int MODE_GIF = 2;
    /**
     * Static and shared by every instance: fileNames maps an emoticon key to its file name, and
     * indexToKey maps a global Integer index to that key. loadFaceData may reuse them from an
     * earlier instance.
     */
    private static LinkedHashMap fileNames;
    private static LinkedHashMap indexToKey;
    private int mode;
    private Context context;
    private LinearLayout panel;
    private boolean shown;
    private Handler eventHandler;
    private ViewPager pager;
    private LinearLayout dotsContainer;
    private ArrayList pagedDots;
    private ArrayList singleDots;
    private EmotionPagerAdapter adapter;
    private PageChangeListener pageListener;
    private Map singleHolders;
    private Map pagedHolders;
    private int singleIndex;
    private int pagedIndex;

    public EmotionPager(Context context, ViewPager emotionPager, View dots, View emotionPanel, Handler handler) {
	this.mode = MODE_GIF;
	this.singleIndex = 0;
	this.pagedIndex = 0;
	this.context = context;
	this.pager = emotionPager;
	this.dotsContainer = (LinearLayout) dots;
	this.panel = (LinearLayout) emotionPanel;
	this.singleHolders = new HashMap();
	this.pagedHolders = new HashMap();
	// Keeps two pages on each side of the current one alive, so they are instantiated before they
	// are reached.
	this.pager.setOffscreenPageLimit(2);
	this.adapter = new EmotionPagerAdapter();
	this.pageListener = new PageChangeListener();
	this.eventHandler = handler;
	// If the face data cannot be loaded, the host is finished and neither dots nor the preload are
	// set up; the context must therefore be an Activity.
	boolean result = this.loadFaceData();
	if (!result) {
	    ((Activity) this.context).finish();
	}
	else {
	    this.createDots();
	    // The preload passes a null holder, so it only fills the cache; loadBitmaps is
	    // synchronized, so pages instantiated meanwhile wait for it.
	    Thread loadThread = new Thread(new PageLoadTask(this));
	    loadThread.setPriority(Thread.MAX_PRIORITY);
	    loadThread.start();
	}
    }

    private PageHolder createPage(int index) {
	PageHolder holder = new PageHolder();
	// Global index of the page's first button, e.g. page 2 starts at index 42.
	int globalOffset = index * 21;

	View pageView = LayoutInflater.from(this.context).inflate(ResourceHelper.getResourceId(this.context, "layout", "emotion_pager_classical_item"), null);
	holder.buttons = new ArrayList();

	for (int i = 0; i < 21; ++i) {
	    // The layout must define ids emo_1 through emo_21, because each lookup result is
	    // dereferenced directly.
	    ImageButton button = (ImageButton) pageView.findViewById(this.context.getResources().getIdentifier("emo_" + (i + 1), "id", this.context.getPackageName()));
	    button.setOnClickListener(this);
	    // onClick parses this string back into the index used to look up the key.
	    button.setTag(String.valueOf(globalOffset + i));
	    holder.buttons.add(button);
	}

	holder.view = pageView;
	return holder;
    }

    /**
     * Synchronized so the background preload and page instantiation never decode the same range at
     * once. The range is half-open, from codeIndex up to endIndex, and stops at the last code.
     */
    final synchronized void loadBitmaps(int codeIndex, int endIndex, PageHolder pageHolder) {
	Bitmap bitmap;
	// Once 61 or more bitmaps are cached, a page's buttons are filled only from the cache; the
	// preload (null holder) goes through the loop below, which skips cached entries.
	if (pageHolder != null && EmoticonLoader.bitmapCache.size() >= 61) {
		for (int i = codeIndex; i < endIndex && i < fileNames.size(); ++i) {
			ImageButton button = (ImageButton) pageHolder.buttons.get(i - codeIndex);
			String emotionCode = (String) fileNames.get(indexToKey.get(i));
			bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(emotionCode);
			button.setImageBitmap(bitmap);
		}
		return;
	}

	FileInputStream inputStream;
	// Stops at the last code, so a partial last page decodes only as many codes as exist.
	for (int i = codeIndex; i < endIndex && i < fileNames.size(); ++i) {
		String emotionCode = (String) fileNames.get(indexToKey.get(i));
		// Already-cached codes are skipped without updating any button.
		if (EmoticonLoader.bitmapCache.get(emotionCode) != null) {
		    continue;
		}
		else  {
		    inputStream = null;

		    try {
			inputStream = new FileInputStream(new File(ImageStorage.getGifDir(), emotionCode));
		    } catch (FileNotFoundException e) {
			e.printStackTrace();
		    }

		    GifDecoder gifDecoder = new GifDecoder();
		    int result = gifDecoder.read(inputStream);
		    // On a successful GIF decode, only frame 0 is used as the button image.
		    if (result == com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK ) {
			    bitmap = gifDecoder.getFrame(0);
                            if (pageHolder != null) {
			        ((ImageButton) pageHolder.buttons.get(i - codeIndex)).setImageBitmap(bitmap);
                            }

			    // The first decoded frame's height and width are recorded once, while faceHeight is
			    // still 0.
			    if (EmoticonLoader.faceHeight == 0) {
				EmoticonLoader.faceHeight = bitmap.getHeight();
				EmoticonLoader.faceWidth = bitmap.getWidth();
			    }

			    // Stored under the file name, the same key the cache-only path reads.
			    EmoticonLoader.bitmapCache.put(emotionCode, bitmap);
		    }
		    else {
			    try {
				// Fallback when the GIF decode fails; if this throws, the code stays uncached and
				// a later call tries it again.
				bitmap = EmoticonLoader.loadBitmap(emotionCode);
                                if (pageHolder != null) {
				    ((ImageButton) pageHolder.buttons.get(i - codeIndex)).setImageBitmap(bitmap);
                                }
				EmoticonLoader.bitmapCache.put(emotionCode, bitmap);
			    } catch (Exception e) {
				e.printStackTrace();
			    }
		    }
		}
	}
    }

    private boolean loadFaceData() {
		// Three sources are tried in order: the loader's ready maps, the static maps left by an
		// earlier instance, then face.xml in the GIF directory.
		if (EmoticonLoader.isFaceDataReady()) {
	    fileNames = EmoticonLoader.getEmoticonMap();
	    indexToKey = EmoticonLoader.getFaceIndexMap();
		} else {
	    if (fileNames != null && fileNames.size() > 0) {
		return true; // face data was constructed before, do nothing.
	    }

	    File faceDataFile = new File(ImageStorage.getGifDir(), "face.xml");
	    if (faceDataFile.exists()) {
		FileInputStream fileInput = null;
		try {
		    fileInput = new FileInputStream(faceDataFile);
		} catch(FileNotFoundException e1) {
		    e1.printStackTrace();
		    return false;
		}

		boolean loaded;
		try {
		    loaded = EmoticonLoader.parseFaceXml(new FileInputStream(faceDataFile));
		    if (loaded) {
			fileNames = EmoticonLoader.getEmoticonMap();
			indexToKey = EmoticonLoader.getFaceIndexMap();
		    }
		} catch(FileNotFoundException e1) {
		    loaded = false;
		    e1.printStackTrace();
		} finally {
		    if (fileInput != null) {
			try {
			    fileInput.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		}

		// False when parsing fails, which makes the constructor finish the activity.
		return loaded;
 	    } else {
                // reset the loaded flag before fetching the gifs again
                SharedPreferences preferences = this.context.getSharedPreferences("gifLoaded", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // commit() writes synchronously, so the flag is cleared before the download is
                // started.
                editor.putBoolean("gifLoaded", false).commit();
		// Starts fetching the GIFs and reports failure, so this screen closes instead of showing
		// an empty panel.
		EmoticonLoader.ensureGifsDownloaded(context);
		return false;
 	    }
	}
        return true;
    }

    private void createDots() {
	this.pagedDots = new ArrayList();

	// Same count as getCount, e.g. 43 codes give ceil(2.05) = 3 dots.
	int pageCount = (int) Math.ceil(fileNames.size() / 21.0F);
	for (int i = 0; i < pageCount; ++i) {
	    ImageView dot = new ImageView(this.context);
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Margin is in pixels, not dp.
	    lp.leftMargin = 5;
	    dot.setLayoutParams(lp);
	    this.pagedDots.add(dot);
	}
    }

    public final boolean isShown() {
	return this.shown;
    }

    public final void show() {
	this.shown = true;
	this.panel.setVisibility(View.VISIBLE);
	// The adapter is re-attached on every show because hide() clears it.
	this.pager.setAdapter(this.adapter);
	ArrayList dots = this.mode == MODE_SINGLE_GIF ? this.singleDots : this.pagedDots;
	Iterator it = dots.iterator();

	while (it.hasNext()) {
	    ImageView imageView = (ImageView) it.next();
	    imageView.setImageResource(ResourceHelper.getResourceId(this.context, "drawable", "dot_unselect"));
	    // Dots are re-added on every show and removed by hide(); show must therefore follow
	    // construction or hide(), because adding a view that already has a parent throws.
	    this.dotsContainer.addView(imageView);
	}

	this.pager.setOnPageChangeListener(this.pageListener);
	int index = this.mode == MODE_SINGLE_GIF ? this.singleIndex : this.pagedIndex;
	((ImageView) dots.get(index)).setImageResource(ResourceHelper.getResourceId(this.context, "drawable", "dot_select"));
	// Returns to the page recorded by the listener before the last hide.
	this.pager.setCurrentItem(index);
    }

    public final void hide() {
	this.shown = false;
	this.panel.setVisibility(View.GONE);
	this.pager.setAdapter(null);
	// The views leave the pager, but pagedHolders keeps the pages, so the next show reuses them
	// instead of inflating again.
	this.pager.removeAllViews();
	this.dotsContainer.removeAllViews();
	this.pager.setOnPageChangeListener(null);
    }

    @Override
    public final void onClick(View v) {
	// A view with no tag is ignored, and parse or send failures are swallowed without notice.
	String embededIndex = (String) v.getTag();
	if (embededIndex != null) {
	    int index;
	    try {
		index = Integer.parseInt(embededIndex);
		// The message object is the emoticon key, not the numeric index.
		Message msg = this.eventHandler.obtainMessage(IMBaseChatView.MSG_SEND_CLASSICAL_EMOTION, indexToKey.get(Integer.valueOf(index)));
		msg.sendToTarget();
	    } catch (Exception e) {
	    }
	}

    }

    /**
     * Moves the selected dot with the page and records the page index so show() can restore it.
     */
    public final class PageChangeListener implements ViewPager.OnPageChangeListener {
	private EmotionPager owner;

	public PageChangeListener() {
	    owner = EmotionPager.this;
	}

	@Override
	public final void onPageSelected(int index) {
		ImageView current;
		ImageView previous;
		ImageView next;

	    if (owner.mode == MODE_SINGLE_GIF) {
		if (index >= 0 && index <= ((ArrayList<ImageView>) null).size() - 1) {
		    owner.singleIndex = index;
		    current = (ImageView) ((ArrayList<ImageView>) null).get(index);
		    if (index > 0) {
			previous = (ImageView) ((ArrayList<ImageView>) null).get(index - 1);
		    } else {
			previous = null;
		    }

		    if (index < ((ArrayList<ImageView>) null).size() - 1) {
			next = (ImageView) ((ArrayList<ImageView>) null).get(index + 1);
		    } else {
			next = null;
		    }
		} else {
                    return;
                }
	    } else {
		// Out-of-range indexes leave the dots and the saved index unchanged.
		if (index < 0 || index > owner.pagedDots.size() - 1) {
		    return;
                }

                owner.pagedIndex = index;
                current = (ImageView)owner.pagedDots.get(index);
                // Only neighbouring dots are reset, e.g. selecting page 2 of 4 selects dot 2 and
                // clears dots 1 and 3.
                if (index > 0) {
		    previous = (ImageView)owner.pagedDots.get(index - 1);
		} else {
		    previous = null;
		}

                if (index < owner.pagedDots.size() - 1) {
		    next = (ImageView)owner.pagedDots.get(index + 1);
		} else {
		    next = null;
		}
	    }

	    current.setImageResource(ResourceHelper.getResourceId(owner.context, "drawable", "dot_select"));
	    if (previous != null) {
		previous.setImageResource(ResourceHelper.getResourceId(owner.context, "drawable", "dot_unselect"));
	    }

	    if (next != null) {
		next.setImageResource(ResourceHelper.getResourceId(owner.context, "drawable", "dot_unselect"));
	    }

	}

    @Override
    public final void onPageScrollStateChanged(int arg0) {
    }
    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    }

    /**
     * Pages are cached in pagedHolders by position and never rebuilt once created.
     */
    final class EmotionPagerAdapter extends PagerAdapter {
	private EmotionPager owner;

	private EmotionPagerAdapter() {
	    this.owner = EmotionPager.this;
	}

	@Override
	public final void destroyItem(View container, int position, Object object) {
	    int key = position;
	    // Removes the view only; the holder stays mapped so instantiateItem can reuse it.
	    Map holders = owner.mode == MODE_SINGLE_GIF ? owner.singleHolders : owner.pagedHolders;

	    PageHolder holder = (PageHolder) holders.get(key);
	    if (holder != null) {
		((ViewPager) container).removeView(holder.view);
	    }

	}

	@Override
	public final int getCount() {
	    // Ceiling of codes per 21, e.g. 42 codes give 2 pages and 43 give 3.
	    return owner.mode == MODE_SINGLE_GIF ? 0 : (fileNames.size() % 21 > 0 ? fileNames.size() / 21 + 1 : fileNames.size() / 21);
	}

	@Override
	public final Object instantiateItem(View container, int position) {
	    int key = position;
	    // Reuses the holder created for this position earlier, including before a hide and show.
	    PageHolder holder = (PageHolder) owner.pagedHolders.get(key);
	    if (holder == null) {
	        holder = owner.createPage(position);
		owner.pagedHolders.put(key, holder);
	    }

	    int codeIndex = position * 21;
	    // Below 61 cached bitmaps, the page decodes its own range, e.g. position 1 covers 21 to
	    // 41. At 61 or more, buttons are filled straight from the cache.
	    if (EmoticonLoader.bitmapCache.size() < 61) {
	        owner.loadBitmaps(codeIndex, (position + 1) * 21, holder);
            } else {
	        for (int i = codeIndex; i < fileNames.size() && i < (position + 1) * 21; i++) {
		    ImageButton button = (ImageButton) holder.buttons.get(i - codeIndex);
		    String emotionCode = (String) fileNames.get(indexToKey.get(i));
		    Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(emotionCode);
		    button.setImageBitmap(bitmap);
	    	}
	    }

	    ((ViewPager) container).addView(holder.view);
	    // The page view itself serves as the key object, matched by identity in isViewFromObject.
	    return holder.view;
	}

	@Override
	public final boolean isViewFromObject(View arg0, Object arg1) {
	    return arg0 == arg1;
	}
    }

    /**
     * Pairs an inflated page view with its 21 buttons in slot order, slot i holding global index
     * page * 21 + i.
     */
    final class PageHolder {
	private EmotionPager owner;
	View view;
	ArrayList buttons;

	private PageHolder() {
	}
    }
}
