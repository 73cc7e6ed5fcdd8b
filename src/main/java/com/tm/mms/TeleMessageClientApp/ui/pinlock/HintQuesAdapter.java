/*
 * Wraps the stock ArrayAdapter, so rows use the platform's single-text layout. The only thing it
 * adds is a click listener on each row, bound to the owning ChooseHintListActivity.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The hint questions, one row each. Tapping a row hands its position to the activity's
 * rightButtonClick.
 */
public class HintQuesAdapter extends ArrayAdapter<String> {

    private final ChooseHintListActivity _activity;

    public HintQuesAdapter(ChooseHintListActivity activity, String[] questions) {
        super(activity, android.R.layout.simple_list_item_1, questions);
        _activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The listener is set again on every getView call, so a recycled row reports the position
        // it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.rightButtonClick(position);
            }
        });
        return view;
    }
}
