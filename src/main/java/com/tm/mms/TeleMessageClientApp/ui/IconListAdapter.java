/*
 * Binds each IconListItem to the platform's activity_list_item row, putting its title in text1 and
 * its drawable in the icon view. Convert views are reused, so both fields are set on every bind.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows IconListItems as rows of an icon and a title.
 */
public class IconListAdapter extends ArrayAdapter<IconListItem> {
	private static final int LAYOUT = android.R.layout.activity_list_item;

	private final LayoutInflater mInflater;

	public IconListAdapter(Context context, List<IconListItem> items) {
		// getView inflates the rows itself; the layout id given here is the same one.
		super(context, LAYOUT, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(LAYOUT, parent, false);
		}
		IconListItem item = getItem(position);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setText(item.getTitle());
		ImageView image = (ImageView) view.findViewById(android.R.id.icon);
		// Setting the resource on every call keeps a reused row from showing the previous item's
		// icon.
		image.setImageResource(item.getResource());
		return view;
	}
}
