/*
 * A ListPreference whose dialog is a custom list with no OK or Cancel buttons. Tapping a row saves
 * that entry's text through PrefManager under the preference key, highlights only that row and
 * closes the dialog. getValue reads from the same PrefManager key, with "default" as the fallback.
 * chooseList collects the check icons of the rows created for the current dialog, so a tap can
 * restyle every row. It is cleared each time the dialog is built.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

import java.util.ArrayList;

public class TMGeneralListPreference extends ListPreference {
   /**
    * These arrays are cached in onPrepareDialogBuilder, and the adapter reads them by position.
    */
   CharSequence[] entries;
   CharSequence[] entryValues;
   /**
    * Holds the check ImageViews, each tagged with its entry text. The parent of each view is its
    * row.
    */
   ArrayList<View> chooseList;
   Preference def;
   /**
    * mContext, mInflater and chooseList are set only by the two-argument constructor, and the
    * dialog code relies on all three.
    */
   Context mContext;
   CustomListPreferenceAdapter customListPreferenceAdapter = null;

   public TMGeneralListPreference(Context context) {
      super(context);
   }

   public void showDialog(Bundle state) {
       super.showDialog(state);
       // The shown dialog is registered with IdleTimeManager so that it can be handled when the
       // idle pin lock triggers.
       IdleTimeManager.getInstance().setDialogCallback(getDialog());
   }

   public TMGeneralListPreference(Context context, AttributeSet attrs) {
      super(context,attrs);
      mContext = context;
      mInflater = LayoutInflater.from(context);
      chooseList = new ArrayList<View>();
   }

   @Override
   protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

      entries = getEntries();
      entryValues =getEntryValues();

      // Same precondition as the stock ListPreference: both arrays must be present and the same
      // length.
      if (entries == null || entryValues == null || entries.length != entryValues.length ) {
         throw new IllegalStateException(
               "ListPreference requires an entries array and an entryValues array which are both the same length");
      }

      chooseList.clear();
      customListPreferenceAdapter = new CustomListPreferenceAdapter(mContext);
      // The dialog-level click handler does nothing because each row sets its own click listener
      // in getView.
      builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      // Passing null text removes both buttons, so a selection takes effect only by tapping a row.
      builder.setPositiveButton(null, null);
      builder.setNegativeButton(null, null);

   }

   private class CustomListPreferenceAdapter extends BaseAdapter{
      public CustomListPreferenceAdapter(Context context){

      }

      public int getCount() {

         return entries.length;
      }

      public Object getItem(int position) {
         return position;
      }

      public long getItemId(int position) {
         return position;
      }
      /**
       * Newly inflated rows get a holder and a click listener. Recycled rows are rebound to the
       * new position, with fresh text, tag and selected state. They keep their old listener, which
       * reads the tag at click time and so still saves the right entry.
       */
      public View getView(final int position, View convertView, ViewGroup parent) {

         View row = convertView;

         if(row == null)
         {
            row = mInflater.inflate(R.layout.general_list_pref, parent, false);
            CustomHolder holder = new CustomHolder(row, position);
            row.setTag(holder);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {

                  ImageView im = (ImageView) v.findViewById(R.id.selected);
                  // The saved value is the entry's display text taken from the tag, not the
                  // matching entryValues item.
                  String clickTag = (String) im.getTag();
                  PrefManager.setStringPref(mContext, getKey(), clickTag);

                  // Each collected row is restyled by a case-insensitive comparison with the
                  // clicked text, so only matching rows show as selected.
                  for (View st : chooseList) {
                     String vitag = (String)st.getTag();
                     View stRow = (View) st.getParent();
                     if (!vitag.equalsIgnoreCase(clickTag)) {
                        setView(stRow, false);

                     }
                     else {
                        setView(stRow, true);
                     }
                  }
                  customListPreferenceAdapter.notifyDataSetChanged();
                  Dialog mDialog = TMGeneralListPreference.this.getDialog();
                  mDialog.dismiss();
               }
            });
         }
         else
         {
            CustomHolder holder = (CustomHolder) row.getTag();
            holder.text.setText(entries[position]);
            holder.check.setTag((String)entries[position]);
            // Selection is re-read from storage; if no value is stored, "default" marks as
            // selected only an entry whose text equals it, ignoring case.
            String color = PrefManager.getStringPref(mContext, getKey(), "default");
            setView(row, color.equalsIgnoreCase((String)entries[position]));
         }

         return row;

      }
      class CustomHolder
      {
         private TextView text = null;
         private ImageView check = null;

         CustomHolder(View row, int position)
         {
            text = (TextView) row.findViewById(R.id.text);
            text.setText(entries[position]);

            check = (ImageView) row.findViewById(R.id.selected);
            check.setTag((String)entries[position]);
            String color = PrefManager.getStringPref(mContext, getKey(), "default");
            chooseList.add(check);

            setView(row, color.equalsIgnoreCase((String)entries[position]));


         }
      }
   }

   /**
    * A selected row gets the tm_contact colour and a visible check. Any other row gets black text
    * and an invisible check, which still takes up its space.
    */
   private void setView(View view, boolean set) {

      int col = Color.BLACK;
      int visible = View.INVISIBLE;

      if (set) {
         col = mContext.getResources().getColor(R.color.tm_contact);
         visible = View.VISIBLE;

      }

      TextView text = (TextView) view.findViewById(R.id.text);
      text.setTextColor(col);
      ImageView check = (ImageView) view.findViewById(R.id.selected);
      check.setVisibility(visible);
   }


   /**
    * The value is read from the PrefManager key rather than the ListPreference's own stored value,
    * which keeps it in step with what the row clicks save.
    */
   @Override
   public String getValue() {
      return PrefManager.getStringPref(mContext, getKey(), "default");
   }

   private LayoutInflater mInflater;
}
