package com.torvivex.client.activity700;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Slides left and right through pagerSize positions with three recycled pages: position p shows
 * page p % 3. The two most recently shown pages are cached; a page pushed out of the cache is handed
 * to clearHistory.
 */
public abstract class LRSlidingActivity extends BaseActivity {
	private static final int CACHE_SIZE = 2;
	protected List<Object> mBaseViewList = new ArrayList<Object>();
	/**
	 * Most recent page last, at most CACHE_SIZE entries.
	 */
	protected LinkedList<Object> cacheList = new LinkedList<Object>();
	private FrameLayout mPages = null;
	private int mPagerSize = 0;
	private int mCurrent = 0;
	private float mDownX = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lr_sliding);
		mPages = (FrameLayout) findViewById(R.id.sliding_pages);
	}

	protected void setPagerSize(int count) {
		mPagerSize = count;
	}

	/**
	 * The add order fixes the child index. Position p shows child p % 3, so left is child 0.
	 */
	protected void addChildPager(View left, View center, View right) {
		mPages.addView(left);
		mPages.addView(center);
		mPages.addView(right);
	}

	protected void setCurrentPager(int current) {
		mCurrent = current;
		for (int i = 0; i < mPages.getChildCount(); i++) {
			// Position 4 shows child 1 and hides children 0 and 2.
			mPages.getChildAt(i).setVisibility(i == current % 3 ? View.VISIBLE : View.GONE);
		}
	}

	protected void insertCache(Object view) {
		// Removing first turns a repeated insert into a move to the end, so there are no
		// duplicates.
		cacheList.remove(view);
		cacheList.addLast(view);
		if (cacheList.size() > CACHE_SIZE) {
			clearHistory(cacheList.removeFirst());
		}
	}

	protected abstract void clearHistory(Object cache);

	/** A horizontal swipe of a quarter of the width moves one position, within 0..size-1. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			int next = mCurrent + (dx < 0 ? 1 : -1);
			// The swipe must be longer than both a quarter of the width and 40 px. At a width of
			// 1080 that means more than 270 px.
			if (Math.abs(dx) > mPages.getWidth() / 4 && Math.abs(dx) > 40) {
				if (next >= 0 && next < mPagerSize) {
					setCurrentPager(next);
				}
				// The swipe is cancelled for the children even at the first or last position, so
				// it never also acts as a tap.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
