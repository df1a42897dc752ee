/*
 * Builds a deals-list screen in initView. It wires the back, about and feedback buttons, binds a
 * ListView to mTitles through an ArrayAdapter, and fetches the list JSON off the main thread. Each
 * deal fills mIds and mTitles at the same index, so a tap passes both lists plus the position to
 * the deal screen. destroyView needs initView to have run, since it cancels the task initView
 * started.
 */
package com.torvivex.client.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvivex.client.activity700.AboutActivity;
import com.torvivex.client.activity700.DealsContentActivity;
import com.torvivex.client.activity700.FeedBackActivity;
import com.torvivex.client.activity700.R;
import com.torvivex.client.task.UserTask;
import com.torvivex.client.util.NetHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The deals of one list, loaded from the server; a tap opens the deal.
 */
public class DealsListView {
	private Activity mActivity = null;
	/**
	 * Parallel to mTitles: index i of both lists describes the same deal.
	 */
	private final ArrayList<String> mIds = new ArrayList<String>();
	private final ArrayList<String> mTitles = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;
	private UserTask<Void, Void, JSONObject> mTask = null;

	public DealsListView(Activity activity) {
		mActivity = activity;
	}

	public void initView(View root, String title, String id) {
		((TextView) root.findViewById(R.id.title_text)).setText(title);
		View back = root.findViewById(R.id.btn_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons: the about id opens AboutActivity, and any
				// other id opens FeedBackActivity.
				mActivity.startActivity(new Intent(mActivity, v.getId() == R.id.deals_about ? AboutActivity.class : FeedBackActivity.class));
			}
		};
		root.findViewById(R.id.deals_about).setOnClickListener(open);
		root.findViewById(R.id.deals_feedback).setOnClickListener(open);
		ListView list = (ListView) root.findViewById(R.id.deals_list);
		// The adapter wraps mTitles itself, so appending titles and then calling notifyList
		// refreshes the rows without a new adapter.
		mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, mTitles);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Intent intent = new Intent(mActivity, DealsContentActivity.class);
				// A tap on row 2 sends position 2 with both whole lists, so the deal screen can
				// map the position back to an id and a title.
				intent.putStringArrayListExtra("ids", mIds);
				intent.putStringArrayListExtra("titles", mTitles);
				intent.putExtra("position", position);
				mActivity.startActivity(intent);
			}
		});
		// Same scheme as the deal URL: id 7 gives the server base followed directly by
		// lists/7.json.
		final String url = mActivity.getString(R.string.web_server) + "lists/" + id + ".json";
		mTask = new UserTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return NetHelper.getJson(url);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// A failed fetch is already logged by getJson and leaves the list empty.
				if (result == null) {
					return;
				}
				JSONArray deals = result.optJSONArray("deals");
				for (int i = 0; deals != null && i < deals.length(); i++) {
					JSONObject deal = deals.optJSONObject(i);
					// optString yields an empty string for a missing field, so the two lists
					// always grow together and stay the same length.
					mIds.add(deal.optString("id"));
					mTitles.add(deal.optString("title"));
				}
				// Runs on the main thread, where the adapter must be notified.
				notifyList();
			}
		}.execute();
	}

	public void notifyList() {
		mAdapter.notifyDataSetChanged();
	}

	public void destroyView() {
		// initView must have run first; before that mTask is null.
		mTask.cancel();
	}

	public void myGc() {
		// Clears the activity; the click listeners from initView read this field, so they must not
		// fire afterwards.
		mActivity = null;
	}
}
