/*
 * Pages through deals with three reusable DealsContentView pages, taking the id list, title list
 * and start position from the intent. The pager size is the id count. Position current is drawn by
 * the page at index current % 3, so each page is reused for every third deal. clearHistory
 * receives a page object from the base class and wipes that page.
 */
package com.torvivex.client.activity700;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.torvivex.client.view.DealsContentView;

import java.util.ArrayList;

public class DealsContentActivity extends LRSlidingActivity {
	DealsContentView mView = null;
	int mCurrentPosition = 0;
	ArrayList<String> mIdsList = new ArrayList<String>();
	ArrayList<String> mTitlesList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIdsList = getIntent().getStringArrayListExtra("ids");
		mTitlesList = getIntent().getStringArrayListExtra("titles");
		mCurrentPosition = getIntent().getIntExtra("position", 0);
		// Without an id list the pager has zero pages.
		setPagerSize(mIdsList != null ? mIdsList.size() : 0);
		
		LayoutInflater mInflater = LayoutInflater.from(this);
		View leftView = mInflater.inflate(R.layout.deals_content_view, null);
		DealsContentView leftPage = new DealsContentView(this,leftView);
		
		View centerView = mInflater.inflate(R.layout.deals_content_view, null);
		DealsContentView centerPage = new DealsContentView(this,centerView);
		
		View rightView = mInflater.inflate(R.layout.deals_content_view, null);
		DealsContentView rightPage = new DealsContentView(this,rightView);
		
		// Pages go in as left, center, right so that index current % 3 picks them; for example,
		// position 4 uses the center page.
		mBaseViewList.add(leftPage);
		mBaseViewList.add(centerPage);
		mBaseViewList.add(rightPage);
		addChildPager(leftView, centerView, rightView);
		setCurrentPager(mCurrentPosition);
	}

	@Override
	protected void setCurrentPager(int current){
		DealsContentView mView = (DealsContentView)mBaseViewList.get(current%3);
		// A cached view keeps its loaded content. Otherwise the old content is cleared and the
		// deal at current is fetched, so current must be below mIdsList.size(); without an id
		// list the page stays empty.
		if(!cacheList.contains(mView) && mIdsList != null){
			mView.clearHistory();
			mView.requestData(mIdsList.get(current));
		}
		 
		mView.setViewClickListener(mView);
		// Marked cached after loading, so the next visit that finds this page still cached keeps
		// its content instead of reloading.
		insertCache(mView);
		super.setCurrentPager(current);
	}
	@Override
	protected void clearHistory(Object cache) {
		DealsContentView mView = (DealsContentView)cache;
		mView.clearHistory();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
