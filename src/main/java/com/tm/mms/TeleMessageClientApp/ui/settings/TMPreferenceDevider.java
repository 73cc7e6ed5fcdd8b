/*
 * A blank preference row used as a spacer, set to a fixed height of 30 pixels across the full
 * width of the list.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class TMPreferenceDevider extends Preference {

    public TMPreferenceDevider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TMPreferenceDevider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMPreferenceDevider(Context context) {
        super(context);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // A single-space title keeps the row built like a normal preference while showing nothing.
        setTitle(" ");
        View v = super.getView(convertView, parent);
        //This is dummy preference - set layout parameters:
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30);
        v.setLayoutParams(params);
        return v;
    }
}
