/*
 * Behaves as a plain TextView; its one constructor, the form layout inflation calls, only passes
 * the context and attributes up.
 */
package com.cymeto.bus.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 竖向滚动文字控件
 */
public class VerticalScrollTextView extends TextView {

	public VerticalScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
