/*
 * Turns navigation items into drawer rows. getView reuses the row the list passes back or inflates
 * a new one, then sets the item's title and both colours from the Settings singleton.
 */
package com.garlatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlatra.R;
import com.garlatra.data.model.settings.Settings;
import com.garlatra.helpers.enums.MainNavigationItem;

import java.util.List;

/**
 * Rows of the navigation drawer: each item's title in the current night-mode colours, read again
 * whenever a row is drawn.
 */
public class DrawerListAdapter extends ArrayAdapter<MainNavigationItem> {

	public DrawerListAdapter(Context context, List<MainNavigationItem> navItems) {
		super(context, R.layout.drawer_list_item, navItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast needs the root view of drawer_list_item to be a TextView; a recycled row the
		// list passes back comes from this same layout.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
		}
		Settings settings = Settings.getInstance();
		row.setText(getItem(position).title(getContext()));
		// Both colours are set on every row, reused or new, so a recycled row never keeps colours
		// from an earlier mode.
		row.setTextColor(settings.getCurrentModeTextColor(getContext()));
		row.setBackgroundColor(settings.getCurrentModeBackgroundColor(getContext()));
		return row;
	}
}
