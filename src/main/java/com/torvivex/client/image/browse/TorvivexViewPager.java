/*
 * A ViewPager with only the XML-inflation constructor; it adds no behaviour.
 */
package com.torvivex.client.image.browse;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class TorvivexViewPager extends ViewPager {
	public TorvivexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
