/*
 * Hosts a CoverView built in onCreate (initView, then setView); onDestroy releases it with myGc,
 * drops the reference and requests garbage collection.
 */
package com.torvivex.client.activity700;

import android.os.Bundle;

import com.torvivex.client.view.CoverView;

public class CoverActivity extends BaseTagActivity {
	private CoverView coverView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		coverView = new CoverView();
		coverView.initView(this);
		coverView.setView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		coverView.myGc();
		coverView = null;
		System.gc();
	}
}
