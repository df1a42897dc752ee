package com.torvivex.client.activity700;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Base of the screens with a title bar: the back button {@code leftBtn} closes the screen.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	protected ImageView leftBtn = null;

	@Override
	public void onClick(View v) {
		// A view with the id btn_left closes the screen even when leftBtn was never set.
		// Subclasses that override this keep back handling only by calling super.
		if (v == leftBtn || v.getId() == R.id.btn_left) {
			finish();
		}
	}

	public void showToastShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
