/*
 * Runs a search field inside the support action bar and passes what the user types to subclass
 * hooks. Each call to handleMenuSearch opens the field, closes it, or only clears its text, chosen
 * by isSearchOpened and by whether the user cancelled. A text watcher trims, lowercases and
 * quote-doubles each edit and calls handleSearch. A settings request code relaunches the app on
 * return.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

public abstract class MainFragmentBase extends Fragment {

    /**
     * Picks the branch in handleMenuSearch and also sets whether the up arrow is shown.
     */
    protected boolean isSearchOpened = false;
    protected String searchString = "";
    protected MenuItem mSearchAction;
    /**
     * Assigned only when the search opens, so the closing and clearing branches need an earlier
     * opening call.
     */
    protected EditText edtSeach;

    /**
     * The opening branch and the cancel branch both use mSearchAction, so the subclass must set it
     * before calling this.
     */
    protected void handleMenuSearch(boolean canceledByUser) {
        ActionBar action = ((ActivityBase) (getActivity())).getSupportActionBar(); //get the actionbar
        if (isSearchOpened) { //test if the search is open
            if (canceledByUser) {
                action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
                action.setDisplayShowTitleEnabled(true); //show the title in the action bar
                //hides the keyboard
                edtSeach.clearFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtSeach.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search));
                cancelQuery();

                isSearchOpened = false;
                // Rebuilds the options menu so it reflects the flag that was just cleared.
                getActivity().invalidateOptionsMenu();
            } else {
                // Clearing the text fires afterTextChanged with an empty string, so the icon dims
                // and handleSearch gets "" while the search stays open.
                edtSeach.setText("");
            }
            // Every call on an open search resets searchString and calls clearSearchAction,
            // whether it closes or only clears.
            searchString = "";
            clearSearchAction();
        } else { //open the search entry

            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            // Looked up in the custom view just set, so the listeners below are attached to that
            // new view on each opening.
            edtSeach = (EditText) action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            // the close icon stays dimmed and disabled until text is entered
            Drawable drawable = getResources().getDrawable(R.drawable.ic_close_search);
            // 128 out of 255 gives about half opacity.
            drawable.setAlpha(128);
            mSearchAction.setIcon(drawable);
            mSearchAction.setEnabled(false);

            edtSeach.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    String result = s.toString();
                    // Each single quote is doubled, so "  It's " becomes "  It''s " and then
                    // "it''s" after the trim and lowercase below.
                    if (result.contains("'"))
                        result = result.replace("'", "''");

                    String cancel = result;

                    cancel = cancel.trim().toLowerCase();
                    // Text made only of whitespace trims to length 0, so it also counts as empty
                    // here.
                    if (cancel.length()==0) {
                        mSearchAction.setIcon(null);
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_search);
                        drawable.setAlpha(128);
                        mSearchAction.setIcon(drawable);
                        mSearchAction.setEnabled(false);
                    } else {
                        mSearchAction.setIcon(null);
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_search);
                        mSearchAction.setIcon(drawable);
                        mSearchAction.setEnabled(true);
                    }


                    // Runs on every edit, empty text included, with the escaped, trimmed and
                    // lowercased value.
                    handleSearch(cancel);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
            edtSeach.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME search key is consumed and nothing else happens, since searching
                    // already runs on each edit.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {


                        return true;
                    }
                    return false;
                }
            });

            edtSeach.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);

            isSearchOpened = true;
            getActivity().invalidateOptionsMenu();
        }
        ((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(isSearchOpened);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // returning from settings: restart the app
            case 500: {
                getActivity().finish();
                Intent i = getContext().getPackageManager()
                        .getLaunchIntentForPackage(getContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("onReturnFromSettingsKey", true);
                startActivity(i);
                break;
            }
        }
    }

    /**
     * Called after each close or clear of an open search.
     */
    protected abstract void clearSearchAction();

    protected abstract void handleSearch(String textSearch);

    /**
     * Called only when the user cancels, before the open flag is cleared.
     */
    protected abstract void cancelQuery();
}
