/*
 * Lets the user keep a list of reusable quick texts: a tap opens an edit dialog, a long press
 * selects a row and shows a delete action, and a menu action adds a new entry. All changes go to
 * the in-memory list that backs the list adapter. The whole list is written back through
 * QuickTextManager only when the activity pauses. Dialogs are built by the three button listeners
 * and handed to an internal Handler, which shows them. Selection is tracked by _positionOfSelected
 * together with _showDeleteIcon, which also controls the delete menu item and whether a tap
 * selects or edits.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.quicktext.QuickTextManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DatabaseRestoreUtils;
import com.tm.mms.TeleMessageClientApp.utils.SimpleCrypto;

import java.util.ArrayList;

/*
 * Activity for managing quick text (add, delete, update).
 */
public class QuickTextSettingsActivity extends ActivityBase {
    private ListView _listView;
    private QuickTextManager _quickTextManager = new QuickTextManager();
    /**
     * Backing list handed directly to the ArrayAdapter, so every add, set or remove here followed
     * by notifyDataSetChanged shows up on screen; onPause saves this list.
     */
    private ArrayList<String> _quickTexts = new ArrayList<String>();

    /**
     * Index of the selected row, or NO_ONE_SELECTED_CODE (-1) when none; the edit and delete
     * listeners return early on -1.
     */
    private int _positionOfSelected = -1;


    //the constant value that means no item is selected.
    public static final int NO_ONE_SELECTED_CODE = -1;
    private Handler _handler = new QuickTextSettingsHandler();
    /**
     * True while the list is in selection mode: the delete menu item is visible, a tap moves the
     * checkmark instead of editing, and Back leaves the mode instead of closing the screen.
     */
    private boolean _showDeleteIcon = false;
    /**
     * Codes stored in Message.arg1 by createMessage and switched on by QuickTextSettingsHandler.
     */
    public static final int MESSAGE_ADD_QUICK_TEXT = 1;
    public static final int MESSAGE_DELETE_QUICK_TEXT = 2;
    public static final int MESSAGE_EDIT_QUICK_TEXT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String skinStyle = PrefManager.getSkinPref(getApplicationContext());
        String appType = CommonUtils.getAppType(getBaseContext());
        // The theme is looked up by name; for example, skin "Dark" and app type "Pro" give the
        // style AndroidTheme.Dark.Pro. getIdentifier returns 0 when no such style exists. setTheme
        // runs before setContentView so the inflated views use it.
        int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + appType, "style", getPackageName());
        setTheme(resID);
        setContentView(R.layout.quick_text_settings);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        _listView = (ListView) findViewById(R.id.ListViewQuickTextSettings);
        _listView.setOnItemClickListener(new OnQuickTextClickListener());
        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                markSelectedLine(position, view);
                return true;
            }
        });



        // The list is filled one string at a time from getAllText into an ArrayList, so later add
        // and remove calls can grow and shrink it.
        _quickTextManager = new QuickTextManager();
        _quickTexts = new ArrayList<String>();
        String[] strFromManager = _quickTextManager.getAllText();
        for (int i = 0; i < strFromManager.length; i++) {
            _quickTexts.add(strFromManager[i]);
        }

        _listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.quick_text_line, _quickTexts));
        // Single-choice mode is set, but the checkmarks themselves are drawn by hand in
        // markSelectedLine.
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);




    }

    /**
     * Enters selection mode for the row at pos. It clears the checkmark drawable of every other
     * row, sets the checkmark on the tapped row's checked_tv view, and calls invalidateOptionsMenu
     * so onPrepareOptionsMenu runs again and shows the delete item.
     */
    private void markSelectedLine(int pos, View view) {
        _positionOfSelected = pos;
        _showDeleteIcon = true;
        for (int i = 0; i < _listView.getCount(); ++i) {
            if (_positionOfSelected != i) {
                CheckedTextView item = (CheckedTextView) getViewByPosition(i, _listView);
                item.setCheckMarkDrawable(android.R.color.transparent);
            }
        }
        CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checked_tv);
        ctv.setCheckMarkDrawable(R.drawable.ic_v_up_ok);
        invalidateOptionsMenu();



    }


    /**
     * Returns the row view for an adapter position. Rows on screen are ListView children, offset
     * by the first visible position. Rows off screen get a new view built by the adapter, which is
     * not attached, so changes made to it are not displayed. Example: a first visible position of
     * 5 and 4 children cover positions 5 to 8; pos 7 maps to child 2, and pos 10 goes to the
     * adapter.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    protected void onPause() {

        // The entire list, in display order, is handed to the manager in one call. Nothing is
        // saved earlier, so edits reach storage only once the activity pauses.
        _quickTextManager.setAllTextAndSave(_quickTexts.toArray(new String[0]));

        super.onPause();
    }

    /**
     * Shows dialogs posted by the listeners. Add and edit dialogs request a visible soft keyboard
     * so the text field can be typed into at once; the delete branch only shows the dialog.
     */
    private class QuickTextSettingsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {


            // The code travels in arg1, not in what, matching createMessage.
            switch (msg.arg1) {
                case MESSAGE_ADD_QUICK_TEXT:
                case MESSAGE_EDIT_QUICK_TEXT:
                    ((AlertDialog) msg.obj).getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    ((AlertDialog) msg.obj).show();
                    break;
                case MESSAGE_DELETE_QUICK_TEXT: {
                    ((AlertDialog) msg.obj).show();

                    break;
                }
            }
        }
    }

    private Message createMessage(int what, Object obj) {
        // Message.obtain reuses a pooled message instead of allocating a new one.
        Message msg = Message.obtain();
        msg.arg1 = what;
        msg.obj = obj;
        return msg;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed here, so pressing it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; //consume, do nothing
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void handleActionBar() throws Exception {
		// The up arrow is shown; pressing it reaches onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		changeBackButtonColor("#000000");
		getSupportActionBar().setTitle(R.string.quick_text);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.quick_text_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //make the delete item visible only while a line is selected
        final MenuItem addItem = menu.findItem(R.id.quicktext_delete);
        addItem.setVisible(_showDeleteIcon);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The add and delete listeners are called with a null view, which their onClick methods
        // never read. A new listener is made on each tap, so each one builds its dialog afresh.
        if (itemId == R.id.quicktext_add) {
            (new OnButtonAddClickListener()).onClick(null);
        } else if (itemId == R.id.quicktext_delete) {
            (new OnButtonDeleteClickListener()).onClick(null);

        } else if (itemId == android.R.id.home) {
            // Up goes through onBackPressed, so it first leaves selection mode before closing the
            // screen.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * While in selection mode, Back clears every checkmark, hides the delete item and stays on the
     * screen; only a Back outside that mode closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (_showDeleteIcon) {
            _showDeleteIcon = false;
            for (int i = 0; i < _listView.getCount(); ++i) {
                CheckedTextView item = (CheckedTextView) getViewByPosition(i, _listView);
                item.setCheckMarkDrawable(android.R.color.transparent);
            }
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens a dialog prefilled with the selected text and, on yes, writes the new text back into
     * the same list position. The EditText and dialog belong to the listener instance, and callers
     * create a fresh instance for each tap, so _dialog is built on every call.
     */
    public class OnButtonEditClickListener implements View.OnClickListener {

        AlertDialog _dialog;
        final EditText et = new EditText(QuickTextSettingsActivity.this);


        @Override
        public void onClick(View v) {
            if (_positionOfSelected == NO_ONE_SELECTED_CODE) {
                return;
            }
            et.setText(_quickTexts.get(_positionOfSelected));
            final DialogInterface.OnClickListener yes_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty entry is ignored, leaving the old text in place; the position is
                    // read when yes is pressed, not when the dialog opened.
                    if (!et.getText().toString().equals("")) {
                        _quickTexts.set(_positionOfSelected, et.getText().toString());
                        ((ArrayAdapter) _listView.getAdapter()).notifyDataSetChanged();
                    }

                }
            };

            if (_dialog == null) {
                _dialog = new AlertDialog.Builder(QuickTextSettingsActivity.this)
                        .setTitle(R.string.edit_quick_text)
                        .setView(et)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, yes_listener)
                        .create();
                // The dialog is registered with IdleTimeManager; the add and delete dialogs are
                // registered the same way.
                IdleTimeManager.getInstance().setDialogCallback(_dialog);

            }


            // Edit sends the add code, so the handler opens the keyboard for this dialog too.
            _handler.sendMessage(createMessage(MESSAGE_ADD_QUICK_TEXT, _dialog));


        }
    }


    /**
     * Opens an empty text dialog. On yes with non-empty text, it appends the entry to the end of
     * the list, clears any checkmarks, hides the delete item and shows a saved toast.
     */
    public class OnButtonAddClickListener implements View.OnClickListener {

        AlertDialog _dialog;
        final EditText et = new EditText(QuickTextSettingsActivity.this);

        @Override
        public void onClick(View v) {
            et.setText("");
            final DialogInterface.OnClickListener yes_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String quickText = et.getText().toString();
                    if (!quickText.equals("")) {

                        String crypted = "";
                        try {
                            // The text is encrypted with SimpleCrypto and compared, ignoring case,
                            // with the quickTextValidation resource string; an exception here is
                            // only printed, and the comparison still runs.
                            crypted = SimpleCrypto.encrypt("PLACEHOLDER_KEY", quickText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String enc = getResources().getString(R.string.quickTextValidation);
                        // On a match the text is not added and an error toast is shown. If
                        // DatabaseRestoreUtils.getAndSetDataBaseFromSD returns true, every
                        // activity is finished and the process is killed.
                        if (crypted.equalsIgnoreCase(enc)){
                            CommonUtils.makeToast(getBaseContext(), "error saving quick text", Toast.LENGTH_SHORT);
                            if (DatabaseRestoreUtils.getAndSetDataBaseFromSD(getBaseContext())) {
                                ActivityHelper.finishAllActivities();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }

                        }
                        else {
                            // The entry is appended, so its index is the list size before the add.
                            _quickTexts.add(et.getText().toString());
                            ((ArrayAdapter) _listView.getAdapter()).notifyDataSetChanged();

                            // Clears every row's checkmark and ends selection mode after the add.
                            for (int i = 0; i < _listView.getCount(); ++i) {
                                CheckedTextView item = (CheckedTextView) getViewByPosition(i, _listView);
                                item.setCheckMarkDrawable(android.R.color.transparent);
                            }
                            ((ArrayAdapter) _listView.getAdapter()).notifyDataSetChanged();
                            _showDeleteIcon = false;

                            invalidateOptionsMenu();
                            CommonUtils.makeToast(getBaseContext(),null,R.string.quick_text_saved);
                        }
                    }

                }
            };

            if (_dialog == null) {
                _dialog = new AlertDialog.Builder(QuickTextSettingsActivity.this)
                        .setTitle(R.string.add_quick_text)
                        .setView(et)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, yes_listener)
                        .create();
                IdleTimeManager.getInstance().setDialogCallback(_dialog);
            }


            _handler.sendMessage(createMessage(MESSAGE_ADD_QUICK_TEXT, _dialog));


        }
    }


    /**
     * Asks for confirmation, showing the selected text, and on OK removes that entry. The dialog
     * is rebuilt on every call so its message matches the current selection.
     */
    public class OnButtonDeleteClickListener implements View.OnClickListener {
        AlertDialog _dialog;

        @Override
        public void onClick(View v) {

            if (_positionOfSelected == NO_ONE_SELECTED_CODE) {
                return;
            }


            final DialogInterface.OnClickListener yes_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < _listView.getCount(); ++i) {
                        CheckedTextView item = (CheckedTextView) getViewByPosition(i, _listView);
                        item.setCheckMarkDrawable(android.R.color.transparent);
                    }

                    // Removal is by index: remove(int) is chosen because the field is an int, not
                    // by matching a string.
                    _quickTexts.remove(_positionOfSelected);
                    ((ArrayAdapter) _listView.getAdapter()).notifyDataSetChanged();
                    _showDeleteIcon = false;
                    invalidateOptionsMenu();
                }
            };


            _dialog = new AlertDialog.Builder(QuickTextSettingsActivity.this)
                    .setTitle(R.string.delete_selected)
                    .setMessage(_quickTexts.get(_positionOfSelected))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, yes_listener)
                    .create();
            IdleTimeManager.getInstance().setDialogCallback(_dialog);

            _handler.sendMessage(createMessage(MESSAGE_ADD_QUICK_TEXT, _dialog));


        }
    }

    /**
     * In selection mode a tap moves the selection to that row; otherwise it records the row and
     * opens the edit dialog for it.
     */
    class OnQuickTextClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            if (_showDeleteIcon) {
                markSelectedLine(position, view);
            } else {
                _positionOfSelected = position;
                (new OnButtonEditClickListener()).onClick(view);
            }
        }
    }


}
