/*
 * Shows a GuideView and, on creation, has AppConfig clear its APK file; onDestroy releases the
 * view with myGc, drops it and requests garbage collection.
 */
package com.torvivex.client.activity700;

import android.os.Bundle;

import com.torvivex.client.config.AppConfig;
import com.torvivex.client.view.GuideView;

public class GuideActivity extends BaseTagActivity {
	GuideView guideView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		guideView = new GuideView(this);
		guideView.setView();
		AppConfig.getInstance().clearAPKFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		guideView.myGc();
		guideView = null;
		System.gc();
	}
}
