package com.garlatra.fragments.parent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlatra.R;
import com.garlatra.customViews.FontTextSizeTitleTextView;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.interfaces.Fragments.IFragment;

/**
 * A plain screen of the main screen's first page that shows its title, in the Settings text size
 * and night-mode colours.
 */
public abstract class TitleFragment extends Fragment implements IFragment {

	private View mRoot;
	private FontTextSizeTitleTextView mTitle;

	protected abstract int titleResId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_title, container, false);
		mTitle = (FontTextSizeTitleTextView) mRoot.findViewById(R.id.fragment_title_text);
		refresh();
		return mRoot;
	}

	/**
	 * Reloads the title with the current text size, font and night-mode colours. False while the
	 * view is not created yet.
	 */
	@Override
	public boolean refresh() {
		if (mRoot == null) {
			return false;
		}
		Settings settings = Settings.getInstance();
		mTitle.setText(titleResId());
		mTitle.refresh();
		mTitle.setTextColor(settings.getCurrentModeTextColor(mRoot.getContext()));
		mRoot.setBackgroundColor(settings.getCurrentModeBackgroundColor(mRoot.getContext()));
		return true;
	}
}
