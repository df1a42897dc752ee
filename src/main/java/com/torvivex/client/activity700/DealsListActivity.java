/*
 * Shows a deals list for the id and title passed in the intent. onCreate saves an empty referer,
 * inflates deals_list_view, sets it as content and hands it to a new DealsListView. onResume
 * refreshes the list each time the screen comes back, and onDestroy tears the view down, releases
 * it and drops the reference.
 */
package com.torvivex.client.activity700;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.torvivex.client.util.SharedPreUtil;
import com.torvivex.client.view.DealsListView;

public class DealsListActivity extends BaseActivity {

	DealsListView mDealsListView = null;
	String mTitleStr = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleStr = getIntent().getStringExtra("title");
		String id = getIntent().getStringExtra("id");
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		View view = mInflater.inflate(R.layout.deals_list_view, null);
		SharedPreUtil.saveReferer(this,"");
		setContentView(view);
		mDealsListView = new DealsListView(this);
		mDealsListView.initView(view,mTitleStr,id);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDealsListView.notifyList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDealsListView.destroyView();
		mDealsListView.myGc();
		mDealsListView = null;
	}
	
}
