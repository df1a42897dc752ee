/*
 * Shows one deal. requestData fetches the deal's JSON off the main thread; on arrival, show
 * appends a TextView or an ImageView per item under the title and records image URLs in mImages.
 * clearHistory resets the page between deals, cancelling a pending fetch and removing the body's
 * children after the first. Image taps go to the listener from setViewClickListener, which must be
 * set before the data arrives; onClick here opens the image browser.
 */
package com.torvivex.client.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvivex.client.activity700.ImageBrowseActivity;
import com.torvivex.client.activity700.R;
import com.torvivex.client.bean.ImgListBean;
import com.torvivex.client.bean.PostDetailTypeBean;
import com.torvivex.client.image.loader.BasicAsyncImgLoader;
import com.torvivex.client.task.UserTask;
import com.torvivex.client.util.LogUtil;
import com.torvivex.client.util.NetHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * One deal page: its title, texts and images, loaded from the server. A tap on an image opens the
 * image browser on the deal's images.
 */
public class DealsContentView implements View.OnClickListener {
	private final Activity mActivity;
	private final LinearLayout mBody;
	private final TextView mTitle;
	/**
	 * Holds the URLs of this deal's images in page order; they go to the image browser and
	 * clearHistory empties them.
	 */
	private final ArrayList<PostDetailTypeBean> mImages = new ArrayList<PostDetailTypeBean>();
	private View.OnClickListener mListener = null;
	/**
	 * Holds the fetch in flight, kept only so clearHistory can cancel it.
	 */
	private UserTask<Void, Void, JSONObject> mTask = null;

	public DealsContentView(Activity activity, View root) {
		mActivity = activity;
		mBody = (LinearLayout) root.findViewById(R.id.deal_body);
		mTitle = (TextView) root.findViewById(R.id.deal_title);
	}

	/** Wipes the shown deal and cancels its pending load. */
	public void clearHistory() {
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		mTitle.setText("");
		// Keeps the first child and removes every later one; show always appends, so its items all
		// come after that child.
		mBody.removeViews(1, mBody.getChildCount() - 1);
		mImages.clear();
	}

	public void requestData(String dealId) {
		// No separator is added: id 42 gives the server base followed directly by deals/42.json,
		// so the base must end with a slash.
		final String url = mActivity.getString(R.string.web_server) + "deals/" + dealId + ".json";
		// Call clearHistory first: this replaces mTask without cancelling the task before it.
		mTask = new UserTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return NetHelper.getJson(url);
			}

			@Override
			protected void onPostExecute(JSONObject deal) {
				// getJson returns null on any failure, already logged, so a failed load leaves the
				// page unchanged.
				if (deal != null) {
					show(deal, url);
				}
			}
		}.execute();
	}

	private void show(JSONObject deal, String dealUrl) {
		mTitle.setText(deal.optString("title"));
		JSONArray items = deal.optJSONArray("items");
		// A missing items array shows only the title.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			String msg = item.optString("msg");
			if (PostDetailTypeBean.TYPE_IMAGE.equals(item.optString("type"))) {
				// With deal URL base/deals/42.json, img/a.jpg resolves to base/deals/img/a.jpg and
				// /a.jpg resolves to the host root.
				try {
					// Image addresses in a deal are relative to the deal's own address.
					msg = new URL(new URL(dealUrl), msg).toString();
				} catch (Exception e) {
					// On a malformed address the unresolved msg is logged and still used below.
					LogUtil.e("DealsContentView", msg + ": " + e);
				}
				mImages.add(new PostDetailTypeBean(msg));
				ImageView image = new ImageView(mActivity);
				image.setAdjustViewBounds(true);
				// Each image takes the listener set at this moment; a later setViewClickListener
				// doesn't reach images already shown.
				image.setOnClickListener(mListener);
				// load sets the view's tag to msg, which onClick reads back as the tapped URL.
				BasicAsyncImgLoader.load(image, msg);
				mBody.addView(image);
			} else {
				TextView text = new TextView(mActivity);
				text.setText(msg);
				mBody.addView(text);
			}
		}
	}

	public void setViewClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	/** An image tap: the image's tag is its URL (BasicAsyncImgLoader.load sets it). */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mActivity, ImageBrowseActivity.class);
		intent.putExtra("imgUrl", (String) v.getTag());
		// Sends the tapped URL together with every image of the current deal.
		intent.putExtra("imgList", new ImgListBean(mImages));
		mActivity.startActivity(intent);
	}
}
