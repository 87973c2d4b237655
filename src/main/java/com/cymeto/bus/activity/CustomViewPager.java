/*
 * Behaves as a plain ViewPager; its one constructor, the form layout inflation calls, only passes
 * the context and attributes up.
 */
package com.cymeto.bus.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面的页面容器
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
