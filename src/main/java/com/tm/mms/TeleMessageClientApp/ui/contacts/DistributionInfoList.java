/*
 * Displays the members of one distribution list in a ListView. onCreate reads the list id and name
 * from the launching intent and loads that list's member server contact ids from the
 * distribution-members provider. It then resolves those ids into Contact objects with a second
 * query on the contacts provider and hands them to InfoArrayAdapter. A non-selectable header row
 * showing the member count sits above the rows, so click positions are shifted by one before
 * indexing the adapter's contacts. Tapping a member opens a dialog offering view, call and message
 * actions.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;

/**
 * Shows the members of a distribution list.
 */
public class DistributionInfoList extends InfoListActivity
{
	private static final String TAG = "DistributionInfoList";

	public static final String ID = "id";
	public static final String NAME = "name";
	private InfoArrayAdapter mAdapter;
	private long _distributionId;
	private String _distributionName;
	private ArrayList<Long> _contactsServerIds;

	private TextView mListName;
	private Button mAddContacts;
	private ListView mListView;
	private LinearLayout headerView;
	private ImageButton edit, edit2;

	private ImageView groupImage;
	private EditText editListName;
	private RelativeLayout groupNameEdit;
	private TextView mRecipentNum;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 is used when the extra is absent and is passed unchanged into the members query.
		_distributionId = getIntent().getLongExtra (ID, -1);
		_distributionName = getIntent().getStringExtra (NAME);

		// Must run after the extras are read, because it fills the name field from
		// _distributionName, and before the adapter and header, because it sets the content view
		// and finds mListView.
		initResources();

		_contactsServerIds =  getAllContactsOnDistribution(_distributionId);

		mAdapter = new InfoArrayAdapter(getApplicationContext(), getServerContactsData(_contactsServerIds));

		// The header is added before setAdapter, which older Android versions require; its count
		// comes from the adapter, so rows dropped during loading are not counted.
		initHeaderView(mAdapter.getCount());

		mListView.setAdapter(mAdapter);
	}

	/**
	 * Builds one placeholder per id, so for two ids the selection becomes "( contact_type=1 ) AND
	 * ( local_raw_id = ? OR local_raw_id = ? ) ". An empty id list skips the query and returns an
	 * empty list.
	 */
	private ArrayList<Contact> getServerContactsData(ArrayList<Long> _contactsServerIds) {

		ArrayList<Contact>  _contacts= new  ArrayList<Contact>();
		StringBuffer sb = new StringBuffer();

		if (_contactsServerIds.size() != 0) {

			for (int i =0; i< _contactsServerIds.size();i++){
				if (i!=_contactsServerIds.size()-1)
					sb.append("local_raw_id" + " = ? OR " );
				else
					sb.append("local_raw_id"+ " = ? ) ");
			}

			String selection = "( " + "contact_type" + "="+ 1;


			if (sb.length() > 0)
			{
				// Closes the contact_type group and opens the id group, whose closing parenthesis
				// was appended with the last placeholder.
				selection += " ) AND ( " + sb.toString();
			}
			else
				selection += " ) ";

			// Arguments follow the id list order, so each one binds to the matching placeholder.
			String[] args = new String[_contactsServerIds.size()];

			for (int i =0; i< _contactsServerIds.size();i++){
				args[i] = _contactsServerIds.get(i).toString();
			}

			// Rows come back sorted by display_name, which fixes the order shown in the list.
			Cursor cursor = SqliteWrapper.query (this, getContentResolver (), TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
					null, selection, args, "display_name");

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					do
					{
						String num =  cursor.getString(cursor.getColumnIndex("mobile"));

						// Rows with an empty mobile value are skipped, so the result can hold
						// fewer contacts than there are ids.
						if (!num.equals("")) {

							Contact cont = Contact.get(num, true);
							_contacts.add(cont);
						}

					} while (cursor.moveToNext());

				}

				cursor.close();
			}
		}

		return _contacts;
	}

	private void initResources()
	{
		setContentView(R.layout.info_list_screen);

		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		mListView = (ListView) findViewById(R.id.broadcastListView);
		edit = (ImageButton) findViewById(R.id.changeGroupName);
		edit.setVisibility(View.GONE);
		edit2 = (ImageButton) findViewById(R.id.change_name_ok);
		edit2.setVisibility(View.GONE);
		groupImage = (ImageView)  findViewById(R.id.groupImage);
		editListName = (EditText)  findViewById(R.id.edit_display_name);
		editListName.setText(_distributionName);
		groupNameEdit = (RelativeLayout)  findViewById(R.id.group_name_and_edit);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// The header occupies row 0, so list position 3 maps to contacts index 2.
				int actualPos;

				// position 0 is the list header
				if (position > 0)
					actualPos = position - 1;
				else
					actualPos = position;

				final String name = mAdapter.contacts.get(actualPos).getName();
				final String num = mAdapter.contacts.get(actualPos).getNumber();
				// The order of these labels must match switch cases 0, 1 and 2 in onClick below.
				String[] items =  new String[] {"View " +  name,"Call " +  name,"Message " + name};
				new AlertDialog.Builder(DistributionInfoList.this)
						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i;
								switch (which) {
									case 0:
										i = new Intent(DistributionInfoList.this, ContactDetailsActivity.class);
										i.putExtra("num", num);
										// Tells the details screen whether the number belongs to a
										// stored contact.
										i.putExtra("isDbContact", Contact.get(num, true).existsInDatabase());
										startActivity(i);
										break;
									case 1:
										// ACTION_DIAL opens the dialer with the number filled in,
										// leaving the user to place the call.
										String phno = "tel:" + num;
										i = new Intent(Intent.ACTION_DIAL, Uri.parse(phno));
										startActivity(i);
										break;
									case 2:
										Conversation conv = Conversation.getConversation(DistributionInfoList.this,num,true);
										startActivity(ComposeMessageActivity.createIntent(DistributionInfoList.this, conv,
												206, null));
										break;
								}
							}
						}).show();
			}
		});

	}

	/**
	 * Collects server_contact_id from every member row of the given list, in cursor order. It
	 * returns an empty list when the cursor is null or has no rows. getServerContactsData matches
	 * these ids against the local_raw_id column.
	 */
	public ArrayList<Long> getAllContactsOnDistribution(long id) {

		ArrayList<Long>  _contacts= new  ArrayList<Long>();

		String selection = "distribution_id"
				+ " = ?";

		Cursor c = SqliteWrapper.query(getBaseContext(),
				getContentResolver(), TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI,
				null, selection, new String[] {Long.toString(id)}, "");

		if (c != null) {

			while ( c.moveToNext()) {

				long num =  c.getLong(c.getColumnIndex("server_contact_id"));
				_contacts.add(num);
			}
			c.close();
		}

		return _contacts;
	}

	/**
	 * Visibility is set on every bind because recycled row views may carry state from an earlier
	 * row.
	 */
	private void setLettersAndImage(Contact current, ViewHolder viewHolder) {

		viewHolder.letters.setVisibility(View.VISIBLE);
		viewHolder.letters.setText(CommonUtils.getInstance(this).getTwoLettersName(current.getName()));
		int resourceColor = getCircleHashBased(current.getName());
		viewHolder.contactColor.setImageResource(resourceColor);
		viewHolder.tmIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps its own reference to the list it passes to ArrayAdapter, so changing contacts changes
	 * what getCount and getView see.
	 */
	public class InfoArrayAdapter extends ArrayAdapter<Contact>
	{
		private final Context context;
		private final ArrayList<Contact> contacts;

		public InfoArrayAdapter(Context context,
								ArrayList<Contact> contacts)
		{
			super(context, R.layout.contact_list_item_group, contacts);
			this.context = context;
			this.contacts = contacts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// convertView is reused when present, and the ViewHolder stored in its tag avoids
			// repeated findViewById calls.
			View rowView = convertView;


			// reuse views
			if (rowView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.contact_list_item_group,
						parent, false);

				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.contactName = (TextView) rowView
						.findViewById(R.id.contact_group_name);
				viewHolder.contactNumber = (TextView) rowView
						.findViewById(R.id.contact_group_phone);
				viewHolder.contactColor =  (ImageView) rowView.findViewById(R.id.avatar_color);
				viewHolder.letters =  (TextView) rowView.findViewById(R.id.senderInitials2);
				viewHolder.adminField = (TextView) rowView
						.findViewById(R.id.admin_field);

				viewHolder.tmIcon = (ImageView) rowView
						.findViewById(R.id.conversation_type_icon);

				rowView.setTag(viewHolder);

				// Gravity and text direction are set only once, when the row is inflated. The
				// number is forced left to right so digits keep their order in right-to-left
				// layouts.
				viewHolder.contactName.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
				viewHolder.contactNumber.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
				viewHolder.contactNumber.setTextDirection(View.TEXT_DIRECTION_LTR);

			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			Contact currentContact = contacts.get(position);
			holder.contactName.setText(currentContact.getName());
			holder.contactNumber.setText(currentContact.getNumber());
			setLettersAndImage(currentContact,holder);
			// INVISIBLE keeps the admin field's space in the row layout while hiding it.
			holder.adminField.setVisibility(View.INVISIBLE);

			return rowView;
		}

		public void addContacts(ArrayList<Contact> cons) {

			// Appends to the shared list, and notifyDataSetChanged makes the ListView redraw with
			// the new count.
			contacts.addAll(cons);
			notifyDataSetChanged();
		}

		public void reloadContacts(ArrayList<Contact> cons) {

			// clear runs before addAll, so cons must not be the adapter's own list or the result
			// would be empty.
			contacts.clear();
			contacts.addAll(cons);

			notifyDataSetChanged();
		}

	}

	@Override
	public void handleActionBar() {
		// Shows the up arrow, sets the screen title and colours the back button black.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.distribution_contact_info);
		changeBackButtonColor("#000000");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without inflating any menu, so no menu items appear.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}

	private void initHeaderView(int num) {

		headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.contact_info_header, null);
		TextView tv = (TextView) headerView.findViewById(R.id.participants);

		// The member count fills the numeric placeholder in the participants string.
		String  headerMsg = String.format(getString(R.string.participants_of_global_group), num);
		tv.setText(headerMsg);
		// isSelectable is false, so the header row does not take clicks, and headerView is used as
		// its data object.
		mListView.addHeaderView(headerView, headerView, false);
	}
}
