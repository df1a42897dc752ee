/*
 * Supplies a ViewPager with one ImageView per list entry, each filled asynchronously from the
 * entry's msg URL. The page view is also the key object that instantiateItem returns, so matching
 * and destroying a page both work on that same view.
 */
package com.torvivex.client.image.browse;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvivex.client.bean.PostDetailTypeBean;
import com.torvivex.client.image.loader.BasicAsyncImgLoader;

import java.util.List;

/**
 * One page per image; each page loads its image through BasicAsyncImgLoader.
 */
public class ImagePagerAdapter extends PagerAdapter {
	private final Context mContext;
	private final List<PostDetailTypeBean> mList;

	public ImagePagerAdapter(Context context, List<PostDetailTypeBean> list, TorvivexViewPager pager) {
		mContext = context;
		mList = list;
	}

	public int getDataSize() {
		return mList.size();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity holds because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(mContext);
		// load tags the view with the URL; a memory-cache hit fills it at once, otherwise the
		// image arrives later on the main thread.
		BasicAsyncImgLoader.load(image, mList.get(position).getMsg());
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
