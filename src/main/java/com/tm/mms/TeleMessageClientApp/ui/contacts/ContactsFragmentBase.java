/*
 * Shows contacts in a list whose cursor comes from a query that a subclass supplies. The user
 * ticks recipients, and each pick or removal is reported to the host activity through
 * OnContactsInteractionListener. The host's search string drives the query builders here, which
 * cover device phones, company contacts and distribution lists. onLoadFinished swaps the result
 * into ContactsAdapter, which binds each row with selection colors, search highlight, a photo or
 * initials, and an alphabet or invite header. Reloads go through restartLoader, which uses the
 * static loaderInWork and loadAgain flags shared by all instances: one load runs and one more
 * request can be queued. handleFinishLoad releases the flag and runs the queued request.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.IRecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply getFirstQuery and may override getSecondQuery, getRawId, getMobileString and
 * shouldShowSelectedIcon. The host activity must implement both listener interfaces and
 * IRecipientsEditor, or attaching and creating throw ClassCastException.
 */
abstract public class ContactsFragmentBase extends ListFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id of the main list. onCreateLoader maps only this id to getFirstQuery, and
	 * onLoadFinished swaps only cursors from this id into the adapter.
	 */
	public static final int First_Query = 11;
	private static final String TAG = "ContactsFragmentBase";
	protected OnContactsInteractionListener mOnContactSelectedListener;
	protected OnContactClickedListener mOnContactClickedListener;

	/**
	 * Set by onLoadFinished when the cursor is null or empty, so that onResume can apply the last
	 * load result to the empty-list view again.
	 */
	protected boolean mShowNoContacts;
	protected ContactsAdapter mAdapter;

	/**
	 * Built in the adapter constructor and given each new cursor by the adapter's swapCursor. It
	 * reads sort keys from column index ContactsQuery.SORT_KEY of whatever cursor it holds.
	 */
	private AlphabetIndexer mAlphabetIndexer;

	/**
	 * Search text of the last finished main load. handleReuseCursor compares it with the host's
	 * current search to decide whether a kept cursor still matches.
	 */
	protected String mSearchString;
	private LayoutInflater mInflater; // Stores the layout inflater
	protected final String NUMBER_OF_SELECTED_CONTACTS = "NUMBER_OF_SELECTED_CONTACTS";
	/**
	 * Number of recipients chosen so far, including members of groups already chosen, which
	 * onCreate adds. onItemClick refuses new picks once it reaches 99.
	 */
	protected long _numberOfSelectedContacts = 0;

	/**
	 * Editing mode taken from the IRecipientsEditor host, or from the saved bundle. onItemClick
	 * and initializeView compare it with fixed values, and the company queries pass it to
	 * SearchContactsUtils.
	 */
	protected int _state = -1;
	public ImageRoundedDrawableLoader mImageLoader;
	/**
	 * Static, so every instance in the process shares it: true while a load started through
	 * restartLoader has not finished.
	 */
	public static boolean loaderInWork = false;
	/**
	 * Static flag for a reload that was asked for while a load was busy or the fragment was not
	 * added. handleFinishLoad turns it into a single restart.
	 */
	public static boolean loadAgain = false;
	/**
	 * One span object is shared by all rows to highlight the matching part of a name. It is
	 * created in the adapter constructor.
	 */
	protected TextAppearanceSpan highlightTextSpan;
	protected boolean showAlphaSeperator = true;
	/**
	 * Default row layout and TM icon drawable. Subclasses change them through the setters below;
	 * newView and initializeView read them when rows are inflated and bound.
	 */
	protected int layoutId = R.layout.contact_list_item_add_contacts;
	protected int tmDrawableId = R.drawable.ic_ab_sslogocompany;

	/**
	 * Builds the loader for First_Query and is called from onCreateLoader.
	 */
	protected abstract CursorLoader getFirstQuery();

	/**
	 * Default row id, read from Contacts._ID of the cursor's current row. Subclasses whose cursors
	 * use another id column override it.
	 */
	protected long getRawId(Cursor data) {
		return data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
	}

	/**
	 * Fragment.getContext exists only from API 23, so older devices fall back to the activity.
	 */
	@Override
	public Context getContext() {
		if (CommonUtils.IsApi23AndAbove()) {
			return super.getContext();
		} else {
			return getActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		mShowNoContacts = false;
		// Instantiates an adapter to store contact names
		mAdapter = new ContactsAdapter(getActivity());
		// Throws ClassCastException when the host activity does not implement IRecipientsEditor.
		_state = ((IRecipientsEditor) getActivity()).getState();
		// A saved bundle overrides both the count and the host's state, so a recreated fragment
		// keeps the values it had.
		if (savedInstanceState != null) {
			_numberOfSelectedContacts = savedInstanceState
					.getLong(NUMBER_OF_SELECTED_CONTACTS);
			_state = savedInstanceState.getInt("state");
		}
		// The theme's list item height serves as the square size that avatar photos are decoded
		// to.
		mImageLoader = new ImageRoundedDrawableLoader(getActivity(),
				getListPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// This gets called in a background thread and passed the data
				// from ImageLoader.loadImage().
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};
		// Set a default loading image
		mImageLoader.setLoadingImage(R.drawable.unknown_contact);

		// Add a cache to the image loader
		mImageLoader.addImageCache(getActivity().getFragmentManager(), 0.1f);

		// onAttach runs before onCreate, so the listener is already set here. Members of groups
		// already chosen count toward the 99 limit.
		_numberOfSelectedContacts += mOnContactSelectedListener
				.getGroupContactCount();
		// Asks the host to prepare its options menu again after the count changed.
		getActivity().invalidateOptionsMenu();

	}

	@Override
	public void onResume() {
		// Applies the last load result to the empty-list view. getView must already be non-null at
		// this point.
		if (mShowNoContacts) {
			View noContacts = this.getView().findViewById(R.id.no_contacts);
			if (noContacts != null) {
				noContacts.setVisibility(View.VISIBLE);
			}
		} else {
			View noContacts = this.getView().findViewById(R.id.no_contacts);
			if (noContacts != null) {
				noContacts.setVisibility(View.GONE);
			}
		}
		super.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// On the home button
		case android.R.id.home:
			// The home button closes the whole host activity.
			getActivity().finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
	 * metrics. For example, 64dp at density 2 gives 128 pixels.
	 */
	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();
		// Resolve list item preferred height theme attribute into typedValue
		getActivity().getTheme().resolveAttribute(
				android.R.attr.listPreferredItemHeight, typedValue, true);

		final DisplayMetrics metrics = new DisplayMetrics();
		// Get spec defined dimensions
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return (int) typedValue.getDimension(metrics);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setBackgroundColor(
				getActivity().getResources().getColor(R.color.transparent));
	}

	/**
	 * Runs on the image loader's worker thread with a photo URI string taken from the cursor. It
	 * returns null when the fragment is detached, when the stream cannot be opened, or when
	 * decoding runs out of memory.
	 */
	@SuppressWarnings("resource")
	private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {

		// By the time the background work runs, the fragment may be detached, and getActivity
		// would then be null.
		if (!isAdded() || getActivity() == null) {
			return null;
		}

		Bitmap avatarBitmap;

		Uri thumbUri = Uri.parse(photoData);
		InputStream avatarDataStream = null;
		try {
			avatarDataStream = getActivity().getContentResolver()
					.openInputStream(thumbUri);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Avatar is null
		}
		if (avatarDataStream != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			options.inSampleSize = ImageLoader.calculateInSampleSize(options,
					imageSize, imageSize);
			options.inJustDecodeBounds = false;
			try {
				avatarBitmap = BitmapFactory.decodeStream(avatarDataStream,
						null, options);
				return avatarBitmap;
			} catch (OutOfMemoryError e) {
				Log.e(TAG,
						"catch an OutOfMemoryError: bitmap size exceeds VM budget");
				return null;
			} finally {
				// The stream is closed whether decoding returns or throws.
				CommonUtils.closeQuietly(avatarDataStream);
			}
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle bundle) {
		return layoutInflater.inflate(R.layout.contact_list_fragment,
				viewGroup, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
		getListView().setDivider(null);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

				// Starting a touch scroll hides the soft keyboard.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					CommonUtils.DismissKeyboard(getActivity()
							.getBaseContext(), getListView()
							.getWindowToken());
				}

				if (scrollState == SCROLL_STATE_FLING) {
					// Pause fetcher to ensure smoother scrolling when flinging
					mImageLoader.setPauseWork(true);
				} else {
					// Every other scroll state, idle included, lets photo loading resume.
					mImageLoader.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});

		// Multiple choice lets setItemChecked mark several rows at once.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Runs after the adapter is attached, so a cursor the loader already holds can be kept
		// instead of querying again every time.
		handleReuseCursor();
	}

	/**
	 * Rebinds the visible rows from the current cursor without querying again.
	 */
	public void reloadListView() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Goes through restartLoader, so the request is queued rather than started while another load
	 * is running.
	 */
	public void forceReloadCursor() {
		restartLoader(First_Query, null, this);
	}

	/**
	 * Restarts when there is no loader yet, or when the host's search differs from the search the
	 * current cursor answers; empty and null count as equal. For example, saved "an" with host
	 * "ann" restarts, while saved null with host "" keeps the cursor, and so does "an" with "an".
	 */
	protected void handleReuseCursor() {
		if (getLoaderManager().getLoader(First_Query) != null) {
			String activitySearch = mOnContactSelectedListener.getSearchString();
			if (StringUtils.isEmpty(activitySearch)) {
				if (!StringUtils.isEmpty(mSearchString)) {
					restartLoader(First_Query, null, this);
				}
			} else if (StringUtils.isEmpty(mSearchString)) {
				restartLoader(First_Query, null, this);
			} else if (!mSearchString.equals(activitySearch)) {
				restartLoader(First_Query, null, this);
			}
		} else {
			restartLoader(First_Query, null, this);
		}

	}

	/**
	 * Starts the loader only when the fragment is added and no load is running. Otherwise it sets
	 * loadAgain, so that handleFinishLoad or onAttach retries later. Because both flags are
	 * static, a running load holds back requests from every instance until it finishes.
	 */
	public void restartLoader(int id, Bundle args,
			LoaderManager.LoaderCallbacks<Cursor> callback) {
		if (isAdded() && !loaderInWork) {

			loaderInWork = true;
			getLoaderManager().restartLoader(id, args, callback);
		} else {
			loadAgain = true;
		}
	}

	/**
	 * Picks one of five circle colors from the name's hash, so the same name always gets the same
	 * color. A null name uses hash 0 and gives yellow. Java's % keeps the sign, so a hash of -7
	 * gives -2 and falls to the default, green.
	 */
	private int getCircleHashBased(String name) {
		int nameHash = name == null ? 0 : name.hashCode();
		int mod = nameHash % 5;
		int drawable;
		switch (mod) {
			case (0):
				drawable = R.drawable.button_infocontact_yellow;
				break;
			case (1):
				drawable = R.drawable.button_infocontact_green;
				break;
			case (2):
				drawable = R.drawable.button_infocontact_orange;
				break;
			case (3):
				drawable = R.drawable.button_infocontact_red;
				break;
			case (4):
				drawable = R.drawable.button_infocontact_purple;
				break;
			default:
				drawable = R.drawable.button_infocontact_green;
				break;
		}
		return drawable;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the parent activity implements the listener, register it
		// otherwise throw a ClassCastException
		try {
			// Each of the two casts throws a ClassCastException naming the activity when that
			// interface is missing.
			mOnContactSelectedListener = (OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			// If it doesn't, throw the error
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactsInteractionListener");
		}
		try {
			mOnContactClickedListener = (OnContactClickedListener) activity;
		} catch (ClassCastException e) {
			// If it doesn't, throw the error
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactClickedListener");
		}
		// A reload that was queued earlier is retried here through handleFinishLoad, which also
		// clears the busy flag first.
		if (loadAgain) {
			handleFinishLoad();

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Makes sure a pause set during a fling does not stay in effect after the fragment leaves
		// the foreground.
		mImageLoader.setPauseWork(false);
	}

	/**
	 * By default, selected rows get the check mark and the highlight colors. Returning false hides
	 * the mark and leaves the text colors untouched in onItemClick.
	 */
	public boolean shouldShowSelectedIcon(){
		return true;
	}

	/**
	 * Default number column is Phone.NUMBER; subclasses whose cursors have another shape override
	 * it.
	 */
	public String getMobileString(Cursor cur){
		String number = cur.getString(
				cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		return number;
	}

	/**
	 * in listview click
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		// List positions match cursor rows one to one, so the clicked position selects the row
		// directly.
		Cursor cur = mAdapter.getCursor();
		cur.moveToPosition(position);

		String name = cur.getString(cur
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

		String number = getMobileString(cur);
		long rawId = getRawId(cur);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// isSelected decides between adding and removing, so each click toggles the row.
		if (!mOnContactSelectedListener.isSelected(number, name, rawId, true)) {

			// Caps the selection at 99. The refusal message depends on the mode: group states get
			// the group text, states 4 and 1 get the broadcast text, and all others get the
			// general text.
			if (_numberOfSelectedContacts >= 99) {
				String strMessage;
				if (SearchContactsUtils.isGroupState((_state))) {
					strMessage = getString(R.string.exceeded_maximun_number_group);
				} else if ((_state == 4) || (_state == 1)) {
					strMessage = getString(R.string.exceeded_maximun_number_broadcast);
				} else {
					strMessage = getString(R.string.exceeded_maximun_number);
				}
				CommonUtils.makeToast(getActivity(), strMessage, -1);
			} else {
				// Numbers found in TmContacts are tagged DEVICE_SYNCED_CONTACT. Everything else,
				// an empty number included, is DEVICE_ONLY.
				int type = ContactData.DEVICE_ONLY;
				if (!TextUtils.isEmpty(number) && TmContacts.getInstance(getActivity()).contains(number)) {
					type = ContactData.DEVICE_SYNCED_CONTACT;
				}
				mOnContactSelectedListener.onContactSelected(number, name, rawId, type);
				// Updates the clicked row in place so the change shows without rebinding the list.
				getListView().setItemChecked(position, true);
				ImageView sel = (ImageView) v.findViewById(R.id.selected_contact);
				TextView cname = (TextView) v.findViewById(R.id.contact_name);
				TextView cnumber = (TextView) v.findViewById(R.id.contact_number);
				if (shouldShowSelectedIcon()) {
					cnumber.setTextColor(getResources().getColor(R.color.tm_contact));
					cname.setTextColor(getResources().getColor(R.color.tm_contact));
				}
				sel.setVisibility(shouldShowSelectedIcon() ? View.VISIBLE : View.GONE);
				_numberOfSelectedContacts++;
			}
		} else {
			// Removal always restores the unselected colors and hides the mark, whatever
			// shouldShowSelectedIcon returns.
			mOnContactSelectedListener.onContactRemoved(number, name, rawId);
			getListView().setItemChecked(position, false);

			ImageView sel = (ImageView) v.findViewById(R.id.selected_contact);
			TextView cname = (TextView) v.findViewById(R.id.contact_name);
			TextView cnumber = (TextView) v.findViewById(R.id.contact_number);

			cnumber.setTextColor(getResources().getColor(R.color.contact_color));
			cname.setTextColor(getResources().getColor(R.color.no_tm_contact));
			sel.setVisibility(View.GONE);

			_numberOfSelectedContacts--;
		}
		// Runs after every click, including a refused add, so the host can refresh its menu.
		getActivity().invalidateOptionsMenu();

	}

	/**
	 * Scrolls to the top unless the new search is the same non-empty text as before, then stores
	 * the host's search. For example, "a" then "ab" resets, and "ab" then "ab" keeps the position.
	 * Empty then empty also resets, because the second test is true whenever the stored search is
	 * empty.
	 */
	public void saveSearch() {

		String activitySearch = mOnContactSelectedListener.getSearchString();
		if (StringUtils.isEmpty(activitySearch) && !StringUtils.isEmpty(mSearchString)) {
			resetListSelection();
		} else if (StringUtils.isEmpty(mSearchString) || !mSearchString.equals(activitySearch)) {
			resetListSelection();
		}
		mSearchString = activitySearch;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, final Cursor cursor) {

		// Needs the fragment's view. The empty-list view is updated for finished loads of any id.
		final View contactsList = getView().findViewById(R.id.no_contacts);

		if (cursor == null || cursor.getCount() == 0) {
			contactsList.setVisibility(View.VISIBLE);
			mShowNoContacts = true;
		} else {
			contactsList.setVisibility(View.GONE);
			mShowNoContacts = false;
		}

		hideProgressBar();

		// Only the main query's cursor reaches the adapter. saveSearch then records which search
		// that cursor answers, and handleReuseCursor relies on that record.
		if ((cursorLoader.getId() == First_Query)) {

			swapCursor(cursor);
			saveSearch();
			Log.d(TAG, "onLoadFinished - swapCursor");
			handleFinishLoad();

		}

	}

	/**
	 * loaderInWork has to be cleared before restartLoader is called; otherwise the queued request
	 * would only be queued again.
	 */
	public void handleFinishLoad() {
		loaderInWork = false;
		if (loadAgain) {
			loadAgain = false;
			restartLoader(First_Query, null, this);
		}
	}

	@Override
	public void onStop() {
		// Clears both static flags, so a load started before stopping cannot leave restartLoader
		// refusing new loads.
		resetFlags();
		super.onStop();
	}

	public static void resetFlags() {
		loaderInWork = false;
		loadAgain = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Detaches the cursor from both the adapter and the indexer; the CursorLoader owns the
		// cursor and closes it.
		swapCursor(null);

	}

	/**
	 * Has no second query by default; override it to serve loaders with ids other than
	 * First_Query.
	 */
	protected CursorLoader getSecondQuery() {
		return null;

	}

	/**
	 * Loads device phone numbers that match the host's search, minus the ids the host excludes.
	 * SearchContactsUtils supplies the projection, selection, arguments and a limit clause. The
	 * limit clause is appended to the sort order because CursorLoader has no separate limit
	 * parameter. Rows sort by name ignoring case, then by number.
	 */
	protected CursorLoader getPhonesCursorLoader() {
		String mSearchTerm = mOnContactSelectedListener.getSearchString();
		String contactsToExclude = mOnContactSelectedListener.getPhonesExculdeIds();

		SearchContactsUtils.QueryDetails data = SearchContactsUtils.getLocalQueryDetails(getContext(),
				mSearchTerm, contactsToExclude);

		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE" + "," +
				ContactsContract.CommonDataKinds.Phone.NUMBER;
		return new CursorLoader(getActivity(), SearchContactsUtils.CONTENT_URI, data.getProjection(),
				data.getSelection(), data.getSelectionArgs(), sortOrder + data.getLimit());
	}

	/**
	 * Loads company contacts from the TM provider, with ip-only mode derived from the current
	 * state. Only the selection text from getCompanyQueryDetails is used; no selection arguments
	 * are passed.
	 */
	protected CursorLoader getMyCompanyCursorLoader() {
		String mSearchTerm = mOnContactSelectedListener.getSearchString();
		String contactsToExclude = mOnContactSelectedListener.getCompanyExculdeIds();
		boolean isIpOnly = SearchContactsUtils.shouldShowOnlyIp(getActivity(), _state);

		SearchContactsUtils.QueryDetails data = SearchContactsUtils.getCompanyQueryDetails(getActivity(),
				mSearchTerm, contactsToExclude, isIpOnly);
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE" + data.getLimit();
		return new CursorLoader(getActivity(), SearchContactsUtils.TM_CONTACTS_CONTENT_URI, null,
				data.getSelection(),
				null, sortOrder);
	}

	/**
	 * Builds a raw SQL selection on distribution_name. With a search, names that begin with the
	 * term, or have a word beginning with it, match, and at most 100 rows return. The host's
	 * exclusion text is wrapped in parentheses and joined with AND. For search "sa" and exclusion
	 * X: ( distribution_name LIKE 'sa%' OR distribution_name LIKE '% sa%' ) AND ( X ).
	 */
	protected CursorLoader getMyDistributionListCursorLoader() {
		String mSearchTerm = mOnContactSelectedListener.getSearchString();
		String limit = "";

		StringBuilder sb = new StringBuilder();

		if (!TextUtils.isEmpty(mSearchTerm)) {
			// Escape quotes for the SQL literal
			mSearchTerm = mSearchTerm.replace("'", "''");

			sb.append(" ( distribution_name LIKE '" + mSearchTerm
					+ "%' OR distribution_name LIKE '% " + mSearchTerm + "%' )");

			// The limit travels at the end of the sort order string and is set only while
			// searching.
			limit = " limit 100 ";
		}

		if (mOnContactSelectedListener.getDistributionListExcludeIds() != null) {
			if (sb.length() > 0) {
				sb.append(" AND ( ");
			} else {
				sb.append(" ( ");
			}
			sb.append(mOnContactSelectedListener
					.getDistributionListExcludeIds());
			sb.append(" ) ");
		}

		String selection = sb.toString();
		Uri uri = TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI;
		String sortOrder = "distribution_name COLLATE NOCASE"
				+ limit;
		return new CursorLoader(getActivity(), uri, null, selection, null,
				sortOrder);

	}

	/**
	 * Loads company contacts with contact_type=1. A search matches a name prefix or word prefix, a
	 * mobile number anywhere, or an email prefix or domain start after @, capped at 100 rows.
	 * Without a search, only rows with local_raw_id > 0 are kept.
	 */
	protected CursorLoader getMyCompanyUniqueCursorLoader() {

		String mSearchTerm = mOnContactSelectedListener.getSearchString();
		Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
		boolean isiponly = SearchContactsUtils.isGroupState(_state)
				|| CommonUtils.getInstance(getActivity()).onlyIpMessaing();
		String limit = "";
		String selection;
		if (!TextUtils.isEmpty(mSearchTerm)) {
			// Escape quotes for the SQL literal
			mSearchTerm = mSearchTerm.replace("'", "''");
			selection = "contact_type=1 AND (display_name LIKE '"
					+ mSearchTerm + "%' OR display_name LIKE '% " + mSearchTerm
					+ "%' OR mobile LIKE '" + mSearchTerm
					+ "%' OR mobile LIKE '%" + mSearchTerm + "%' ";
			limit = " limit 100";
			selection += " OR email LIKE '" + mSearchTerm + "%' OR email LIKE '%@" + mSearchTerm + "%')";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("contact_type=1");
			sb.append(" AND local_raw_id > 0 ");

			selection = sb.toString();
		}

		// The exclusion text is appended directly, with no connector added, so it must start with
		// its own SQL operator.
		if (mOnContactSelectedListener.getCompanyExculdeIds() != null) {
			selection += mOnContactSelectedListener.getCompanyExculdeIds();
		}

		// In group states or ip-only messaging, rows with contact_has_application set sort first,
		// then rows sort by name ignoring case.
		String sortOrder = (isiponly) ? "contact_has_application DESC ,"
				+ "display_name COLLATE NOCASE"
				+ limit
				: "display_name COLLATE NOCASE"
				+ limit;
		return new CursorLoader(getActivity(), uri, null, selection, null,
				sortOrder);

	}

	/*
	 * Creates the loader for the given id: the first query for First_Query,
	 * the second query otherwise.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {

		if (loaderID == First_Query) {
			return getFirstQuery();
		} else {
			return getSecondQuery();
		}

	}

	// Columns and selection for querying the contacts table.
	public interface ContactsQuery {
		final static int QUERY_ID = 1;

		/**
		 * The order of this projection fixes the index constants below; SORT_KEY 4 is the fifth
		 * entry, SORT_KEY_PRIMARY.
		 */
		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
				ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
				ContactsContract.Contacts.SORT_KEY_PRIMARY, };

		// The query column numbers which map to each value in the projection
		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		final static int DISPLAY_NAME = 2;
		final static int PHOTO_THUMBNAIL_DATA = 3;
		final static int SORT_KEY = 4;

		// List filter SELECTION
		@SuppressLint("InlinedApi")
		final static String SELECTION = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
				+ "<>''"
				+ " AND "
				+ ContactsContract.Contacts.IN_VISIBLE_GROUP
				+ "=1";
		final static Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

		@SuppressLint("InlinedApi")
		final static String SORT_ORDER = ContactsContract.Contacts.SORT_KEY_PRIMARY;

		final static Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
	}

	/**
	 * Goes through the adapter's override, so the alphabet indexer always holds the same cursor as
	 * the list.
	 */
	public void swapCursor(Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	/**
	 * Scrolls to the first row and needs the list view to exist.
	 */
	public void resetListSelection() {
		getListView().setSelection(0);
	}

	/**
	 * Runs on every finished load and expects the layout to contain a progress_bar view.
	 */
	public void hideProgressBar() {
		this.getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}

	/**
	 * Implemented by the host activity. It owns the selected set and the search text, and it
	 * returns the exclusion SQL fragments that the query builders paste into their selections.
	 */
	public interface OnContactsInteractionListener {

		boolean isSelectedFromCompany(String number, String name);

		boolean isSelected(String number, String name, long rawId,
			boolean contact);

		void onContactSelected(String number, String name, long rawId,
			int contactStatus);

		void onContactRemoved(String number, String name, long rawId);

		boolean isGroupMemberAlready(String number, String name);

		int getContactCount();

		void onSelectionCleared();

		String getSearchString();

		String getPhonesExculdeIds();

		void onGlobalGroupSelected(long id, String name);

		void onGlobalGroupRemoved(long id, String name);

		String getDistributionListExcludeIds();

		ArrayList<ContactData> getInitializedSelectedContacts();

		String getCompanyExculdeIds();

		int getGroupContactCount();
	}

	/**
	 * The host activity must implement this too; onAttach casts it.
	 */
	public interface OnContactClickedListener {

		void onContactSelected(Uri uri);

		int getFragmentCallingActivity();

		void onSelectionCleared();
	}

	/**
	 * This is a subclass of CursorAdapter that supports binding Cursor columns
	 * to a view layout. If those items are part of search results, the search
	 * string is identified and highlighted in the TextView.
	 */
	public class ContactsAdapter extends CursorAdapter implements SectionIndexer {

		/**
		 * Instantiates a new Contacts Adapter.
		 *
		 * @param context A context that has access to the app's layout.
		 */
		public ContactsAdapter(Context context) {
			// Starts with no cursor; rows appear once swapCursor passes one in.
			super(context, null, 0);

			// Stores inflater for use later
			mInflater = LayoutInflater.from(context);

			// The indexer's section letters come from the alphabet string resource.
			String alphabet = context.getString(R.string.alphabet);

			mAlphabetIndexer = new AlphabetIndexer(null,
					ContactsQuery.SORT_KEY, alphabet);

			// Defines a span for highlighting the part of a display name that
			// matches the search string
			highlightTextSpan = new TextAppearanceSpan(getActivity(),
					R.style.searchTextHiglight);
		}

		/**
		 * Identifies the start of the search string in the display name column
		 * of a Cursor row. E.g. If displayName was "Adam" and search query was
		 * "da" this would return 1.
		 *
		 * @param displayName The contact display name.
		 * @return The starting position of the search string in the display
		 * name, 0-based. The method returns -1 if the string is not
		 * found in the display name, or if the search string was
		 * empty or null.
		 */
		protected int indexOfSearchQuery(String displayName) {
			// Reads the host's current search rather than mSearchString. Both strings are
			// lower-cased in the default locale, so "Adam" with "DA" also gives 1.
			if (!TextUtils.isEmpty(mOnContactSelectedListener.getSearchString())) {
				return displayName
						.toLowerCase(Locale.getDefault())
						.indexOf(
								mOnContactSelectedListener.getSearchString().toLowerCase(
										Locale.getDefault()));
			}
			return -1;
		}

		/**
		 * Overrides newView() to inflate the list item views.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

			// Inflate the layout
			final View itemLayout = mInflater.inflate(getLayoutId(),
					viewGroup, false);

			// Finds each child view once and keeps them in the row's tag, so binding avoids a
			// findViewById call per child on every bind.
			final ViewHolder holder = new ViewHolder();

			holder.contactName = (TextView) itemLayout
					.findViewById(R.id.contact_name);
			holder.contactNumber = (TextView) itemLayout
					.findViewById(R.id.contact_number);

			holder.avatar = (ImageView) itemLayout
					.findViewById(R.id.contact_avatar);
			holder.avatarInitials = (TextView) itemLayout
					.findViewById(R.id.contact_initials);

			holder.selected = (ImageView) itemLayout
					.findViewById(R.id.selected_contact);
			holder.alphabet =  (TextView) itemLayout
					.findViewById(R.id.AlaphabetHeader);

			holder.inviteCoworkersHeadline = (TextView) itemLayout
					.findViewById(R.id.inviteCoworkersHeadline);

			holder.alphaWrap = (RelativeLayout) itemLayout
					.findViewById(R.id.contact_item_wrapper_new);

			holder.contactWrap = (RelativeLayout) itemLayout
					.findViewById(R.id.contact_item_wrapper);

			holder.tmIcon = (ImageView) itemLayout
					.findViewById(R.id.conversation_type_icon);

			holder.wrraperButton = (ImageButton) itemLayout
					.findViewById(R.id.wrraperButton);

			// Right-to-left locales align text right, but the number keeps left-to-right direction
			// so its digits and a leading plus stay in order.
			if (CommonUtils.isRTL()) {
				holder.contactName.setGravity(Gravity.RIGHT);
				holder.contactNumber.setGravity(Gravity.RIGHT);
				holder.contactNumber
						.setTextDirection(View.TEXT_DIRECTION_LTR);
			} else {
				holder.contactName.setGravity(Gravity.LEFT);
				holder.contactNumber.setGravity(Gravity.LEFT);
			}

			itemLayout.setTag(holder);

			return itemLayout;
		}

		/**
		 * Copies the current row's id, name, photo URI and number by column name. lookupKey, mail
		 * and hasTmApp keep their defaults.
		 */
		public CursorParms fillCursorParms(Cursor cursor) {
			CursorParms cp = new CursorParms();
			cp.id = cursor
					.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
			cp.name = cursor
					.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			cp.photoUri = cursor
					.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
			cp.number = cursor.getString(
					cursor.getColumnIndex(
							ContactsContract.CommonDataKinds.Phone.NUMBER));

			return cp;
		}

		public Contact getContact(String num) {
			return Contact.get(num, false);
		}

		/**
		 * For example, an enterprise user sees the icon only for numbers in TmContacts, while a
		 * non-enterprise user in ip-only mode sees it on every row.
		 */
		public boolean showTmIcon(CursorParms cp) {
			boolean showTmIcon = false;

			boolean isEnterprise = CommonUtils
					.hasEnterpriseNumber(getActivity());

			boolean isSynced = !TextUtils.isEmpty(cp.number)
					&& TmContacts.getInstance(getActivity()).contains(cp.number);

			boolean isiponly = CommonUtils.getInstance(getActivity())
					.onlyIpMessaing();
			if (isEnterprise) {
				// show tm icon for synced contacts only for enterprise
				showTmIcon = isSynced;
			} else {
				// show tm icon for every contact on ip messaging only,
				// otherwise for synced contacts
				showTmIcon = isiponly || isSynced;
			}
			return showTmIcon;
		}
		/**
		 * Supplies the previous row's name for the letter header test; subclasses with another
		 * name column override it.
		 */
		protected String getNameFromDatabase(Cursor cursor){
			return cursor.getString(
					cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}

		/**
		 * Binds one row in stages: selection colors, TM or email icon, name with search highlight,
		 * avatar, and finally an alphabet or invite header chosen by looking at the previous row.
		 * isContact is passed on to isSelected.
		 */
		protected void initializeView(Context context, Cursor cursor, View view, boolean isContact) {

			final ViewHolder holder = (ViewHolder) view.getTag();

			CursorParms cp = fillCursorParms(cursor);

			// Members the host already has are drawn like selected rows.
			if (mOnContactSelectedListener.isGroupMemberAlready(cp.number,
					cp.name)
					&& (!(_state == 2) || !(_state == 1))) {
				holder.selected.setVisibility(View.VISIBLE);
				holder.contactName.setTextColor(getResources().getColor(
						R.color.tm_contact));
				holder.contactNumber.setTextColor(getResources().getColor(
						R.color.tm_contact));
			} else if (mOnContactSelectedListener.isSelected(cp.number, cp.name, cp.id, isContact)) {
				holder.selected.setVisibility(View.VISIBLE);
				holder.contactName.setTextColor(getResources().getColor(
						R.color.tm_contact));
				holder.contactNumber.setTextColor(getResources().getColor(
						R.color.tm_contact));
			} else {

				holder.selected.setVisibility(View.GONE);
				holder.contactName.setTextColor(getResources().getColor(
						R.color.contact_color));
				holder.contactNumber.setTextColor(getResources().getColor(
						R.color.no_tm_contact));
			}

			if (showTmIcon(cp)) {
				// A drawable id of zero or less leaves the icon as the recycled view last had it.
				if (getTmDrawableId() > 0) {
					holder.tmIcon.setImageResource(getTmDrawableId());
					holder.tmIcon.setVisibility(View.VISIBLE);
				}
			} else {
				holder.tmIcon.setVisibility(View.GONE);
			}

			// An email address gets the email icon, overriding the TM decision above.
			if (Telephony.Mms.isEmailAddress(cp.number)) {
				holder.tmIcon.setVisibility(View.VISIBLE);
				holder.tmIcon.setImageResource(R.drawable.email);
			}

			// -1 means there is no search or no match, so the plain text is shown.
			int startIndex = indexOfSearchQuery(cp.name);

			if (startIndex == -1) {
				holder.contactName.setText(CommonUtils.supportHebNumberWithPlus(cp.name));
				holder.contactNumber.setText(CommonUtils.supportHebNumberWithPlus(cp.number));

			} else {
				// Highlight the part of the name that matches the search string
				SpannableString spannableString = new SpannableString(cp.name);

				// The highlight spans the search's length from the match start: "Adam" with "da"
				// covers characters 1 up to 3.
				spannableString.setSpan(highlightTextSpan, startIndex,
						startIndex
								+ mOnContactSelectedListener.getSearchString().length(),
						0);
				// Binds the spannable string to the TextView
				holder.contactName.setText(spannableString);
				holder.contactNumber.setText(cp.number);
			}
			if (TextUtils.isEmpty(cp.number)) {
				holder.contactNumber.setVisibility(View.GONE);
			} else {
				holder.contactNumber.setVisibility(View.VISIBLE);
			}

			// Uses the photo URI when there is one, otherwise initials on a circle colored from
			// the name.
			setLettersAndImage(cp.name, holder, cp.photoUri, cp.number);

			// Headers start hidden because rows are recycled; the code below turns on only what
			// this row needs.
			holder.alphabet.setVisibility(View.GONE);
			holder.inviteCoworkersHeadline.setVisibility(View.GONE);

			boolean isiponly = CommonUtils.getInstance(context).onlyIpMessaing();

			// Invite grouping applies only in ip-only mode when a subclass enables needInviteSort.
			if (isiponly && needInviteSort()) {

				// A null or empty name gets no header at all.
				if (cp.name != null && cp.name.length() > 0) {
					String firstChar = cp.name.substring(0, 1);
					// Steps back to the previous row to compare first letters. moveToNext below
					// returns the cursor to this row, and while the cursor sits on the previous
					// row, cpPrev reads it.
					if (cursor.moveToPrevious()) {
						String firstPrevChar = getNameFromDatabase(cursor).substring(0, 1);

						// Here a letter header appears only on TM rows whose first letter differs
						// from the previous row's, ignoring case. For example, "anna" followed by
						// a TM row "Bob" shows B.
						if (showAlphaSeperator
								&& !(firstChar.equalsIgnoreCase(firstPrevChar))
								&& Character.isLetter(firstChar.charAt(0)) && showTmIcon(cp)) {

							holder.alphabet.setVisibility(View.VISIBLE);
							holder.alphaWrap.setVisibility(View.VISIBLE);
							holder.inviteCoworkersHeadline.setVisibility(View.GONE);
							if (Character.isLetter(firstChar.charAt(0))) {

								holder.alphabet.setText(firstChar.toUpperCase(Locale.US));
							} else {
								holder.alphabet.setText("#".toUpperCase(Locale.US));
							}
							holder.wrraperButton.setVisibility(View.VISIBLE);

						} else {
							holder.alphabet.setVisibility(View.GONE);
							holder.alphaWrap.setVisibility(View.GONE);
							holder.wrraperButton.setVisibility(View.GONE);
							holder.inviteCoworkersHeadline.setVisibility(View.GONE);
							// Read while the cursor is still on the previous row.
							CursorParms cpPrev = fillCursorParms(cursor);
							if (!showTmIcon(cp) && showTmIcon(cpPrev)) {// first record after the TM network contacts
								holder.inviteCoworkersHeadline.setVisibility(View.VISIBLE);
								holder.alphabet.setVisibility(View.GONE);
								holder.alphaWrap.setVisibility(
										showAlphaSeperator() ? View.VISIBLE : View.GONE);
								holder.wrraperButton.setVisibility(View.GONE);
							}
						}
						cursor.moveToNext();
					} else {
						// The first row has no predecessor: a TM row opens with its letter, and a
						// non-TM row opens with the invite headline.
						if (showTmIcon(cp)) {
							holder.inviteCoworkersHeadline.setVisibility(View.GONE);
							holder.alphabet.setVisibility(View.VISIBLE);
							holder.alphaWrap.setVisibility(showAlphaSeperator() ? View.VISIBLE
									: View.GONE);
							holder.wrraperButton.setVisibility(View.VISIBLE);
							if (Character.isLetter(firstChar.charAt(0))) {
								holder.alphabet.setText(firstChar.toUpperCase(Locale.US));
							} else {
								holder.alphabet.setText("#".toUpperCase(Locale.US));
							}
						} else {
							holder.inviteCoworkersHeadline.setVisibility(View.VISIBLE);
							holder.alphabet.setVisibility(View.GONE);
							holder.alphaWrap.setVisibility(View.GONE);
							holder.wrraperButton.setVisibility(View.GONE);
						}
					}
				}


			} else {

				// A header appears where the first letter changes to a letter. For example, "ben"
				// after "Anna" shows B, "bob" after "Ben" shows none, and "3D Print" after any
				// name shows none.
				if (cp.name != null && cp.name.length() > 0) {
					String firstChar = cp.name.substring(0, 1);
					if (cursor.moveToPrevious()) {
						String firstPrevChar = getNameFromDatabase(cursor).substring(0, 1);

						if (!(firstChar.equalsIgnoreCase(firstPrevChar))
								&& Character.isLetter(firstChar.charAt(0))) {

							holder.alphabet.setVisibility(View.VISIBLE);
							holder.alphaWrap.setVisibility(showAlphaSeperator() ? View.VISIBLE
									: View.GONE);
							if (Character.isLetter(firstChar.charAt(0))) {

								holder.alphabet.setText(firstChar.toUpperCase(Locale.US));
							} else {
								holder.alphabet.setText("#".toUpperCase(Locale.US));
							}
							holder.wrraperButton.setVisibility(View.VISIBLE);

						} else {
							holder.alphabet.setVisibility(View.GONE);
							holder.alphaWrap.setVisibility(View.GONE);
							holder.wrraperButton.setVisibility(View.GONE);
						}
						cursor.moveToNext();
					} else {
						// The first row always gets a header, "#" when its name does not start
						// with a letter.
						holder.alphabet.setVisibility(View.VISIBLE);
						holder.alphaWrap.setVisibility(showAlphaSeperator() ? View.VISIBLE
								: View.GONE);
						if (Character.isLetter(firstChar.charAt(0))) {
							holder.alphabet.setText(firstChar.toUpperCase(Locale.US));
						} else {
							holder.alphabet.setText("#".toUpperCase(Locale.US));
						}

					}
				}
			}
			// Keeps the inner button and wrapper from taking focus or clicks, so that taps reach
			// the list's onItemClick.
			holder.wrraperButton.setFocusable(false);
			holder.contactWrap.setClickable(false);
			holder.contactWrap.setFocusable(false);

		}

		/**
		 * Binds data from the Cursor to the provided view.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Rows of this adapter always count as contacts for isSelected.
			initializeView(context,cursor,view, true);
		}
		/**
		 * Off by default; subclasses return true to enable the ip-only invite grouping in
		 * initializeView.
		 */
		public boolean needInviteSort() {
			return false;
		}
		/**
		 * Shows the name initials on a colored circle, or loads the contact
		 * photo when there is one.
		 */
		protected void setLettersAndImage(String name, final ViewHolder holder,
				String photoUri, String number) {

			if (photoUri == null) {
				holder.avatarInitials.setVisibility(View.VISIBLE);
				holder.avatarInitials.setText(CommonUtils.getInstance(getActivity()).getTwoLettersName(name));
				int resourceColor = getCircleHashBased(name);
				holder.avatar.setImageResource(resourceColor);
			} else {
				// INVISIBLE rather than GONE keeps the row's layout unchanged while the image
				// loader fills the avatar in the background.
				holder.avatarInitials.setVisibility(View.INVISIBLE);
			    mImageLoader.loadImage(photoUri, holder.avatar);
			}
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Update the Cursor for the alphabet index
			mAlphabetIndexer.setCursor(newCursor);
			// Pass the Cursor to the superclass
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			Cursor cursor = getCursor();

			return cursor == null ? 0 : super.getCount();
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}

		/**
		 * Section lookups answer 0 until a cursor is set, instead of asking the indexer about a
		 * missing cursor.
		 */
		@Override
		public int getPositionForSection(int section) {

			return getCursor() == null ? 0 : mAlphabetIndexer
					.getPositionForSection(section);

		}

		@Override
		public int getSectionForPosition(int position) {
			return getCursor() == null ? 0 : mAlphabetIndexer
					.getSectionForPosition(position);
		}

		protected class ViewHolder {
			TextView alphabet;
			ImageView avatar;
			TextView avatarInitials;
			TextView contactName;
			TextView contactNumber;
			TextView inviteCoworkersHeadline;
			ImageView selected;
			ImageView tmIcon;
			RelativeLayout alphaWrap;
			RelativeLayout contactWrap;
			ImageButton wrraperButton;
		}

		/**
		 * Values of one cursor row. Fields that fillCursorParms does not fill keep these defaults,
		 * such as id -1.
		 */
		protected class CursorParms {
			public String photoUri = "";
			public String name = "";
			public String number = "";
			public long id = -1;
			public String lookupKey = "";
			public String mail = "";
			public int hasTmApp = 0;
		}
	}

	/**
	 * Read in initializeView to decide whether the wrapper around a letter header is shown.
	 */
	public boolean showAlphaSeperator() {
		return showAlphaSeperator;
	}

	public void setShowAlphaSeperator(boolean showAlphaSeperator) {
		this.showAlphaSeperator = showAlphaSeperator;
	}

	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * Takes effect for rows inflated after the call, since newView reads it each time.
	 */
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getTmDrawableId() {
		return tmDrawableId;
	}

	/**
	 * A value of zero or less makes initializeView skip setting the TM icon.
	 */
	public void setTmDrawableId(int tmDrawableId) {
		this.tmDrawableId = tmDrawableId;
	}
}
