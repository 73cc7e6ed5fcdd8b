/*
 * Shows a list preference as a dialog of custom rows, each an entry label plus a check image. The
 * current choice is read from and written to the LED blink color preference, not this preference's
 * own stored value. onPrepareDialogBuilder checks the entry arrays, resets the tracked rows and
 * installs the adapter. The adapter's getView binds each row and attaches a click listener; a tap
 * saves the entry, repaints every tracked row through setView and dismisses the dialog. chooseList
 * is the state shared by those steps, and getValue reports the same stored color.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

import java.util.ArrayList;

public class TMListPreference extends ListPreference {
	
	Context mContext;
	Preference def;
	CharSequence[] entries;
	CharSequence[] entryValues;
	CustomListPreferenceAdapter customListPreferenceAdapter = null;
	private LayoutInflater mInflater;
	/**
	 * Rows bound so far in the open dialog; a click repaints each of them, so the list is cleared
	 * before every new adapter.
	 */
	ArrayList<View> chooseList;
	
	
	
    public TMListPreference(Context context) {
        super(context);
    }
    
	
	@Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // Only disabled preferences are recolored; enabled ones keep the title color set by
        // super.onBindView.
        if(!view.isEnabled()) {
        	textView.setTextColor(getContext().getResources().getColor(R.color.gray));
        }
	}
	
    
    public void showDialog(Bundle state){
        super.showDialog(state);      
        // Passes the dialog just created by super.showDialog to IdleTimeManager, so this call has
        // to follow the super call for getDialog to return it.
        IdleTimeManager.getInstance().setDialogCallback(getDialog());
    }
    
    
    
	public TMListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		chooseList = new ArrayList<View>();
	}
	
		
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		entries = getEntries();
		entryValues = getEntryValues();
		
		// Labels and values must pair up by index, while getCount uses entries.length alone.
		if (entries == null || entryValues == null || entries.length != entryValues.length ) {
			throw new IllegalStateException(
			"ListPreference requires an entries array and an entryValues array which are both the same length");
		}
		
		chooseList.clear();
		customListPreferenceAdapter = new CustomListPreferenceAdapter(mContext);
		// Row clicks are handled by the adapter's own listeners
		builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int which) {
		    }

		});
		// Null button texts leave the dialog without OK or Cancel buttons, so tapping a row is the
		// only way to choose and close.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		
	}

		
	private class CustomListPreferenceAdapter extends BaseAdapter {
		
		
		public CustomListPreferenceAdapter(Context context) {
		
		}

		public int getCount() {
			return entries.length;
		}

		public Object getItem(int position) {

			// Returns the position itself; rows read their labels straight from entries by
			// position.
			return position;
		}

		public long getItemId(int position) {

			return position;
		}
		
		
		class CustomHolder {
			private TextView text=null;
			private ImageView check = null;

			CustomHolder(View row, int position) {

				text = (TextView) row.findViewById(R.id.led_color);
				text.setText(entries[position]);
				
				check  = (ImageView) row.findViewById(R.id.led_color_choose);
				check.setTag((String)entries[position]);
				
				// Stored choice, defaulting to the none color string; rows match it
				// case-insensitively, so a stored "red" checks an entry labelled "Red".
				String color = PrefManager.getStringPref(mContext, R.string.pref_blink_led_color_list_key, 
						mContext.getString(R.string.pref_led_color_none));
				
				// The contains check matters for recycled rows, which come back through this
				// constructor and would otherwise be tracked twice.
				if (!chooseList.contains(row)) chooseList.add(row);
				setView(row, color.equalsIgnoreCase((String)entries[position]));

			}
		}

		public View getView(int position, View convertView, final ViewGroup parent) {

			View row = convertView;
			CustomHolder holder = null;

			// The click listener is set up only when a new row is inflated; every row is rebound to its position.
			if (row == null) {

				row = mInflater.inflate(R.layout.led_list_pref, parent, false);
				holder = new CustomHolder(row, position);

				row.setTag(holder);
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					
			        public void onClick(View v) {
			        	
			        	// The tag holds the entry label set in CustomHolder, so the label, not the
			        	// entry value, is what gets saved.
			        	String clickTag = (String) v.findViewById(R.id.led_color_choose).getTag();
			        	PrefManager.setStringPref(mContext, R.string.pref_blink_led_color_list_key, clickTag);      	
			            // E.g. with rows "None" and "Red" tracked, tapping "Red" hides the check
			            // on "None" and shows it on "Red".
			            for (View led : chooseList) {
			               String ledId = (String) led.findViewById(R.id.led_color_choose).getTag();
			               if (!ledId.equalsIgnoreCase(clickTag))
			                 setView(led, false);
			               else
			                 setView(led, true);
			            }
			            // Rebinding runs CustomHolder again, which reads the value saved above, so
			            // the rows agree with the stored choice.
			            customListPreferenceAdapter.notifyDataSetChanged();
			            Dialog mDialog = getDialog();
			            mDialog.dismiss();
			        }
			    });
			} else {
				holder = new CustomHolder(row, position);
				row.setTag(holder);
			}

			return row;
		}
	} 
	
	private void setView(View view, boolean set) {			
		int color = 0;
		int visibility = 0; 
		
		if (set) {
			color = mContext.getResources().getColor(R.color.tm_contact);
			visibility = View.VISIBLE;
		} else {
			color = mContext.getResources().getColor(android.R.color.black);
			// INVISIBLE rather than GONE keeps the check image's layout space on unselected rows.
			visibility = View.INVISIBLE;
		}
		
		((TextView)view.findViewById(R.id.led_color)).setTextColor(color);
		((ImageView)view.findViewById(R.id.led_color_choose)).setVisibility(visibility);
	}
	
	
	@Override
	public String getValue() {
		// Reads the LED color key instead of the value ListPreference stores, so callers of
		// getValue see the choice saved by the row click, defaulting to the none color string.
		return PrefManager.getStringPref(mContext, R.string.pref_blink_led_color_list_key, 
				mContext.getString(R.string.pref_led_color_none));
	}

}
