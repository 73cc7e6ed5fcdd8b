/*
 * Shows the properties of a vCalendar appointment, received in the launching intent, as a list,
 * and imports the event into a device calendar on request. onCreate reads the property list and
 * the raw event text from the intent extras, puts the first SUMMARY value in the header and binds
 * every property to the adapter. The import button lists the available calendars; picking one
 * wraps the stored text in a VCALENDAR envelope, parses its first component as a VEvent and
 * inserts it. An existing event with the same title and start time is replaced only after the user
 * confirms. Results go out as toasts through one handler, and a second handler closes the screen
 * two seconds later.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcal.GoogleCalendar;
import com.tm.mms.TeleMessageClientApp.data.vcal.Reminder;
import com.tm.mms.TeleMessageClientApp.data.vcal.VCalAppointment;
import com.tm.mms.TeleMessageClientApp.data.vcal.VEventWrapper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.component.VEvent;

public class ShowAppointmentActivity extends ActivityBase{
	
	/**
	 * Intent extra keys; onCreate requires both, the list as an ArrayList of VCalAppointment and
	 * the data as a String.
	 */
	public static final String VCAL_LIST = "vcal_list";
	public static final String VCAL_DATA = "vcal_data";
	private AppointmentAdapter _adapter;
	private ArrayList<VCalAppointment> _propertyList;
	/**
	 * Raw event text that saveAppointment places between BEGIN:VCALENDAR and END:VCALENDAR before
	 * parsing.
	 */
	private String _data;
	
	/**
	 * Receives delayed empty messages, so the result toast is visible for two seconds before the
	 * activity finishes.
	 */
	private Handler _finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	finish();
        }
    };
    /**
     * Expects msg.obj to be the String to show.
     */
    private Handler _toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CommonUtils.makeToast(ShowAppointmentActivity.this, (String)msg.obj, Toast.LENGTH_SHORT);
        }
    };
    
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.show_contact);

		QuickContactBadge contactBadge = (QuickContactBadge) findViewById(R.id.avatar);
		contactBadge.setVisibility(View.GONE);

		ListView list = (ListView) findViewById(R.id.ContactInfoList);

		_propertyList = (ArrayList<VCalAppointment>) getIntent().getExtras().get(VCAL_LIST);
		_data = (String) getIntent().getExtras().get(VCAL_DATA);

		// Only the first SUMMARY property sets the header; if none exists, the name view keeps
		// whatever the layout gives it.
		for (int i = 0; i < _propertyList.size(); i++) {
			if (_propertyList.get(i).getType().equals("SUMMARY")) {
				TextView nameTV = (TextView) findViewById(R.id.NameTextView);
				nameTV.setText(_propertyList.get(i).getValue());
				break;
			}
		}
		_adapter = new AppointmentAdapter(this,
				android.R.layout.simple_list_item_1, _propertyList);

		list.setAdapter(_adapter);

		Button importButton = (Button) findViewById(R.id.ImportButton);

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findCalendars();
			}
		});
	}
	
	/**
	 * 
	 * @param calendarId id of the calendar to import the event into
	 * @return 0 for fail, 1 for success, and 2 for still working
	 */
	private int saveAppointment(int calendarId){
		int result = 0;
		// For example, data "BEGIN:VEVENT ... END:VEVENT\r\n" becomes a full calendar that
		// CalendarBuilder can read; only component 0 is used, and if it is not a VEvent the cast
		// throws and the method returns 0.
		String calStr = "BEGIN:VCALENDAR\r\n";
		calStr += _data;
		calStr += "END:VCALENDAR";

		CalendarBuilder builder = new CalendarBuilder();
		try {
			StringReader sin = new StringReader(calStr);
			VEvent event = (VEvent) builder.build(sin).getComponents().get(0);
			final ContentValues values = VEventWrapper.resolve(event, calendarId);
			// A matching event makes the method return 2 at once; from then on, the yes button of
			// the dialog does the import and its own reporting, and no leaves the calendar
			// unchanged.
			if (contains(values)) {
				AlertDialog.Builder build = new AlertDialog.Builder(ShowAppointmentActivity.this);
				build.setTitle("Event already exists");
				build.setMessage("Would you like to overwirte the event?");
				build.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							// Removing every event with the same title and start, with its
							// reminders, before inserting keeps the overwrite from leaving a
							// duplicate.
							deleteAppointment(values);
							SqliteWrapper.insert(getApplicationContext(), getContentResolver(), VEventWrapper.getContentURI(), values);

							Message msg = new Message();
							msg.obj = getString(R.string.import_successfully);
							_toastHandler.sendMessage(msg);

							_finishHandler.sendEmptyMessageDelayed(0, 2000);
						}
						catch (Exception e1) {
							Message msg = new Message();
							msg.obj = getString(R.string.import_failed);
							_toastHandler.sendMessage(msg);
							_finishHandler.sendEmptyMessageDelayed(0, 2000);
						}
					}
				});
				build.setNegativeButton(R.string.no, null);
				IdleTimeManager.getInstance().setDialogCallback(build.show());
				return 2;
			} else {
				SqliteWrapper.insert(getApplicationContext(), getContentResolver(), VEventWrapper.getContentURI(), values);
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True when at least one event has the same title and start; the cursor is closed before
	 * returning.
	 */
	private boolean contains(ContentValues cValues) {
		Cursor c = getFromContentValues(cValues);
		int count = c.getCount();
		c.close();
		return (count > 0);
	}


	/**
	 * Matches exact title and dtstart strings taken from the resolved values and fetches only the
	 * _ID column; callers must close the cursor.
	 */
	private Cursor getFromContentValues(ContentValues cValues) {
		String where = "title = ? AND dtstart = ?";
		String[] values = new String[] { cValues.getAsString(Events.TITLE),
				cValues.getAsString(Events.DTSTART) };
		Cursor c = SqliteWrapper.query(getApplicationContext(),
				getContentResolver(), VEventWrapper.getContentURI(),
				new String[] { Events._ID }, where, values, null);
		return c;

	}

	/**
	 * Builds parallel title and id arrays from the calendar rows; with three calendars, tapping
	 * the second entry parses calId[1] to an int and passes it to saveAppointment.
	 */
	private void findCalendars() {
		Uri calendars = GoogleCalendar.getContentURI();
		Cursor c = SqliteWrapper.query(getApplicationContext(), getContentResolver(),calendars, null, null, null, null);
		try {
			if (c != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder( ShowAppointmentActivity.this);

				if(c.getCount() > 0){
					final String[] calTitle = new String[c.getCount()];
					final String[] calId = new String[c.getCount()];

					for(int i = 0; i < calTitle.length; i++){
						// If the cursor runs out before the count, the loop stops and the
						// remaining entries stay null.
						if(c.moveToNext()){
							String title = c.getString(c.getColumnIndex("displayName"));
							String id = c.getString(c.getColumnIndex(CalendarContract.Calendars._ID));

							calTitle[i] = title;
							calId[i] = id;
						}
						else {
							break;
						}

					}

					builder.setTitle(R.string.choose_calendar_dialog_title);
					builder.setItems(calTitle, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String idStr = calId[which];
							int id = Integer.parseInt(idStr);
							// A response of 2 means the overwrite dialog is still open, so nothing
							// is reported or finished here.
							int reponse = saveAppointment(id);
							
							if(reponse == 1){
								Message msg = new Message();
					            msg.obj = getString(R.string.import_successfully);
					            _toastHandler.sendMessage(msg);
	
								_finishHandler.sendEmptyMessageDelayed(0, 2000);
							} else if(reponse == 0){
								Message msg = new Message();
					            msg.obj = getString(R.string.import_failed);
					            _toastHandler.sendMessage(msg);
	
								_finishHandler.sendEmptyMessageDelayed(0, 2000);
							}
							// else keep working on it
						}
					});

				} else {
					// With no calendars, a message dialog is shown whose yes button has no
					// listener and only dismisses it.
					builder.setMessage(R.string.no_calenders);
					builder.setPositiveButton(R.string.yes, null);
				}
				
				IdleTimeManager.getInstance().setDialogCallback(builder.show());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * For each matching event id, the event row is deleted through its id appended to the events
	 * URI, then its reminders by event_id.
	 */
	private void deleteAppointment(ContentValues values) {
		Cursor c = getFromContentValues(values);
		try {
			while (c != null && c.moveToNext()) {
				String id = c.getString(c.getColumnIndex(Events._ID));
				SqliteWrapper.delete(getApplicationContext(), getContentResolver(),
						Uri.withAppendedPath(VEventWrapper.getContentURI(), id), null, null);
				SqliteWrapper.delete(getApplicationContext(), getContentResolver(),
						Reminder.getContentURI(), " event_id = ?", new String[]{id});
			}

		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Shows each property as its title over its value, with the type view hidden; inflated rows
	 * are reused through convertView.
	 */
	private class AppointmentAdapter extends
	ArrayAdapter<VCalAppointment> {

		public AppointmentAdapter(Context context, int resource,
				List<VCalAppointment> objects) {
			super(context, resource, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.show_contact_list_item, parent,
						false);
			}

			TextView titleTV = (TextView) convertView
					.findViewById(R.id.TitleTextVie);
			TextView dataTV = (TextView) convertView
					.findViewById(R.id.DataTextView);
			TextView typeTV = (TextView) convertView
					.findViewById(R.id.TypeTextView);
			typeTV.setVisibility(View.GONE);

			VCalAppointment property = getItem(position);

			String name = property.getTitle();
			titleTV.setText(name);
			dataTV.setVisibility(View.VISIBLE);
			dataTV.setText(property.getValue());
			return convertView;

		}
	}
	
	/**
	 * This screen shows no action bar.
	 */
	@Override
    public void handleActionBar() throws Exception {
        getSupportActionBar().hide();
	}
}
