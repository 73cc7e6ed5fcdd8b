/*
 * Runs a message search for the query the activity was started with and lists the matching
 * conversations. Creation first checks activation with BillingManager: if the app is not active, a
 * dialog is shown and nothing is searched. Otherwise an AsyncQueryHandler query on the SMS URI is
 * used only as a completion signal, and its callback runs setResultList. setResultList fills a set
 * of thread ids from SMS bodies, MMS text and addresses, group and broadcast names, CMAS alerts
 * and recipient names, and filters the thread list through SearchCursorWrapper. _threads keeps the
 * thread ids in row order so a tapped row opens the right conversation. TextViewSnippet is a
 * TextView that shows the part of a text around a target string and bolds each occurrence of the
 * target.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ListActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class SearchActivity extends ListActivityBase 
{
	private AsyncQueryHandler mMessagesQueryHandler;
	/**
	 * Thread ids in the same order as the adapter rows, so onListItemClick can index it by
	 * position; fetchCmasMessages also fills it for a short time while setResultList runs.
	 */
	private ArrayList<Long> _threads = new ArrayList<Long>();
	
	public final static Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms");
	
	@Override
	public void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);
        setContentView(R.layout.search_activity);
        
        BillingManager billingMngr = new BillingManager(this);
		// Only an activated app may search; the result decides between the dialog path and the
		// query path.
		boolean appActivated = billingMngr.isApplicationActivated();
		// The application IS NOT active, so we can not search
		if (!appActivated)
		{
			// We need to show dialog that we can't search on non-activated app
			findViewById(R.id.ProgressBarLayout).setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.no_search_before_active_title);
			builder.setMessage(R.string.no_search_before_active_msg);
			// The dialog's only button closes the activity, because there is nothing to show on
			// this screen.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	    	{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					SearchActivity.this.finish();					
				}

	        });   	    	    	
			IdleTimeManager.getInstance().setDialogCallback(builder.show());
			// Returning here means no query is started, so setResultList never runs and no list
			// adapter is set.
			return;
		}
        
        // Handle intent
        final Intent intent = getIntent();
        // The extra may be absent, in which case query stays null; setResultList treats null like
        // an empty string and shows the empty view.
        final String searchString = intent.getStringExtra(SearchManager.QUERY);
        String searchStringTrim = searchString;
        if (searchString != null)
        {
        	searchStringTrim = searchString.trim();
        }
        
        ListView listView = getListView();
        listView.setSelector(android.R.drawable.list_selector_background);
        listView.setItemsCanFocus(true);
        listView.setFocusable(true);
        listView.setClickable(true);
        
        // Clear title
        setTitle("");
        
        // A final copy is needed because the anonymous handler below captures it.
        final String query = searchStringTrim;
        // The returned cursor is only closed. Completion builds the list from the trimmed query
        // and hides the progress bar.
        mMessagesQueryHandler = new AsyncQueryHandler(getContentResolver()) 
        {
			@Override
			protected synchronized void onQueryComplete(int token, Object cookie, Cursor cursor) 
			{
				if (cursor != null)
				{
					cursor.close();
				}
				setResultList(query);
				findViewById(R.id.ProgressBarLayout).setVisibility(View.GONE);
			}
			
		};
        
		Uri uri = Telephony.Sms.CONTENT_URI;
		uri = UriChooser.getUri(uri);
		
        // Token 0 and a null cookie, because the callback uses neither; the projection, selection
        // and sort order are all null.
        mMessagesQueryHandler.startQuery(0, null, uri, null, null, null, null);
        
    }
    
    /**
     * Lists the conversations whose messages, contact names, group or broadcast names, or CMAS
     * alerts contain searchString, newest first, in the order of the thread list.
     */
    private void setResultList(final String searchString)
    {
    	// Cleared first so that _threads and the rows built below stay in step.
    	_threads.clear();
    	ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    	// With an empty or null search the adapter gets no rows and only the empty view is shown.
    	if (!TextUtils.isEmpty(searchString))
    	{
    		// The search is lowercased once here, and every helper below compares against
    		// lowercase text; for example "Hi" becomes the LIKE argument "%hi%".
    		String search = searchString.toLowerCase();
    		HashSet<Long> threads = new HashSet<Long>();
    		
    		// SMS bodies, as the conversation list's own search queries them
    		Cursor smsCursor = SqliteWrapper.query(this, getContentResolver(), UriChooser.getUri(Telephony.Sms.CONTENT_URI),
    				null, " lower(body) LIKE ?", new String[] { "%" + search + "%" }, null);
    		// Every row of smsCursor has already matched, so this call only collects the rows'
    		// thread ids, with some filtered out.
    		fetchThreadsContainingStringFromCursor(smsCursor, search, threads);
    		if (smsCursor != null)
    		{
    			smsCursor.close();
    		}
    		fetchThreadsContainingStringFromMMS(this, search, threads);
    		fetchThreadsContainingGroupBroadcastName(this, search, threads);
    		// fetchCmasMessages adds the alerts' threads to _threads, which is refilled below
    		fetchCmasMessages(search);
    		// The CMAS thread ids are merged into the set, and then _threads is emptied so it can
    		// be refilled in list order.
    		threads.addAll(_threads);
    		_threads.clear();
    		
    		// All threads, newest first, sorted by the date column name that AndroidFlavorUtils
    		// supplies.
    		Cursor threadsCursor = SqliteWrapper.query(this, getContentResolver(), UriChooser.getUri(Conversation.sAllThreadsUri),
    				null, null, null, AndroidFlavorUtils.getDateQueryTableString() + " DESC");
    		if (threadsCursor != null)
    		{
    			// The conversations' contact names
    			ConcurrentHashMap<Long, ConversationHeader> headers = new ConcurrentHashMap<Long, ConversationHeader>();
    			// One header per thread, keyed by getThreadId; fetchThreadsContaining searches
    			// these for recipient names, and the list loop looks them up by the same id.
    			while (threadsCursor.moveToNext())
    			{
    				Conversation conv = Conversation.createConversationFromCursor(this, threadsCursor, true);
    				headers.put(conv.getThreadId(), new ConversationHeader(this, conv));
    			}
    			fetchThreadsContaining(search, headers, threads);
    			
    			// The header loop left the cursor past its last row, so it is rewound, and
    			// SearchCursorWrapper takes the cursor's position as its own starting position.
    			threadsCursor.moveToPosition(-1);
    			// The wrapper shows only the thread rows whose _id or local_id is in threads, in
    			// the thread cursor's newest-first order.
    			SearchCursorWrapper results = new SearchCursorWrapper(threadsCursor, threads);
    			// The loop ends at the wrapper's count or at the first position the wrapper cannot
    			// move to.
    			for (int i = 0; i < results.getCount() && results.moveToPosition(i); i++)
    			{
    				ConversationHeader header = headers.get(results.getLong(results.getColumnIndex("_id")));
    				// A row with no header is skipped without adding to _threads, so row index i
    				// in rows and in _threads always refer to the same thread.
    				if (header != null)
    				{
    					_threads.add(header.getThreadId());
    					HashMap<String, String> row = new HashMap<String, String>();
    					// titled as the conversation list titles the row: a group's or broadcast's name where it has one
    					Conversation conv = header.getConversation();
    					// A conversation with a group id above 0 uses its name, and any other uses
    					// its broadcast name; if that title is empty the header's sender is used.
    					// For example, group id 5 named "Team" gives "Team", while group id 0 with
    					// no broadcast name gives getFrom().
    					String title = conv.getGroupId() > 0 ? conv.getName() : conv.getBroadcastName();
    					row.put("from", TextUtils.isEmpty(title) ? header.getFrom() : title);
    					row.put("subject", header.getSubject());
    					rows.add(row);
    				}
    			}
    			threadsCursor.close();
    		}
    	}
    	
    	// The adapter is set even when rows is empty, which replaces any earlier list.
    	setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
    			new String[] { "from", "subject" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    	getListView().setEmptyView(findViewById(R.id.emptySearchList));
    }
    
    /**
     * Adds to _threads the thread of each CMAS alert whose text or class contains searchString.
     */
    private void fetchCmasMessages(String searchString)
	{
    	// The storage is a shared singleton; getFromDataStorage loads it first so that
    	// getCmasFromString has alerts to search.
    	CMASDataStorage storage = CMASDataStorage.getInstance();
    	// getCmasFromString reads only the loaded alerts
    	storage.getFromDataStorage(this);
    	for (CMASObject cmas : storage.getCmasFromString(this, searchString))
    	{
    		// The check keeps each thread id only once in _threads.
    		if (!_threads.contains(cmas.getThreadId()))
    		{
    			_threads.add(cmas.getThreadId());
    		}
    	}
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// position is the row index, and _threads holds the thread id of each row in the same
    	// order, as built by setResultList.
    	startActivity(ComposeMessageActivity.createIntent(this, _threads.get(position)));
    }
    
    /**
     * Reads every MMS from the provider and, for each message, finds its text and a contact, then
     * adds the thread id when the search occurs in either of them. The search is lowercased here
     * as well, so callers may pass any case.
     */
    public static void fetchThreadsContainingStringFromMMS(Context ctx, String searchString, HashSet<Long> threads) {
	    String search = searchString.toLowerCase();
	    Cursor mmsCursor = null;

	 	Uri uri = Telephony.Mms.CONTENT_URI;
	 	uri = CommonUtils.appendIPParameter(uri);
	 	
	    mmsCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, null, null, null, null);
	 	try {    
	    
	    while (mmsCursor!= null && mmsCursor.moveToNext()) {
	    	long mmsID = mmsCursor.getLong(mmsCursor.getColumnIndex("_id"));
	    	long threadId = mmsCursor.getLong(mmsCursor.getColumnIndex("thread_id"));
	    	String body = null;
	    	
	    	// For ids that CommonUtils.isOffsetID accepts, the contact is looked up from the ct_t
	    	// column and the text comes from the part whose cid is '<text_0>'. In this branch the
	    	// contact's number is matched too.
	    	if (CommonUtils.isOffsetID(mmsID)) {
	    		String contactName = null;
	    		contactName = mmsCursor.getString(mmsCursor.getColumnIndex("ct_t"));
	
		    	Contact contact = null;
	
		        if (!TextUtils.isEmpty(contactName)) {
		        	contact = Contact.get(contactName, false);
		        }
	
	    	    Uri uriPart = Uri.parse("content://mms/" + mmsID + "/part");
		    	Cursor txtCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), CommonUtils.appendIPParameter(uriPart), new String[] {"text"}, "cid='<text_0>'", null, null);
		        if (txtCursor.moveToNext()) {
	            	body = txtCursor.getString(txtCursor.getColumnIndex("text"));
	            }
		        if (txtCursor != null) {
		            txtCursor.close();
		        }
			    
		        if ((body != null && body.toLowerCase().contains(search)) || (contact != null && contact.getName().toLowerCase().contains(search)) || (contact != null && contact.getNumber().toLowerCase().contains(search))) {
		            threads.add(threadId);
		        }
	        } else {	        
		        String number = null;
		        String[] projection = new String[]{"address", "contact_id", "charset", "type"};
		        Uri.Builder uriAddr = Uri.parse("content://mms").buildUpon();
		        uriAddr.appendPath(String.valueOf(mmsID)).appendPath("addr");
		        
		        // Other messages take their address from the message's addr rows with type=137.
		        Cursor addrCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uriAddr.build(), projection, "type=137", null, null);
		        try {
		            if (addrCursor != null) {
		                // Only the first type=137 row is read. The break ends the loop once
		                // moveToFirst succeeds, and on an empty cursor both moveToFirst and
		                // moveToNext fail, so the loop stops.
		                do {
		                	if (addrCursor.moveToFirst()) {
			                    number = addrCursor.getString(0);
			                    
			               		// The placeholder token means the real address is kept in the type=151 row.
			               		if (number.contentEquals("insert-address-token")) {
					                Uri.Builder uriMyAddr = Uri.parse("content://mms").buildUpon();
					                uriMyAddr.appendPath(String.valueOf(mmsID)).appendPath("addr");
					                
					                Cursor myAddrCursor = null;
					                try {
					                	myAddrCursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uriMyAddr.build(), null, "type=151", null, null);
					                	
					                	if (myAddrCursor != null && myAddrCursor.moveToNext()) {
					                		number = myAddrCursor.getString(myAddrCursor.getColumnIndex("address"));
					                	}
					                } finally {
					                	if (myAddrCursor != null) {
					                		myAddrCursor.close();
					                	}
					                }

			               		}
			               		
			                    break;
		                    }
		                } while (addrCursor.moveToNext());
		            }
		        } finally {
		            if (addrCursor != null) {
		                addrCursor.close();
		            }
		        }

	    		// Parts are matched by mid, and only the first text/plain part is used. A part
	    		// with _data set is read as a stream through getMmsText; otherwise its inline text
	    		// column is used.
	    		String selectionPart = "mid=" + mmsID;
	    		Uri uriPart = Uri.parse("content://mms/part");
	    		Cursor cursor = null;
	    		try {
	    		    cursor = SqliteWrapper.query(ctx, ctx.getContentResolver(), uriPart, null,
	    		            selectionPart, null, null);
	    		    if (cursor != null) {
	    		        if (cursor.moveToFirst()) {
	    		            do {
	    		                String partId = cursor.getString(cursor.getColumnIndex("_id"));
	    		                String type = cursor.getString(cursor.getColumnIndex("ct"));
	    		                if ("text/plain".equals(type)) {
	    		                    String data = cursor.getString(cursor.getColumnIndex("_data"));
	    		                    if (data != null) {
	    		                    	body = getMmsText(ctx, uriPart, partId);
	    		                    } else {
	    		                        body = cursor.getString(cursor.getColumnIndex("text"));
	    		                    }
	       	                    	break;
	    		                }
	    		            } while (cursor.moveToNext());
	    		        }
	    		    }
	    		} finally {
	    		    if (cursor != null) {
	    		        cursor.close();
	    		    }
	    		}
			
		    	Contact contact = null;
	
		        if (!TextUtils.isEmpty(number)) {
		        	contact = Contact.get(number, false);
		        }
	
		        // Unlike the first branch, only the message text and the contact name are matched
		        // here, not the number.
		        if ((body != null && body.toLowerCase().contains(search)) || (contact != null && contact.getName().toLowerCase().contains(search))) {
		            threads.add(threadId);
		        }
	        }
	    }
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 	} finally {
	 		if (mmsCursor != null) {
	 			mmsCursor.close();
	 		}
	 	}
    }
    
    /**
     * Reads one MMS part as UTF-8 text. It builds uri/id, maps it through UriChooser.getMmsUri and
     * wraps the stream with getDecipheredInStream. readLine drops line breaks, so "a\nb" comes
     * back as "ab"; after an IOException the text read so far is returned, possibly "".
     */
    static private String getMmsText(Context context, Uri uri, String id)
    {
        Uri partURI = UriChooser.getMmsUri(Uri.withAppendedPath(uri, id));
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = context.getContentResolver().openInputStream(partURI);
            InputStream cis = UriChooser.getDecipheredInStream(is, partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(cis, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    // Only the stream opened from the resolver is closed here.
                    is.close();
                } catch (IOException e) {}
            }
        }

        return sb.toString();
    }

        
	/**
	 * Takes every row of the cursor as a match and collects its thread_id; the text itself is not
	 * checked. For thread ids that isOffsetID accepts, rows with tm_msg_type 73 and rows that
	 * isMsgTypeWebRtcCall flags are left out.
	 */
	public static void fetchThreadsContainingStringFromCursor(final Cursor cursor, final String searchString, final HashSet<Long> threads)
	{
		String lowerSearchString = searchString.toLowerCase();
		if (cursor != null && cursor.getCount() > 0) 
		{
			// Reading starts from the cursor's current position, so callers pass a cursor that has
			// not been moved yet.
			while (cursor.moveToNext())
			{
				try {
			        Long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));

					if (CommonUtils.isOffsetID(threadId)) {
						int msgType = cursor.getInt(cursor.getColumnIndex("tm_msg_type"));
						if (msgType != 73 && !CommonUtils.isMsgTypeWebRtcCall(cursor)) {
							threads.add(Long.valueOf(threadId));
						}
					} else {
						threads.add(Long.valueOf(threadId));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds the conversations in which any recipient's name, lowercased, contains searchString. The
	 * search is not lowercased here, so callers pass it in lowercase. For a match, both the local
	 * and the server thread id are added when they are above 0.
	 */
	public static synchronized void fetchThreadsContaining(String searchString, ConcurrentHashMap<Long, ConversationHeader> headers, HashSet<Long> threads)
	{
		ConversationHeader header;
		Conversation conv;
		ContactList cl;
		
        if (headers != null && !TextUtils.isEmpty(searchString) && threads != null)
        {
	        int size = headers.size();
     		Enumeration<ConversationHeader> iter = headers.elements();
     		while (iter.hasMoreElements()) 
     		{
     			header = iter.nextElement();
     			conv = header.getConversation();
                cl = conv.getRecipients();
                
                // A doubled quote is turned back into a single one, so "o''brien" becomes
                // "o'brien"; the reassignment also holds for the headers after this one.
                if (searchString.contains("''"))
                {
                	searchString = searchString.replace("''", "'");
                }
                
                for (Contact c : cl)
                {
                	if (c.getName().toLowerCase().contains(searchString))
                	{
                		if ((conv.getLocalThreadId()) > 0)
                		{
                			threads.add(conv.getLocalThreadId());
                		}
                		if ((conv.getThreadId()) > 0)
                		{
                			threads.add(conv.getThreadId());
                		}
                		// The first matching recipient is enough for its conversation.
                		break;
                	}
                }
            }
     	}
	}
	
	/**
	 * Adds the threads whose group name or broadcast name starts with the search or has a word
	 * that starts with it. For example, "ali" matches "alice team" and "team alice" through the
	 * two LIKE patterns, but not "salinas".
	 */
	public static synchronized void fetchThreadsContainingGroupBroadcastName(Context context, String searchString, HashSet<Long> threads)
	{
		searchString = searchString.toLowerCase();
		if (searchString.contains("''"))
		{
			searchString = searchString.replace("''", "'");
		}
		String[] likeArgs = new String[] { searchString + "%", "% " + searchString + "%" };
		Cursor cursor;
		long threadId;
		Uri uri = TMAppContentProvider.TM_GROUPS_CONTENT_URI;
		String selection = "group_name" + " LIKE ?" + " OR " + "group_name" + " LIKE ?";
		cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, null, selection, likeArgs, null);
		if (cursor != null) 
		{
		    while (cursor.moveToNext()) 
		    {
		    	// Group rows carry the thread id in their thread_id column, while the thread rows
		    	// queried below use _id.
		    	threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                threads.add(Long.valueOf(threadId));
		    }
		    cursor.close();
		}
		
		Uri uri1 = CommonUtils.appendIPParameter(Conversation.sAllThreadsUri);
		String selection1 = "broadcast_name" + " LIKE ?" + " OR " + "broadcast_name" + " LIKE ?";
		cursor = SqliteWrapper.query(context, context.getContentResolver(), uri1, null, selection1, likeArgs, null);
		if (cursor != null) 
		{
		    while (cursor.moveToNext()) 
		    {
		    	threadId = cursor.getLong(cursor.getColumnIndex("_id"));
                threads.add(Long.valueOf(threadId));
		    }
		    cursor.close();
		}
	}

	public static class TextViewSnippet extends TextView 
	{
	    private static String sEllipsis = "\u2026";
	    private static int sTypefaceHighlight = Typeface.BOLD;

	    private String mFullText;
	    private String mTargetString;

	    public TextViewSnippet(Context context, AttributeSet attrs) 
	    {
	        super(context, attrs);
	    }

	    public TextViewSnippet(Context context) 
	    {
	        super(context);
	    }

	    public TextViewSnippet(Context context, AttributeSet attrs, int defStyle) 
	    {
	        super(context, attrs, defStyle);
	    }

	    /**
	     * Rebuilds the shown text on every layout pass, so setText(fullText, target) must be
	     * called first. The target is expected to occur in the full text.
	     */
	    @Override
	    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	    {
	        // Work on a normalized (lowercase) version of the text for comparison.
	        String lowercaseText = mFullText.toLowerCase();
	        String lowercaseTarget = mTargetString.toLowerCase();

	        // Figure out the index of start of target string.
	        int indexOfQuery = lowercaseText.indexOf(lowercaseTarget);

	        // Number of chars in the query string.
	        int queryLength = lowercaseTarget.length();

	        // Length of actual text
	        int lengthOfText = lowercaseText.length();

	        // Get paint and compute values necessary when choose how much text from starting point
	        TextPaint tp = getPaint();
	        float queryStringWidth = tp.measureText(mTargetString);

	        // Available space in this control
	        float availableSpace = getWidth();

	        /*
	         * If the search string fits in the available space, create a snippet around it.
	         */
	        String newText = null;

	        // When the target alone is wider than the view, the shown text is just the target's
	        // own span, with no ellipses.
	        if (queryStringWidth > availableSpace) 
	        {
	            /* The search string alone is wider than the view; show only the search string.
	             */
	            newText = mFullText.substring(indexOfQuery, indexOfQuery + queryLength);

	        } 
	        else 
	        {
	            // Reduce available space to allow space for ellipses.
	            float widthOfEllipsis = tp.measureText(sEllipsis);
	            // Room is kept for an ellipsis at each end, because either end may be cut.
	            availableSpace -= 2 * widthOfEllipsis;

	            /*
	             * Grow the substring around the target text by one character on each side until it
	             * no longer fits or covers the entire body.
	             */
	            int shoulders = -1;
	            // The range grows one character on each side per pass. For "hello world" with
	            // target "wor" (index 6, length 3), the passes give [6,9) "wor", then [5,10) "
	            // worl", and so on, until the text is too wide or both ends are clamped and the
	            // range stops changing.
	            int newstart = indexOfQuery, newend;
	            int lastnewstart = -1, lastnewend = -1;

	            do 
	            {
	                shoulders++;

	                newstart = Math.max(0, indexOfQuery - shoulders);
	                newend = Math.min(lengthOfText, indexOfQuery + queryLength + shoulders);

	                // Exactly same range as last pass?
	                if (newstart == lastnewstart && newend == lastnewend) 
	                {
	                    break;
	                }

	                lastnewstart = newstart;
	                lastnewend = newend;

	                // Prepare candidate and test by measuring.
	                String textCandidate = mFullText.substring(newstart, newend);
	                float widthCandidate = tp.measureText(textCandidate);

	                // If even the first candidate is too wide, it is used as it is, with no
	                // ellipses.
	                if (widthCandidate > availableSpace) 
	                {
	                    // Max size (bigger than allotted dimensions) reached
	                    if (newText == null)
	                    {
	                        newText = textCandidate;
	                    }
	                    break;
	                }

	                // Keep the last candidate that fits, with ellipses where text was cut.
	                newText = String.format("%s%s%s", (newstart == 0 ? "" : sEllipsis), textCandidate,
	                        (newend == lengthOfText ? "" : sEllipsis));
	            } while (true);
	        }

	        /*
	         * Highlight every occurrence of the target in the snippet.
	         */
	        String lowercaseShortenText = newText.toLowerCase();

	        // Matches are found in a lowercase copy of the snippet, and the spans are placed on
	        // the original text at the same indexes.
	        SpannableString spanText = new SpannableString(newText);
	        int lastIndex = 0, start;
	        int index = 0;
	        // Each match that does not overlap the one before is bolded, because the next search
	        // starts just past the last match. For example, "aa" in "aaaa" bolds [0,2) and [2,4).
	        do 
	        {
	            // Prepare needed values for next search iteration
	            start = lastIndex;
	            index = lowercaseShortenText.indexOf(lowercaseTarget, start);

	            // Found?  Mark accordingly.
	            if (index != -1) 
	            {
	                spanText.setSpan(new StyleSpan(sTypefaceHighlight), index, index + queryLength, 0 /* flags */);
	                lastIndex = index + queryLength;
	            }
	        } while (index != -1);

	        // This calls TextView's setText(CharSequence), not the two-argument overload below, so
	        // it does not reset mFullText or mTargetString.
	        setText(spanText);

	        super.onLayout(changed, left, top, right, bottom);
	    }

	    public void setText(String fullText, String target) 
	    {
	        // A null text becomes "", while the target is stored as it is; requestLayout then
	        // causes onLayout to build the snippet.
	        mFullText = (fullText == null) ? "" : fullText;
	        mTargetString = target;

	        requestLayout();
	    }
	}
	
}
