/*
 * A text view whose size and typeface change only when refresh is called; until then the
 * constructors keep the XML or default styling.
 */
package com.garlatra.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garlatra.data.model.settings.Settings;

/**
 * A text view that takes the text size from Settings and the current language's font.
 */
public class FontTextSizeTextView extends TextView {

	public FontTextSizeTextView(Context context) {
		super(context);
	}

	public FontTextSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		Settings settings = Settings.getInstance();
		// The unit is sp, so the user's system font scale is applied on top of the Settings size.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize(getContext()));
		// The file is read from the assets' fonts folder, and a new Typeface is created on every
		// call.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + settings.currentLangRegularFont()));
	}
}
