/*
 * Shows the delivery status of one message: the message is rebuilt from intent extras into a
 * header row, and a list below it shows who has it. For group conversations, three async
 * content-provider queries run in a fixed chain (read, then delivered, then sent), each result
 * sorted by device value. Those results are joined with a small header cursor into one merged
 * cursor for the contacts adapter. One-on-one messages get a single query whose read and delivered
 * dates fill a two-row array adapter. Status broadcasts carrying the same server id rerun the
 * queries. Adapter clicks rebuild the merged cursor from the three cached cursors with wider
 * limits.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMMsgStatusContactsMergeCursor;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMSortedContactsCursor;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageStatusDetailsActivity extends ActivityBase implements
		AdapterView.OnItemClickListener, CursorMsgStatusContactsAdapter.IAdapterListner {
	protected static final String READ_BY = "Read by";
	protected static final String DELIVERED_TO = "Delivered to";
	protected static final String SENT_TO = "Sent to";
	private ListView mListView = null;
	private ChatListItem mChatListItem = null;
	private MessageItem mMsgItem = null;
	private Cursor mReadCursor;
	private Cursor mDeliveredCursor;
	private Cursor mSentCursor;
	private MatrixCursor mHeadersCursor;
	private TMMsgStatusContactsMergeCursor mMergeCursor;
	private CursorMsgStatusContactsAdapter mContactsAdapter = null;
	private MsgStatusOneOnOneArrayAdapter mOneOnOneAdapter;
	/**
	 * Read and delivered flags only ever turn true here; the sent flag is toggled; all three feed
	 * createStatusContactsMergeCursor.
	 */
	private boolean isShowCompleteListReadClicked = false;
	private boolean isShowCompleteListDeliveredClicked = false;
	private boolean isShowSentContacts = false;
	// true while the read/delivered/sent query chain is running
	private boolean inWork = false;
	// a status update arrived during a running query chain; rerun it when done
	private boolean doAgain = false;

	/**
	 * Local message id taken from the "message_id" extra; the status queries use mServerId
	 * instead.
	 */
	private long mMsgIdSelected;

	/**
	 * Server id from the intent; every status query filters on it and incoming broadcasts are
	 * matched against it.
	 */
	private long mServerId;

	/**
	 * These values serve both as AsyncQueryHandler tokens and as the switch keys in
	 * startQueryStatuses and onQueryComplete.
	 */
	private static final int READ_QUERY = 1;
	private static final int DELIVER_QUERY = 2;
	private static final int SENT_QUERY = 3;
	private static final int ONE_ON_ONE_QUERY = 4;

	private StatusListQueryHandler mQueryHandler;

	/**
	 * Per-section row cap for the read and delivered lists until the user asks for the complete
	 * list.
	 */
	public static final int SHOW_MAX_READ_DELIVERED_CONTACTS = 50;
	private boolean isGroupConv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_message_details);
		mToolbar = (Toolbar) findViewById(R.id.toolbar_msg_status);
		setSupportActionBar(mToolbar);

		View header = getLayoutInflater().inflate(R.layout.msg_status_header,
				null);
		mChatListItem = (ChatListItem) header
				.findViewById(R.id.chat_list_item);
		mMsgItem = createMsgItemFromIntent();
		// A missing or non-positive "group_id" extra makes this a one-on-one view.
		isGroupConv = getIntent().getLongExtra("group_id", 0) > 0;
		mChatListItem.bind(this, mMsgItem, true, 0, null, false, null);
		mListView = (ListView) findViewById(R.id.msg_read_delivered_list);
		mListView.addHeaderView(header);
		// Group messages get the cursor adapter with no cursor yet; it is filled when the query
		// chain completes. One-on-one messages get their adapter in onQueryComplete instead.
		if (mContactsAdapter == null) {
			mQueryHandler = new StatusListQueryHandler(getContentResolver());
			if (isGroupConv) {
				mContactsAdapter = new CursorMsgStatusContactsAdapter(this,
						null, 0, this);
				mListView.setAdapter(mContactsAdapter);
				mListView.setDivider(null);
				startQueryStatuses(mQueryHandler, READ_QUERY);
			} else {
				startQueryStatuses(mQueryHandler, ONE_ON_ONE_QUERY);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Besides building the item, this sets mMsgIdSelected and mServerId, so it must run before any
	 * status query. Missing numeric extras fall back to -1 or 0.
	 */
	private MessageItem createMsgItemFromIntent() {
		mMsgIdSelected = getIntent().getLongExtra(
				"message_id", 0);
		mServerId = getIntent().getLongExtra("server_id", 0);
		int boxId = getIntent().getIntExtra("box_id", -1);
		String body = getIntent().getStringExtra("body");
		long timeStamp = getIntent().getLongExtra(
				"time_stamp", -1);
		String address = getIntent().getStringExtra(
				"address");
		String type = getIntent().getStringExtra("type");
		int tmIPsendStatus = getIntent().getIntExtra(
				"tm_ip_send_status", -1);
		int messageType = getIntent().getIntExtra("message_type",
				-1);
		int attachmentType = getIntent().getIntExtra(
				"attachment_type", -1);
		int messageSize = getIntent().getIntExtra(
				"message_size", -1);
		String subject = getIntent().getStringExtra("subject");
		Uri messageUri = getIntent().getParcelableExtra(
				"message_uri");
		boolean isLocked = getIntent().getBooleanExtra(
				"is_locked_message", false);
		MessageItem msgItem = new MessageItem(this, type,
				mMsgIdSelected, boxId, address, body, timeStamp, mServerId);
		msgItem.setTmMsgType(2);
		msgItem._tmIPsendStatus = tmIPsendStatus;
		msgItem.mMessageType = messageType;
		msgItem.mMessageSize = messageSize;
		msgItem.mLocked = isLocked;
		msgItem.setmSubject(subject);
		msgItem.setmAttachmentType(attachmentType);
		msgItem.setmMessageUri(messageUri);
		// The long thread id is narrowed to int, so values outside the int range would wrap.
		msgItem.setThreadId((int) getIntent().getLongExtra(
				"thread_id", 0));
		return msgItem;
	}

	@Override
	public void handleActionBar() throws Exception {
		changeBackButtonColor("#000000");
		String title = getString(R.string.message_details);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Up navigation behaves like back; the event still falls through to the superclass.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Event code REFRESH_MSG_STATUS_DETAILS and the misspelled "msg_staus_updated" key must match handleBackgroundEvent.
	 * msgId is stored under "server_id", so callers must pass the server id.
	 */
	public static void sendBroadcastStatusUpdate(Context context, long msgId,
			int msgStatus) {
		// Payload layout: the event code goes under "EXTRA" and the id and status bundle under
		// "EXTRA_DATA".
		Intent updateIntent = new Intent("com.tm.mms.BACKGROUND_EVENT");
		updateIntent.putExtra("EXTRA", IActivity.REFRESH_MSG_STATUS_DETAILS);
		Bundle bundle = new Bundle();
		bundle.putLong("server_id", msgId);
		bundle.putInt("msg_staus_updated", msgStatus);
		updateIntent.putExtra("EXTRA_DATA", bundle);
		context.sendBroadcast(updateIntent);
	}

	/**
	 * Only events whose "server_id" equals this message's server id are acted on. A status of 0 or
	 * a missing status leaves the header item unchanged but still triggers a re-query.
	 */
	@Override
	public void handleBackgroundEvent(int typeOfEvent, Bundle extra) {
		if (typeOfEvent == IActivity.REFRESH_MSG_STATUS_DETAILS) {
			if (extra.getLong("server_id") == mServerId) {
				Log.d("MessageStatusDetailsActivity ",
						" update msg status id = " + mServerId);
				if (extra.getInt("msg_staus_updated") > 0) {
					mMsgItem._tmIPsendStatus = extra
							.getInt("msg_staus_updated");
					mChatListItem.bind(this, mMsgItem, true, 0, null, false, null);
				}
				// The branch here follows the message item's own group check, not the isGroupConv
				// value computed in onCreate.
				if (mMsgItem.isGroupMessage()) {
					if (!inWork) {
						startQueryStatuses(mQueryHandler, READ_QUERY);
					} else {
						doAgain = true;
					}
				} else {
					// The one-on-one adapter is dropped and replaced when the new query completes.
					mOneOnOneAdapter = null;
					startQueryStatuses(mQueryHandler, ONE_ON_ONE_QUERY);
				}
			}
		}
	}

	/**
	 * Returns true only when the read-path query returns at least one row for this id. An empty or
	 * null cursor gives false.
	 */
	public static boolean doesMsgSupportStatus(Context context, long msgId) {
		boolean ret = false;
		String selection = "msg_id=" + msgId;
		Uri uri = TMAppContentProvider.TM_MESSAGE_STATUS_READ_PATH_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, null,
				selection, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				ret = true;
			} else {
				ret = false;
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Builds "msg_id=<server id>" plus a per-token filter on the two date columns. Read rows have
	 * a nonzero read date; delivered rows have a delivered date but no read date; sent rows have
	 * neither. So the three sets cannot overlap on those columns. For example, server id 77 with
	 * DELIVER_QUERY gives "msg_id=77 AND  (msg_status_delivered_date != 0 AND msg_status_read_date
	 * = 0)". The one-on-one token uses the general status URI with no date filter. The token comes
	 * back unchanged in onQueryComplete.
	 */
	public void startQueryStatuses(AsyncQueryHandler handler, int callerID) {
		inWork = true;
		Uri uri;
		String selection = "msg_id=" + mServerId;

		StringBuilder sb = new StringBuilder();
		sb.append(selection);
		switch (callerID) {
		case READ_QUERY:
			uri = TMAppContentProvider.TM_MESSAGE_STATUS_READ_PATH_CONTENT_URI;
			sb.append(" AND  (" + "msg_status_read_date"
					+ " != 0)");
			break;
		case DELIVER_QUERY:
			uri = TMAppContentProvider.TM_MESSAGE_STATUS_DELIVERED_PATH_CONTENT_URI;
			sb.append(" AND  (" + "msg_status_delivered_date"
					+ " != 0 AND "
					+ "msg_status_read_date" + " = 0)");
			break;
		case SENT_QUERY:
			uri = TMAppContentProvider.TM_MESSAGE_STATUS_SENT_PATH_CONTENT_URI;
			sb.append(" AND  (" + "msg_status_delivered_date"
					+ " = 0 AND "
					+ "msg_status_read_date" + " = 0)");
			break;
		default:
			uri = TMAppContentProvider.TM_MESSAGE_STATUS_PATH_CONTENT_URI;
			break;
		}
		selection = sb.toString();
		handler.startQuery(callerID, null, uri, null, selection, null, null);
	}

	/**
	 * AsyncQueryHandler runs each query on a worker thread and delivers onQueryComplete on the
	 * thread that created it, here the UI thread from onCreate.
	 */
	private final class StatusListQueryHandler extends AsyncQueryHandler {
		public StatusListQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case READ_QUERY:
				// Each step wraps its result sorted by "device_value" and only then starts the
				// next query, so the three cursors are always filled in order read, delivered,
				// sent.
				mReadCursor = new TMSortedContactsCursor(
						new Cursor[] { cursor }, "device_value");
				startQueryStatuses(mQueryHandler, DELIVER_QUERY);
				break;
			case DELIVER_QUERY:
				mDeliveredCursor = new TMSortedContactsCursor(
						new Cursor[] { cursor }, "device_value");
				startQueryStatuses(mQueryHandler, SENT_QUERY);
				break;
			case SENT_QUERY:
				mSentCursor = new TMSortedContactsCursor(
						new Cursor[] { cursor }, "device_value");

				int readCount = mReadCursor.getCount();
				int deliveredCount = mDeliveredCursor.getCount();
				int sentCount = mSentCursor.getCount();

				int countAllContacts = readCount + deliveredCount + sentCount;

				// With nothing delivered or sent, only the read header is shown; with nothing
				// sent, read and delivered headers are shown; otherwise all three are shown. In
				// that last case the delivered header appears even when its count is 0, e.g. read
				// 3, delivered 0, sent 2 gives 3 headers.
				int headerCount = 1;
				if (deliveredCount == 0 && sentCount == 0) {
					headerCount = 1;
				} else if (sentCount == 0) {
					headerCount = 2;
				} else {
					headerCount = 3;
				}

				// Sent contacts start hidden, and the total includes the header rows. For example,
				// read 120, delivered 10 and sent 5 give 50 + 10 + 0 + 3 = 63 rows.
				int readCountToShow = readCount > SHOW_MAX_READ_DELIVERED_CONTACTS ? SHOW_MAX_READ_DELIVERED_CONTACTS
						: readCount;
				int deliveredCountToShow = deliveredCount > SHOW_MAX_READ_DELIVERED_CONTACTS ? SHOW_MAX_READ_DELIVERED_CONTACTS
						: deliveredCount;
				int sentCountToShow = 0;
				int countAllToShow = readCountToShow + deliveredCountToShow
						+ sentCountToShow + headerCount;

				// create headers cursor: view type, title, count, remaining count, header index
				mHeadersCursor = new MatrixCursor(
						TMMsgStatusContactsMergeCursor.PROJECTION_STATUS_TITLES);
				// The remaining-count column for read is everyone not yet read. With 120 read, 10
				// delivered and 5 sent that is 15; the delivered header gets 5 and the sent header
				// always gets 0.
				mHeadersCursor
						.addRow(new Object[] {
								1,
								getString(R.string.read_by_title), readCount,
								countAllContacts - readCount,
								0 });
				if (headerCount >= 2) {
					mHeadersCursor
							.addRow(new Object[] {
									2,
									getString(R.string.delivered_to_title),
									deliveredCount,
									countAllContacts - readCount
											- deliveredCount,
									1 });
				}
				if (headerCount == 3) {
					mHeadersCursor
							.addRow(new Object[] {
									3,
									getString(R.string.sent_to_title),
									sentCount,
									0,
									2 });
				}

				mMergeCursor = TMMsgStatusContactsMergeCursor
						.joinMsgStatusCursors(mReadCursor, mDeliveredCursor,
								mSentCursor, mHeadersCursor, readCountToShow,
								deliveredCountToShow, sentCountToShow,
								countAllToShow);
				// The adapter receives the merged cursor both as its cursor and through
				// setMergeCursor.
				mContactsAdapter.changeCursor(mMergeCursor);
				mContactsAdapter.setMergeCursor(mMergeCursor);
				// The chain is marked idle only here. If an update arrived while it ran, one more
				// full chain starts.
				inWork = false;
				if (doAgain){
					doAgain = false;
					startQueryStatuses(mQueryHandler, READ_QUERY);
				}
				break;
			case ONE_ON_ONE_QUERY:
				// Only the first row's dates are used, and the cursor is closed before the adapter
				// is built. A date of 0 or less shows "----".
				cursor.moveToPosition(0);
				long readDate = cursor.getLong(cursor
						.getColumnIndex("msg_status_read_date"));
				long deliveredDate = cursor
						.getLong(cursor
								.getColumnIndex("msg_status_delivered_date"));
				cursor.close();
				ArrayList<String> array = new ArrayList<String>();
				String readDisplay = readDate > 0 ? getDisplayDate(
						MessageStatusDetailsActivity.this, readDate) : "----";
				String deliveredDisplay = deliveredDate > 0 ? getDisplayDate(
						MessageStatusDetailsActivity.this, deliveredDate)
						: "----";
				// List order matters: index 0 is read and index 1 is delivered, matching the
				// adapter's row positions.
				array.add(readDisplay);
				array.add(deliveredDisplay);
				mOneOnOneAdapter = new MsgStatusOneOnOneArrayAdapter(
						MessageStatusDetailsActivity.this, array);
				mListView.setAdapter(mOneOnOneAdapter);
				mListView.setDivider(null);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public boolean isShowCompleteListReadClicked() {
		return isShowCompleteListReadClicked;
	}

	public boolean isShowCompleteListDeliveredClicked() {
		return isShowCompleteListDeliveredClicked;
	}

	/**
	 * Today's times read as the localized "today" string plus "h:mm a". Other days use "MMM d,
	 * h:mm a", formatted in the default locale and time zone.
	 */
	public static String getDisplayDate(Context context, long milis) {
		String display;

		Date date = new Date(milis);
		if (DateUtils.isToday(milis)) {
			SimpleDateFormat formatterTime = new SimpleDateFormat("h:mm a");
			display = context.getString(R.string.today) + ", "
					+ formatterTime.format(date);
		} else {
			SimpleDateFormat formatterTime = new SimpleDateFormat("h:mm a");
			SimpleDateFormat formatterDate = new SimpleDateFormat("MMM d");
			display = formatterDate.format(date) + ", "
					+ formatterTime.format(date);
		}
		return display;
	}

	// 0: show complete read list, 1: show complete delivered list, 5: toggle sent contacts
	@Override
	public void onClick(int position) {
		// Position 0 and 1 only widen their lists; there is no path back to the capped view.
		// Position 5 flips the sent section. Any other position still rebuilds the cursor
		// unchanged.
		if (position == 0) {
			isShowCompleteListReadClicked = true;
		} else if (position == 1) {
			isShowCompleteListDeliveredClicked = true;
		} else if (position == 5) {
			isShowSentContacts = !isShowSentContacts;
		}
		// The cached cursors are reused rather than re-queried, and swapCursor replaces the
		// adapter's cursor.
		mMergeCursor = createStatusContactsMergeCursor();
		mContactsAdapter.swapCursor(mMergeCursor);
		mContactsAdapter.setMergeCursor(mMergeCursor);
	}

	/**
	 * Repeats the header and limit rules from onQueryComplete but honors the click flags, and
	 * reuses the header cursor from the last completed chain. The read, delivered and sent cursors
	 * must already exist. For example, with read 120 expanded and sent shown (delivered 10, sent
	 * 5), the total is 120 + 10 + 5 + 3 = 138 rows.
	 */
	private TMMsgStatusContactsMergeCursor createStatusContactsMergeCursor() {
		int readCount = mReadCursor.getCount();
		int deliveredCount = mDeliveredCursor.getCount();
		int sentCount = mSentCursor.getCount();

		int headerCount = 1;
		if (deliveredCount == 0 && sentCount == 0) {
			headerCount = 1;
		} else if (sentCount == 0) {
			headerCount = 2;
		} else {
			headerCount = 3;
		}

		int readCountToShow = isShowCompleteListReadClicked ? readCount
				: (readCount > SHOW_MAX_READ_DELIVERED_CONTACTS ? SHOW_MAX_READ_DELIVERED_CONTACTS
						: readCount);
		int deliveredCountToShow = isShowCompleteListDeliveredClicked ? deliveredCount
				: (deliveredCount > SHOW_MAX_READ_DELIVERED_CONTACTS ? SHOW_MAX_READ_DELIVERED_CONTACTS
						: deliveredCount);
		int sentCountToShow = isShowSentContacts ? sentCount : 0;
		int countAllToShow = readCountToShow + deliveredCountToShow
				+ sentCountToShow + headerCount;

		return TMMsgStatusContactsMergeCursor.joinMsgStatusCursors(mReadCursor,
				mDeliveredCursor, mSentCursor, mHeadersCursor, readCountToShow,
				deliveredCountToShow, sentCountToShow, countAllToShow);
	}

	public boolean isShowSentContacts() {
		return isShowSentContacts;
	}

	/**
	 * Passes -1 as the row layout because getView inflates its own layout. Position 0 renders the
	 * read row and every other position renders the delivered row; a new view is inflated on each
	 * call, ignoring convertView.
	 */
	private class MsgStatusOneOnOneArrayAdapter extends ArrayAdapter<String> {
		private final Context mContext;
		private final ArrayList<String> mValues;

		public MsgStatusOneOnOneArrayAdapter(Context context,
				ArrayList<String> array) {
			super(context, -1, array);
			mContext = context;
			mValues = array;
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(
					R.layout.msg_status_list_one_to_one_item, null, false);
			TextView status = (TextView) rowView
					.findViewById(R.id.msg_list_status);
			TextView date = (TextView) rowView
					.findViewById(R.id.msg_list_contact_date);
			ImageView statusIcon = (ImageView) rowView
					.findViewById(R.id.status_icon);
			if (position == 0) {
				status.setText(R.string.read_status);
				date.setText(mValues.get(0));
				statusIcon
						.setImageResource(R.drawable.statuses_chatstatusesdelivered_header_one_on_one);
			} else {
				status.setText(R.string.deliverd_status);
				date.setText(mValues.get(1));
				statusIcon
						.setImageResource(R.drawable.statuses_chatstatusesdelivered_gray_header_one_on_one);
			}
			return rowView;
		}
	}

	@Override
	public boolean registerBackgroundEvent() {
		return true;
	}

}
