/*
 * A button whose size and typeface change only when refresh is called; until then the constructors
 * leave the XML or default styling in place.
 */
package com.garlatra.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.garlatra.data.model.settings.Settings;

/**
 * A button that takes the text size from Settings and the current language's font.
 */
public class FontTextSizeButton extends Button {

	public FontTextSizeButton(Context context) {
		super(context);
	}

	public FontTextSizeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		Settings settings = Settings.getInstance();
		// The size is in sp, so the system font scale multiplies the Settings value.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize(getContext()));
		// The font file is looked up under the assets' fonts folder, and a new Typeface is built
		// on each refresh.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + settings.currentLangRegularFont()));
	}
}
