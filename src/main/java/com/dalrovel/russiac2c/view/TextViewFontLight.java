/*
 * Every constructor, including the one layouts use, ends in init, which replaces the typeface with
 * the light sans-serif family, so a typeface set through XML attributes is overridden.
 */
package com.dalrovel.russiac2c.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the system's light sans-serif face.
 */
public class TextViewFontLight extends TextView {

	public TextViewFontLight(Context context) {
		super(context);
		init();
	}

	public TextViewFontLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewFontLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
}
