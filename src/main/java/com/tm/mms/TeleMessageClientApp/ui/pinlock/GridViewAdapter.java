package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The keys of the PIN pad. Each cell is the item layout, an ImageView showing the key's image; a
 * cell without an image stays blank.
 */
public class GridViewAdapter extends ArrayAdapter<PinNumImageItem> {

    private final int _layoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<PinNumImageItem> data) {
        super(context, layoutResourceId, data);
        _layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(getContext()).inflate(_layoutResourceId, parent, false);
        }
        int imageResId = getItem(position).getImageResId();
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
        } else {
            imageView.setImageDrawable(null);
        }
        return imageView;
    }
}
