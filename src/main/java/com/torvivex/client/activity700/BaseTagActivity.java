package com.torvivex.client.activity700;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the full-screen screens without a title bar (cover, guide).
 */
public class BaseTagActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before any content view is set, so subclasses must set content
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
