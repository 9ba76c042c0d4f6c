/*
 * A title view that keeps its XML or default styling until refresh is called, which then sets its
 * size and bold font.
 */
package com.garlatra.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garlatra.data.model.settings.Settings;

/**
 * A title: the current language's bold font, a step larger than the Settings text size.
 */
public class FontTextSizeTitleTextView extends TextView {

	/**
	 * Added to the Settings size in sp: a Settings size of 16 gives titles of 20 sp.
	 */
	private static final int TITLE_SIZE_STEP = 4;

	public FontTextSizeTitleTextView(Context context) {
		super(context);
	}

	public FontTextSizeTitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		Settings settings = Settings.getInstance();
		setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize(getContext()) + TITLE_SIZE_STEP);
		// The bold font file is read from the assets' fonts folder, and a new Typeface is built on
		// each refresh.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + settings.currentLangBoldFont()));
	}
}
