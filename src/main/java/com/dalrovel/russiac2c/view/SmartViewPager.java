/*
 * Adds no behaviour to ViewPager. Its two constructors let it be created in code or inflated from
 * a layout with an attribute set.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager for the statistics screens, declared in their layouts.
 */
public class SmartViewPager extends ViewPager {

	public SmartViewPager(Context context) {
		super(context);
	}

	public SmartViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
