/*
 * Feedback screen whose whole setup is delegated to a FeedBackView, built with this activity and
 * then initialized.
 */
package com.torvivex.client.activity700;

import android.os.Bundle;

import com.torvivex.client.view.FeedBackView;

public class FeedBackActivity extends BaseActivity {
	private FeedBackView fbView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fbView = new FeedBackView(this);
		fbView.initView();
	}
	
}
