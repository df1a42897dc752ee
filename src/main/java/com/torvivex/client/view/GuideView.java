/*
 * Fills the guide layout's ViewPager with one full-page view per PAGE_COLORS entry: numbered text
 * pages followed by a last page that is a button. Tapping the button records the guide as seen,
 * which makes CoverView skip the guide later. It then opens the deals list and finishes this
 * activity.
 */
package com.torvivex.client.view;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvivex.client.activity700.R;
import com.torvivex.client.util.SharedPreUtil;

/**
 * The first-run guide: a few pages; the button on the last one marks the guide as seen and enters
 * the deals list.
 */
public class GuideView {
	/**
	 * These ARGB backgrounds set the page count, one page per colour, and the last colour belongs
	 * to the button page.
	 */
	private static final int[] PAGE_COLORS = { 0xff1e88e5, 0xff43a047, 0xfffb8c00 };
	private Activity mActivity = null;

	public GuideView(Activity activity) {
		mActivity = activity;
	}

	public void setView() {
		mActivity.setContentView(R.layout.guide_view);
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.guide_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_COLORS.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page view is its own key, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page;
				// With three colours, position 2 is the button, while positions 0 and 1 read Guide
				// 1 / 3 and Guide 2 / 3.
				if (position == PAGE_COLORS.length - 1) {
					// Button extends TextView, so both kinds of page share the setup below.
					page = new Button(mActivity);
					page.setText(R.string.guide_enter);
					page.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreUtil.setGuideSeen(mActivity);
							CoverView.enterDealsList(mActivity);
							mActivity.finish();
						}
					});
				} else {
					page = new TextView(mActivity);
					page.setText("Guide " + (position + 1) + " / " + PAGE_COLORS.length);
				}
				page.setGravity(Gravity.CENTER);
				page.setTextColor(0xffffffff);
				page.setBackgroundColor(PAGE_COLORS[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages the pager drops are removed, and instantiateItem builds them anew when
				// they come back.
				container.removeView((View) object);
			}
		});
	}

	/**
	 * Clears the activity; page building and the button listener read this field, so the pager
	 * must not build pages afterwards.
	 */
	public void myGc() {
		mActivity = null;
	}
}
