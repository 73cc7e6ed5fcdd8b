/*
 * Shows the user's conversation list as a fragment and runs the actions on it: opening a thread,
 * multi-selection, deleting, clearing, exiting groups, contact shortcuts and text search. Thread
 * rows come from an AsyncQueryHandler that runs one query at a time. The _quryFinished and
 * _waitingQuery flags merge overlapping requests into a single follow-up query. A ContentObserver,
 * or an EventBus subscription when SMS permission is missing, is registered in onStart and removed
 * in onPause or onDestroy; it feeds provider changes back into that query path. Selection lives in
 * the adapter's selected list, which drives the action bar title, the toolbar scrolling and the
 * visible menu items. Background deletes report back through _uiHandler messages, which dismiss
 * the progress dialog and requery once every expected delete has completed.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LogTag;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.billing.IBillingRequestsListener;
import com.tm.mms.TeleMessageClientApp.billing.json.BillingResponseObj;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.EMGConversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.data.SMSReceiverListener;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASConversation;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsDetailListActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.settings.CustomStyleSettingsNewActivity;
import com.tm.mms.TeleMessageClientApp.ui.settings.NotificationSettingsActivity;
import com.tm.mms.TeleMessageClientApp.utils.AnalyticsUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.ObserverEvent;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the draft, SMS-receiver, billing and selection callback interfaces so that this
 * fragment is itself the listener the rest of the app notifies. Most of those callbacks either
 * requery the list or do nothing.
 */
public class ConversationListActivityBase extends MainFragmentBase implements DraftCache.OnDraftChangedListener,
        SMSReceiverListener, IBillingRequestsListener, ConversationSelectedListener, ImainFragments {

    public Button Cancel;
    public Button Delete;
    public LinearLayout buttons;
    /**
     * timer and myTask debounce search input: each accepted keystroke cancels the previous Timer
     * and schedules a new MyTimerTask 350 ms later.
     */
    public Timer timer;
    public MyTimerTask myTask;
    public ImageView newMsgBtn;
    /**
     * selectAll is only ever reset here, in onConversationSelected, when any single conversation
     * is unchecked.
     */
    public boolean selectAll = false;
    /**
     * Filled once from the ShortCodesList string array when ThreadListQueryHandler is constructed,
     * so it is empty until onViewCreated has created that handler.
     */
    public Set<String> _shortCodesSet = new HashSet<>();
    /**
     * Request codes passed to startActivityForResult. COMPOSE_MESSAGE_RESULT_CODE and INFO_SCREEN
     * share one branch in onActivityResult.
     */
    public static final int SETTINGS_RESULT_CODE = 500;
    public static final int COMPOSE_MESSAGE_RESULT_CODE = 501;
    public static final int INFO_SCREEN = 502;
    public static final int ADD_CONTACTS_TAB_ACTIVITY = 20;
    public static final String SELECTED_CONTACTS_COMPONENT = "selected_contacts";
    public static final int MENU_VIEW = 4;
    GoogleAnalyticsTracker tracker;
    public static final int MENU_VIEW_CONTACT = 5;
    public static final int MENU_ADD_TO_CONTACTS = 6;
    public static final int MENU_CALL_CONTACT = 7;
    public static final int MENU_FORWARD = 8;
    public static final int MENU_GROUP_INFO = 9;
    public static final int MENU_DELETE_CHAT = 10;
    public static final int MENU_EXIT_GROUP = 11;
    public static final int MENU_BROADCAST_INFO = 12;
    public static final int MENU_DELETE_BROADCAST = 13;
    public static final String BROADCAST_THREAD = "contacts_extra";
    /**
     * Tokens that tell ThreadListQueryHandler which kind of query or delete has completed. Each
     * must differ from every other token the handler receives.
     */
    public static final int HAVE_LOCKED_MESSAGES_TOKEN = 1802;
    public static final int DELETE_SELECTED_CONV_TOKEN = 1803;
    public static final int CMAS_MESSAGES_QUERY_TOKEN = 1804;
    public static final int SEARCH_WIDGET_QUERY_TOKEN = 1805;
    protected static final String TAG = "ConversationListActivity";
    private static final boolean DEBUG = false;
    /**
     * Message ids for _uiHandler's switch. They only need to be distinct from each other, not from
     * the query tokens, because they go through a different Handler.
     */
    private static final int SHOW_APPLICARION_SETTINGS = 1;
    private static final int SHOW_CUSTOM_SETTINGS = 2;
    private static final int SHOW_NOTIFICATION_SETTINGS = 3;
    private static final int SHOW_SEARCH_DIALOG = 4;
    private static final int SHOW_PROGRESS_DIALOG = 7;
    private static final int HIDE_PROGRESS_DIALOG = 8;
    private static final int SHOW_MSG_DIALOG_RESTART = 10;
    private static final int START_ASYNC_QUERY = 11;
    private static final int SHOW_INFO_SCREEN = 12;
    /**
     * Token of the main thread-list query. Its cursor is handed to the adapter, so the finally
     * block of onQueryComplete never closes it.
     */
    private static final int THREAD_LIST_QUERY_TOKEN = 1701;
    private static final int MAKE_EDIT_DISABLE = 5;
    private static final int SHOW_CONNECTIVITY_DISCLAIMER = 13;
    private static final int DELETE_MESSAGE_TOKEN = 9700;
    public static final int MENU_DELETE = 3;
    /**
     * SharedPreferences key. Once it is true, onViewCreated no longer runs the legacy
     * storage-limit check.
     */
    private static final String CHECKED_MESSAGE_LIMITS = "checked_message_limits";
    public static final int DELETE_CONVERSATION_TOKEN = 1801;
    protected EmptyRecyclerView _listView;
    /**
     * Written to preferences in onDestroy together with the space-separated ids from
     * _selectedConversations.
     */
    protected boolean _onEditMode = false;
    protected boolean _isDBContentChanged = false;
    protected ConversationListCursorAdapter mListAdapter;
    /**
     * False from the moment startAsyncQuery launches the thread-list query until
     * cursorAdapterOnQueryComplete receives its cursor. While it is false, further query requests
     * are only recorded as waiting.
     */
    protected volatile boolean _quryFinished = true;
    /**
     * Selection list kept by onConversationSelected, separate from the adapter's own selected
     * list. It holds no duplicates and is what onDestroy persists.
     */
    protected ArrayList<Long> _selectedConversations = new ArrayList<>();
    protected ProgressBar _progressBar;
    protected ProgressBar _searchProgressBar;
    protected LinearLayoutManager mLinearLayoutManager;
    /**
     * Handler created with the fragment. MyTimerTask posts queryPrams to it, so the debounced
     * search starts on this handler's thread and not on the Timer thread.
     */
    protected Handler queryStart = new Handler() {
    };
    protected HashSet<Long> _searchResults = new HashSet<>();
    protected View.OnClickListener mItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

        }
    };
    /**
     * Set once a search of valid length starts. While it is true, setTheSavedConversations keeps
     * the saved snapshot instead of clearing it.
     */
    boolean work = false;
    /**
     * Set when a search starts while a thread-list query is still running.
     */
    boolean wasSearch = false;

    /**
     * _conversations is the list being shown. _savedConversations is a snapshot taken at the first
     * search keystroke and restored when the search ends. _searchConversations is emptied on
     * restore.
     */
    ArrayList<Conversation> _conversations = new ArrayList<>();
    ArrayList<Conversation> _savedConversations = new ArrayList<>();
    ArrayList<Conversation> _searchConversations = new ArrayList<>();
    /**
     * Maps each CMAS message id to its read flag. It is rebuilt from scratch every time the CMAS
     * query completes.
     */
    HashMap<Long, Boolean> _cmasReadInfo = new HashMap<>();
    /**
     * Set when compose or info screens return. startQueryIfNeeded then requeries only if
     * _isDBContentChanged is also set.
     */
    private boolean _isReturnedFromCMA = false;
    private ThreadListQueryHandler mQueryHandler;
    private BillingManager _billingMngr = null;
    private SharedPreferences mPrefs;
    private Handler mHandler;
    private boolean _menuInflated = false;
    private boolean _setConversation = true;
    private HashMap<String, Boolean> _checkedConversation = null;
    /**
     * True between onStart and onPause/onStop. onResume calls onStart itself when this is false,
     * so the content observer is recreated after a pause.
     */
    private boolean _onstartWasCalled = false;
    /**
     * Cleared in onPause. While it is false, a query completion neither starts the waiting query
     * nor hides the progress bar. resetCursorQuery sets it again.
     */
    private boolean _fetchMore = true;
    private int _cursorPosition = -1;
    private boolean _startQueryFromChange = false;
    /**
     * Read from preferences in onStart and written back in onStop, so the value survives the
     * fragment being stopped.
     */
    private int _visibleListItemCount = 0;
    private Vector<Long> cmasMsgSelected = null;
    private boolean toSaveSearch = true;
    /**
     * Progress dialog for multi-chat deletion. uncheckItems cancels it, and that is how the
     * background delete signals that it has finished.
     */
    private ProgressDialog mPdDeleteAllThreads = null;
    /**
     * Target and completed counts for async deletes. onDeleteComplete compares them to decide when
     * to hide the progress dialog and requery. Each confirm listener resets both pairs before it
     * starts deleting.
     */
    private int _threadsToDelete = 0;
    private int _deletedThreads = 0;
    private int _deletedMessages = 0;
    private int _messagesToDelete = 0;
    private ContentObserver _observer;
    private ProgressDialog _pd;
    private ColumnsMap mColumnsMap = new ColumnsMap();
    /**
     * Main-thread handler that background work uses for UI steps: settings screens, dialogs, and
     * the requery after deletes. onDestroy sets it to null, and onDeleteComplete checks for null
     * before posting.
     */
    private Handler _uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            Intent intent;
            switch (msg.what) {
                case SHOW_APPLICARION_SETTINGS:
                    intent = CommonUtils.getFactroy().getPreferencesMainActivityIntent(getContext());
                    getActivity().startActivityIfNeeded(intent, -1);
                    break;
                case SHOW_CUSTOM_SETTINGS:

                    intent = new Intent(getContext(), CustomStyleSettingsNewActivity.class);
                    getActivity().startActivityIfNeeded(intent, -1);
                    break;
                case SHOW_NOTIFICATION_SETTINGS:
                    intent = new Intent(getContext(), NotificationSettingsActivity.class);
                    getActivity().startActivityIfNeeded(intent, -1);
                    break;
                case SHOW_SEARCH_DIALOG:

                    AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                    CharSequence items[] = new CharSequence[]{getString(R.string.search_by_contact),
                            getString(R.string.search_by_content)};
                    build.setItems(items, null);
                    AlertDialog dialog = build.show();
                    // Like every dialog in this class, the shown dialog is registered with
                    // IdleTimeManager.
                    IdleTimeManager.getInstance().setDialogCallback(dialog);
                    break;
                case SHOW_PROGRESS_DIALOG:

                    // msg.obj carries the already-resolved title string. The delete listeners send
                    // "deleting conversation" texts here.
                    String title = (String) msg.obj;
                    _pd = new ProgressDialog(getContext());
                    _pd.setTitle(title);
                    _pd.setMessage(getString(R.string.progress_dialog_msg));
                    _pd.setCancelable(true);
                    _pd.show();
                    break;
                case HIDE_PROGRESS_DIALOG:
                    Log.e("ConversationListActivity", "HIDE_PROGRESS_DIALOG");
                    // Setting _pd to null makes a second HIDE message harmless. onDeleteComplete
                    // can send HIDE more than once only if its counters are reached again.
                    if (_pd != null) {
                        _pd.dismiss();
                        _pd = null;
                    }
                    break;
                case SHOW_MSG_DIALOG_RESTART:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String msgStr = (String) msg.obj;
                    String title2 = getString(R.string.sign_in_title);
                    builder.setTitle(title2);
                    builder.setMessage(msgStr);
                    // _restartApplicationClickListener has to be assigned before this message
                    // arrives. onBillingCheckLoginFinished assigns it in the same case that sends
                    // SHOW_MSG_DIALOG_RESTART.
                    builder.setPositiveButton(getString(R.string.yes), _restartApplicationClickListener);
                    builder.setCancelable(false);
                    AlertDialog dialogMsg = builder.show();
                    IdleTimeManager.getInstance().setDialogCallback(dialogMsg);
                    break;
                case START_ASYNC_QUERY:
                    Log.e("ConversationListActivity", "START_ASYNC_QUERY");
                    // Sent by onDeleteComplete once all expected deletes are done. The cursor
                    // paging is reset so the requery starts from the top.
                    resetCursorQuery();
                    startAsyncQuery();
                    break;
                case SHOW_CONNECTIVITY_DISCLAIMER:

                    AlertDialog.Builder builderDis = new AlertDialog.Builder(getContext());
                    String msgStrDis = (String) msg.obj;
                    String dialogTitleStr = getContext().getResources().getString(R.string.sign_in_connectivity_disclaimer_title);
                    builderDis.setTitle(dialogTitleStr);
                    builderDis.setMessage(msgStrDis);
                    builderDis.setPositiveButton(getString(R.string.yes), null);
                    builderDis.setCancelable(false);
                    AlertDialog dialoDis = builderDis.show();
                    IdleTimeManager.getInstance().setDialogCallback(dialoDis);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Requeries only while the app is in the foreground. _startQueryFromChange marks the request
     * so that, if a query is already running, the deferred request is remembered as coming from a
     * change.
     */
    private final ConversationListAdapter.OnContentChangedListener mContentChangedListener = new ConversationListAdapter.OnContentChangedListener() {
        @Override
        public void onContentChanged() {
            Log.e("ConversationListActivity", "onContentChanged");
            if (ActivityHelper.isAppOnForeground) {
                _startQueryFromChange = true;
                resetCursorQuery();
                startAsyncQuery();
            }
        }
    };
    private String currentSearch = "";
    /**
     * Runs on queryStart's thread after the 350 ms debounce. It queries SMS bodies with a LIKE
     * match and passes the lower-cased search as the cookie, so onQueryComplete can drop results
     * that no longer match the current text. Example: searchString "Hi" gives currentSearch "hi",
     * the selection argument "%Hi%" and the cookie "hi".
     */
    protected Runnable queryPrams = new Runnable() {
        @Override
        public void run() {
            currentSearch = searchString.toLowerCase();
            Uri uri = Telephony.Sms.CONTENT_URI;
            uri = UriChooser.getUri(uri);

            String selection = " lower(body) LIKE ?";
            String[] selectionArgs = new String[]{"%" + searchString + "%"};

            // Switches the adapter into search mode before the query starts.
            // setTheSavedConversations calls stopSearch to leave it.
            mListAdapter.startSearch();
            mQueryHandler.startQuery(SEARCH_WIDGET_QUERY_TOKEN, searchString.toLowerCase(), uri, null, selection, selectionArgs, null);

        }
    };

    private DialogInterface.OnClickListener _restartApplicationClickListener = null;

    /**
     * Removes the observer from the same mechanism onStart used, then persists edit mode and the
     * selection. Example: selections 12 and 40 are stored as "12 40"; outside edit mode an empty
     * string is stored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_observer != null) {

            // The observer was registered with the ContentResolver only if READ_SMS was granted.
            // Otherwise onStart registered this fragment with EventBus instead.
            if (CommonUtils.checkPermission(getActivity(), "android.permission.READ_SMS")) {
                try {
                    getContext().getContentResolver().unregisterContentObserver(_observer);
                } catch (Exception e) {
                    Log.e("ConversationListActivity", "error registerContentObserver", e);
                }
            } else {
                EventBus.getDefault().unregister(this);
            }

            _observer = null;
        }
        // Repeats the EventBus check for the case where _observer was already null, for example
        // after onPause.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        _uiHandler = null;
        mColumnsMap = null;
        PrefManager.setBooleanPref(getContext(), R.string.on_edit_mode, _onEditMode);
        if (_onEditMode) {
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < _selectedConversations.size(); i++) {
                if (i != 0) {
                    strBuf.append(" ");
                }
                strBuf.append(_selectedConversations.get(i));
            }
            String selected = strBuf.toString();
            PrefManager.setStringPref(getContext(), R.string.edit_mode_selected, selected);
        } else {
            PrefManager.setStringPref(getContext(), R.string.edit_mode_selected, "");
        }
        // Sends any queued analytics hits and ends the session started in onViewCreated.
        tracker.dispatch();
        tracker.stopSession();
    }

    @Override
    public void onPause() {
        // Clears the start, query and paging flags so that completions arriving while paused do
        // not chain new queries, and so onResume re-runs onStart.
        super.onPause();

        _onstartWasCalled = false;
        _waitingQuery = false;
        _setConversation = false;
        _fetchMore = false;
        if (_checkedConversation == null) {
            _checkedConversation = new HashMap<>();
        }
        // Dropping the observer here means provider changes and EventBus events while paused cause
        // no requery. onMessageEvent checks for null.
        if (_observer != null) {
            try {
                getContext().getContentResolver().unregisterContentObserver(_observer);
            } catch (Exception e) {
                Log.e("ConversationListActivity", "error registerContentObserver", e);
            }
            _observer = null;
        }
        _checkedConversation.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's options menu callbacks are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.conversation_list_screen, null);
        return root;
    }

    /**
     * Updates badge slot 0 of the host MainActivity, and only while the fragment is attached.
     */
    public void updateBadge(int unRead) {


        if (isAdded() && getActivity() != null) {
            ((MainActivity) getActivity()).setBadged(0, unRead);

        }


    }

    /**
     * Toolbar scrolling stays off while anything is selected. With no selection it is off when the
     * last row is completely visible, so the list fits on screen, and on otherwise. Example: with
     * 5 rows and position 4 completely visible, scrolling is turned off. NO_POSITION leaves the
     * setting unchanged.
     */
    @Override
    public void updateToolbarBehaviour() {
        boolean emptySelection;
        if (mListAdapter != null && mListAdapter.getSelectedConversationList() != null && mListAdapter.getSelectedConversationList().size() > 0) {
            emptySelection = false;
        } else {
            emptySelection = true;
        }

        if (!emptySelection) {
            ((MainActivity) getActivity()).turnOffToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);
        } else {

            if (isAdded() && mLinearLayoutManager != null) {
                int comp = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (comp == mListAdapter.getItemCount() - 1) {
                    ((MainActivity) getActivity()).turnOffToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);
                    Log.d(TAG, "updateToolbarBehaviour turnOffToolbarScrolling");
                } else if (comp != RecyclerView.NO_POSITION) {
                    Log.d(TAG, "updateToolbarBehaviour turnOnToolbarScrolling");
                    ((MainActivity) getActivity()).turnOnToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);
                }
            }


        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-evaluates the toolbar each time the tab becomes visible, because the list may have
        // changed while it was hidden.
        if (isVisibleToUser) {
            updateToolbarBehaviour();
        }
    }

    /**
     * Order matters here: init() binds newMsgBtn and _listView before they are used, and mPrefs is
     * assigned before the storage check, whose markCheckedMessageLimit writes through it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e("ConversationListActivity", "entered onCreate");
        super.onViewCreated(view, savedInstanceState);
        init();

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-00000000-0", getContext());
        tracker.trackPageView("/ConversationListActivity");

        // One-time removal of a log file on external storage. A string preference switching from
        // "false" to "true" keeps it from running again.
        String eraseLog = PrefManager.getStringPref(getContext(), R.string.pref_key_is_false_log_erased, "false");
        if (eraseLog.equalsIgnoreCase("false")) {
            String strFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TMLog.txt";
            File local = new File(strFile);
            if (local.exists()) {
                local.delete();
            }
            PrefManager.setStringPref(getContext(), R.string.pref_key_is_false_log_erased, "true");
        }

        _progressBar = (ProgressBar) getView().findViewById(R.id.ConvListPB);
        _searchProgressBar = (ProgressBar) getView().findViewById(R.id.ConvListPBSearch);
        _searchProgressBar.setFocusable(false);
        _progressBar.setVisibility(View.VISIBLE);
        // Created here, on the main thread, so its callbacks and everything posted to it run on
        // the main thread.
        mQueryHandler = new ThreadListQueryHandler(getContext().getContentResolver());
        newMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        View sendMailBtn = ((ImageView) getView().findViewById(R.id.SendMailIV));
        sendMailBtn.setVisibility(View.GONE);

        _listView.setOnKeyListener(mThreadListKeyListener);
        initListAdapter();
        mHandler = new Handler();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Only runs the storage-limit warning path until CHECKED_MESSAGE_LIMITS has been committed
        // as true.
        boolean checkedMessageLimits = mPrefs.getBoolean(CHECKED_MESSAGE_LIMITS, false);
        if (!checkedMessageLimits) {
            runOneTimeStorageLimitCheckForLegacyMessages();
        }
        // Restores the search text under the "search" key, defaulting to empty.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("search")) {
                searchString = savedInstanceState.getString("search", "");

            }
        }
    }

    /**
     * Has to run after the view is created because it calls getView(). It installs the layout
     * manager and the empty view and hides the legacy Delete and Cancel buttons.
     */
    public void init() {
        newMsgBtn = (ImageView) getView().findViewById(R.id.NewMsgIV);
        _listView = (EmptyRecyclerView) getView().findViewById(R.id.ConversationListView);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        _listView.setLayoutManager(mLinearLayoutManager);
        _listView.setEmptyView(getView().findViewById(R.id.emptyConversationList));

        Delete = (Button) getView().findViewById(R.id.buttonDelete);
        Cancel = (Button) getView().findViewById(R.id.buttonCancel);

        Delete.setVisibility(View.GONE);
        Cancel.setVisibility(View.GONE);

    }

    public void setActionBarTitle() {
        ((ActivityBase) getActivity()).getSupportActionBar().setTitle(R.string.chats);
    }

    /**
     * Handles results from compose, info and contact-picker screens. Compose and info returns
     * decide whether the next onStart requeries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 10 with result 11 shows a dialog suggesting another application. No
            // other combination does anything in this case.
            case 10:
                if (resultCode == 11) {

                    AlertDialog.Builder build = new AlertDialog.Builder(getContext());
                    build.setMessage(R.string.try_another_application);
                    build.setPositiveButton(R.string.yes, null);
                    build.show();

                }
                break;
            case COMPOSE_MESSAGE_RESULT_CODE:
            case INFO_SCREEN:
                _isReturnedFromCMA = true;
                // When data is null, the database is assumed to have changed. Otherwise the
                // "isDBChanged" extra decides, and a change also clears the search.
                boolean _isDBChanged = true;
                if (data != null) {
                    _isDBChanged = data.getBooleanExtra("isDBChanged", false);
                }
                if (_isDBChanged) {
                    _isDBContentChanged = true;
                    searchString = "";
                }
            // Compose and info results fall through into this case. Their data usually lacks the
            // contacts extra, so contactData stays null and nothing more happens.
            case ADD_CONTACTS_TAB_ACTIVITY:
                ArrayList<ContactData> contactData = null;
                // A null Intent or a wrong extra type throws inside the try. The exception is
                // swallowed and contactData remains null.
                try {
                    contactData = (ArrayList<ContactData>) CommonUtils.uncheckedCast(data.getSerializableExtra(SELECTED_CONTACTS_COMPONENT));
                } catch (Exception e) {

                }
                // Builds a conversation for the picked contacts and opens it as a broadcast
                // thread. For a new thread with no messages, a sent placeholder message is first
                // inserted into that thread so it shows in the list.
                if (contactData != null && contactData.size() > 0) {

                    List<String> numbersList = new ArrayList<>();
                    List<String> namesList = new ArrayList<>();
                    for (ContactData cd : contactData) {
                        numbersList.add(cd.getNumber());
                        namesList.add(cd.getName());
                    }
                    ContactList contactslist = ContactList.getByNumbers(numbersList, false);
                    Conversation cnv = Conversation.get(getContext(), contactslist, false, true);
                    // ensure thread ID is created
                    cnv.ensureLocalThreadId();
                    Intent myIntent = ComposeMessageActivity.createIntent(getContext(), cnv, 206, null);
                    myIntent.putExtra(BROADCAST_THREAD, true);
                    if (cnv.getMessageCount() == 0) {
                        Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
                        CommonUtils.appendIPParameter(builder);
                        // create thread from conversation thread_id(which is
                        // nagetive)
                        long threadId = CommonUtils.revertOffsetID(cnv.getLocalThreadId());
                        String title = null;
                        // The title formats the contact count. Example: 3 contacts use
                        // new_broadcast_message with 3; a single contact uses
                        // new_broadcast_message_one with 1.
                        if (contactData.size() > 1) {
                            title = String.format(getString(R.string.new_broadcast_message), contactData.size());
                        } else {
                            title = String.format(getString(R.string.new_broadcast_message_one), contactData.size());
                        }
                        // add new broadcast to the table
                        Telephony.Sms.addIPMessageToUri(getContext(), getContext().getContentResolver(), builder.build(), cnv.getDisplayNames(), title, null,
                                System.currentTimeMillis(), true, false, threadId, 73, 0, 0L);
                    }

                    // the conversation contain no ID, was just a tmp
                    // conversation. DO NOT DELETE!
                    cnv.clearThreadId();

                    startActivity(myIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tapping a row toggles it while any selection exists and otherwise opens the thread. A long
     * press only starts selection when nothing is selected yet.
     */
    protected void initListAdapter() {
        mListAdapter = new ConversationListCursorAdapter(getContext(), this);
        _listView.setAdapter(mListAdapter);

        _listView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), _listView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

                if (mListAdapter.getSelectedConversationList().size() > 0) {
                    if (mListAdapter.getSelectedConversationList().contains(((ConversationHeaderView) view).getConversationHeader().getConversation().getThreadId())) {
                        uncheckSingleItem(view, position);
                    } else {
                        selectConversation(view, position);
                    }
                } else {
                    if (view instanceof ConversationHeaderView) {
                        Log.e("ConversationListActivity", "ConversationHeaderView OnClickListener");
                        ConversationHeaderView headerView = (ConversationHeaderView) view;

                        ConversationHeader ch = headerView.getConversationHeader();
                        // toSaveSearch is cleared when leaving for a thread. onResume sets it back
                        // to true.
                        toSaveSearch = false;
                        // Opening an unread thread changes read state, so _isDBContentChanged
                        // forces a requery when compose returns, even if its result says nothing
                        // changed.
                        if (ch.getConversation().hasUnreadMessages()) {
                            _isDBContentChanged = true;
                        }
                        openThread(ch.getConversation());
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

                if (mListAdapter.getSelectedConversationList().size() == 0) {
                    selectConversation(view, position);
                }
            }
        }));
    }

    /**
     * The first selection switches the action bar into selection mode with title "1". Later
     * selections are added only if not already present, and the title becomes the count. Example:
     * selecting a second row sets the title to "2".
     */
    private void selectConversation(View view, int position) {
        if (view instanceof ConversationHeaderView) {
            if (mListAdapter.getSelectedConversationList().size() == 0) {

                ((ActivityBase) getActivity()).tintSystemBars(true);
                mListAdapter.addToSelectedConversationList(((ConversationHeaderView) view).getConversationHeader().getConversation().getThreadId());
                ((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((ActivityBase) getActivity()).getSupportActionBar().setTitle("1");
                mListAdapter.notifyItemChanged(position);
                getActivity().invalidateOptionsMenu();
            } else {
                boolean isContain = false;

                for (long threadId : mListAdapter.getSelectedConversationList()) {
                    if (((ConversationHeaderView) view).getConversationHeader().getConversation().getThreadId() == threadId) {
                        isContain = true;
                    }
                }
                if (!isContain) {
                    mListAdapter.addToSelectedConversationList(((ConversationHeaderView) view).getConversationHeader().getConversation().getThreadId());
                    ((ActivityBase) getActivity()).getSupportActionBar().setTitle(String.valueOf(mListAdapter.getSelectedConversationList().size()));
                    mListAdapter.notifyItemChanged(position);
                    getActivity().invalidateOptionsMenu();
                }
            }
            updateToolbarBehaviour();
        }
    }

    /**
     * Cancelling mPdDeleteAllThreads here is how the multi-delete progress dialog closes. The
     * action bar and system bars are restored only if something was selected.
     */
    protected void uncheckItems() {
        if (mPdDeleteAllThreads != null && mPdDeleteAllThreads.isShowing()) {
            mPdDeleteAllThreads.cancel();
            mPdDeleteAllThreads = null;
        }

        if (mListAdapter.getSelectedConversationList().size() > 0) {
            mListAdapter.getSelectedConversationList().clear();
            updateToolbarBehaviour();
            mListAdapter.notifyDataSetChanged();
            ((ActivityBase) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_label));
            ((ActivityBase) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((ActivityBase) getActivity()).tintSystemBars(false);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Example: with 2 selected, unchecking one sets the title to "1". Unchecking the last restores
     * the app label and leaves selection mode.
     */
    protected void uncheckSingleItem(View view, int position) {

        if (mListAdapter.getSelectedConversationList().size() > 0) {
            mListAdapter.removeFromSelectedConversation(((ConversationHeaderView) view).getConversationHeader().getConversation().getThreadId());
            ((ActivityBase) getActivity()).getSupportActionBar().setTitle(
                    mListAdapter.getSelectedConversationList().size() == 0 ? getString(R.string.app_label) : String.valueOf(mListAdapter
                            .getSelectedConversationList().size()));
            if (mListAdapter.getSelectedConversationList().size() == 0) {
                ((ActivityBase) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((ActivityBase) getActivity()).tintSystemBars(false);
            }
            mListAdapter.notifyItemChanged(position);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * With exactly one selection, the four branches distinguish groups, broadcasts,
     * multi-recipient non-broadcast chats and single chats. With several selected, only bulk
     * actions stay visible.
     */
    protected void showItemsIfConversationSelected(Menu menu) {
        if (mListAdapter.getSelectedConversationList().size() == 1) {

            Conversation conversation = Conversation.get(getContext(), mListAdapter.getSelectedConversationList().get(0), false);

            if (conversation.isGroup()) {
                menu.findItem(R.id.id_info).setVisible(true);

                // Exit is offered only while the group is still active according to
                // GroupOperationUtils.
                if (GroupOperationUtils.isActivGroup(getContext(), conversation)) {
                    menu.findItem(R.id.exit_group).setVisible(true);
                } else {
                    menu.findItem(R.id.exit_group).setVisible(false);
                }
                menu.findItem(R.id.id_mark_as_read).setVisible(false);

                menu.findItem(R.id.exit_and_delete_group).setVisible(true);
                menu.findItem(R.id.add_to_contact).setVisible(false);
                menu.findItem(R.id.add_to_existing_contact).setVisible(false);
                menu.findItem(R.id.clear_chats).setVisible(true);

                menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
                menu.findItem(R.id.conversation_list_settings).setVisible(false);
                menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
                menu.findItem(R.id.my_contacts).setVisible(false);
                menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
                mSearchAction.setVisible(false);
                menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
                menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);

            } else if (conversation.isBroadcast()) {

                menu.findItem(R.id.id_mark_as_read).setVisible(false);
                menu.findItem(R.id.exit_group).setVisible(false);
                menu.findItem(R.id.exit_and_delete_group).setVisible(true);

                menu.findItem(R.id.id_info).setVisible(true);
                menu.findItem(R.id.add_to_contact).setVisible(false);
                menu.findItem(R.id.add_to_existing_contact).setVisible(false);
                menu.findItem(R.id.clear_chats).setVisible(true);
                menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
                menu.findItem(R.id.conversation_list_settings).setVisible(false);
                menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
                menu.findItem(R.id.my_contacts).setVisible(false);
                menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
                mSearchAction.setVisible(false);
                menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);

                menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);

            } else if (conversation.getRecipients().size() > 1 && conversation.getBroadcastId() <= 0) {
                menu.findItem(R.id.id_info).setVisible(false);
                menu.findItem(R.id.exit_group).setVisible(false);
                menu.findItem(R.id.id_mark_as_read).setVisible(false);
                menu.findItem(R.id.exit_and_delete_group).setVisible(true);
                menu.findItem(R.id.add_to_contact).setVisible(false);
                menu.findItem(R.id.add_to_existing_contact).setVisible(false);
                menu.findItem(R.id.clear_chats).setVisible(true);
                menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
                menu.findItem(R.id.conversation_list_settings).setVisible(false);
                menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
                menu.findItem(R.id.my_contacts).setVisible(false);
                menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
                mSearchAction.setVisible(false);
                menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
                menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);

            } else {
                ContactList recipients = conversation.getRecipients();
                boolean isEMGConv = (conversation instanceof EMGConversation);
                boolean isEMGConvAndEnhanced = isEMGConv && ServerSettings.getInstance(getContext()).isEnhancedMode();

                boolean isCmasConv = conversation instanceof CMASConversation;

                // contact menu items are left untouched for CMAS and
                // enhanced-mode EMG conversations
                if (!isCmasConv && !isEMGConvAndEnhanced) {
                    // The contact actions appear when the first recipient is not yet a saved
                    // contact. An empty recipient list hides them.
                    if (!recipients.isEmpty() && !recipients.get(0).existsInDatabase()) {
                        menu.findItem(R.id.add_to_contact).setVisible(true);
                        menu.findItem(R.id.add_to_existing_contact).setVisible(true);
                    } else {
                        menu.findItem(R.id.add_to_contact).setVisible(false);
                        menu.findItem(R.id.add_to_existing_contact).setVisible(false);
                    }

                }
                menu.findItem(R.id.id_mark_as_read).setVisible(false);
                menu.findItem(R.id.exit_group).setVisible(false);
                menu.findItem(R.id.exit_and_delete_group).setVisible(true);

                menu.findItem(R.id.id_info).setVisible(true);
                menu.findItem(R.id.clear_chats).setVisible(true);
                menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
                menu.findItem(R.id.conversation_list_settings).setVisible(false);
                menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);
                menu.findItem(R.id.my_contacts).setVisible(false);
                menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
                mSearchAction.setVisible(false);
                menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
                menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
            }
        } else if (mListAdapter.getSelectedConversationList().size() > 1) {

            menu.findItem(R.id.exit_and_delete_group).setVisible(true);

            // Exit is shown only if every selected conversation is a group. Example: two groups
            // and one single chat hide it.
            boolean IsShowExitFromGroup = true;
            for (final long threadId : mListAdapter.getSelectedConversationList()) {
                Conversation conversation = Conversation.get(getContext(), threadId, false);
                if (!conversation.isGroup()) {
                    IsShowExitFromGroup = false;
                }
            }
            menu.findItem(R.id.id_mark_as_read).setVisible(false);
            menu.findItem(R.id.exit_group).setVisible(IsShowExitFromGroup);
            menu.findItem(R.id.id_info).setVisible(false);

            menu.findItem(R.id.add_to_contact).setVisible(false);
            menu.findItem(R.id.add_to_existing_contact).setVisible(false);
            menu.findItem(R.id.clear_chats).setVisible(false);
            menu.findItem(R.id.conversation_list_mark_all_as_read).setVisible(false);
            menu.findItem(R.id.conversation_list_settings).setVisible(false);
            menu.findItem(R.id.conversation_list_new_group_menu).setVisible(false);

            menu.findItem(R.id.my_contacts).setVisible(false);
            menu.findItem(R.id.conversation_list_new_broadcast_menu).setVisible(false);
            mSearchAction.setVisible(false);
            menu.findItem(R.id.conversation_menu_view_star_message).setVisible(false);
            menu.findItem(R.id.conversation_list_new_message_menu).setVisible(false);
        }
    }

    /**
     * Restores the normal menu state by hiding every selection-only action and showing new
     * message.
     */
    protected void hideItemsIfConversationSelected(Menu menu) {
        menu.findItem(R.id.clear_chats).setVisible(false);

        menu.findItem(R.id.id_mark_as_read).setVisible(false);

        menu.findItem(R.id.exit_group).setVisible(false);
        menu.findItem(R.id.exit_and_delete_group).setVisible(false);

        menu.findItem(R.id.id_info).setVisible(false);

        menu.findItem(R.id.add_to_contact).setVisible(false);
        menu.findItem(R.id.add_to_existing_contact).setVisible(false);
        menu.findItem(R.id.conversation_list_new_message_menu).setVisible(true);
    }

    /**
     * Returns false when the id was handled here and true for any other id.
     */
    protected boolean isItemSelected(int itemId) {
        // handle item selection
        switch (itemId) {
            case android.R.id.home:
                // Home closes an open search and leaves selection mode. Both can happen on a
                // single press.
                if (isSearchOpened) {
                    handleMenuSearch(true);
                }
                if (mListAdapter.getSelectedConversationList().size() > 0) {
                    uncheckItems();
                }

                break;
            case R.id.exit_and_delete_group: // delete chat
                deleteChat();

                break;
            case R.id.id_info: // chat info
                chatInfo();
                break;

            case R.id.exit_group:
                if (mListAdapter.getSelectedConversationList().size() > 1) {
                    exitFromMultipleGroup();
                } else {
                    exitFromSingleGroup();
                }

                break;
            case R.id.add_to_contact:
                createNewContact();

                break;
            case R.id.add_to_existing_contact:
                addToExistingContact();
                break;
            case R.id.clear_chats:
                showClearDeleteDialog();
                break;
            default:
                return true;
        }
        return false;
    }

    protected void markAsRead() {
        uncheckItems();
    }

    /**
     * Nothing happens when the selection is empty.
     */
    protected void deleteChat() {
        if (mListAdapter.getSelectedConversationList().size() == 1) {
            deleteSingleChat();
        } else if (mListAdapter.getSelectedConversationList().size() > 1) {
            deleteMultipleChat();
        }
    }

    /**
     * After confirmation, every selected conversation is collected. Active, unlocked groups are
     * exited on the server first, and only after that succeeds does local deletion start. On
     * failure a toast shows, the selection is cleared and nothing is deleted.
     */
    private void deleteMultipleChat() {
        int title = R.string.delete;
        String message = getString(R.string.delete_selected_messages_alert_dialog_message);
        int ok = android.R.string.yes;

        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mPdDeleteAllThreads == null) {
                            mPdDeleteAllThreads = new ProgressDialog(getActivity());
                            mPdDeleteAllThreads.setMessage(getString(R.string.delete_selected_threads_progress_dialog));
                            mPdDeleteAllThreads.setCancelable(false);
                            mPdDeleteAllThreads.show();
                        }
                        final List<Conversation> conversationList = new ArrayList<>();
                        final List<Long> selectedGroupList = new ArrayList<Long>();
                        for (Long threadId : mListAdapter.getSelectedConversationList()) {
                            Conversation conversation = Conversation.get(getContext(), (long) threadId, false);
                            conversationList.add(Conversation.get(getContext(), (long) threadId, false));

                            if (conversation.isGroup()) {

                                if (GroupOperationUtils.isActivGroup(getContext(), (ConversationGroup) conversation)) {
                                    boolean isLocked = ThreadsStorage.getInstance(getContext()).checkLockStateThread(threadId, null);
                                    if (!isLocked) {
                                        selectedGroupList.add(conversation.getGroupId());
                                    }
                                }
                            }
                        }

                        // When none of the selection is an active unlocked group, local deletion
                        // starts without any server call.
                        if (selectedGroupList.size() > 0) {
                            TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {
                                @Override
                                public void onSuccess(TMRequest request, Object res) {

                                    startHandleDeleteOrClearSelectedThreadThreads(getContext(), true, conversationList);

                                }

                                @Override
                                public void onFailure(TMRequest request, Object res) {
                                    Toast.makeText(getContext(),
                                            getString(R.string.on_failure_to_delete_conversation_list_activity_base),
                                            Toast.LENGTH_SHORT).show();
                                    uncheckItems();

                                }
                            }, selectedGroupList, "ExitGroupOperation");
                        } else {
                            startHandleDeleteOrClearSelectedThreadThreads(getContext(), true, conversationList);
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Groups are checked for the lock first, then split by active state: active groups are deleted
     * on the server, inactive ones only locally. Other conversations are deleted with
     * locked-message handling chosen by type.
     */
    private void deleteSingleChat() {
        long groupThreadId = 0;
        long threadId = mListAdapter.getSelectedConversationList().get(0);
        Conversation conv = getCurrentSelectedConversationHeader().getConversation();
        IdleTimeManager.getInstance().resetIdleTime();

        if (conv.isGroup()) {
            ConversationGroup group = (ConversationGroup) conv;
            groupThreadId = group.getThreadId();
            boolean isLocked = ThreadsStorage.getInstance(getContext()).checkLockStateThread(groupThreadId, null);
            if (isLocked) {
                CommonUtils.makeToast(getContext(), null, R.string.this_chat_is_locked_from_deleting);
            } else {
                if (GroupOperationUtils.isActivGroup(getContext(), group)) {
                    int title = R.string.delete;

                    // The confirmation text warns about locked messages when the conversation has
                    // any.
                    String s = CommonUtils.isThereLockedMessages(getContext(), null, conv)
                            ? getContext().getString(R.string.confirm_clear_chat_message_locked)
                            : String.format(getContext().getString(R.string.group_confirm_delete), "");

                    int ok = android.R.string.yes;

                    new AlertDialog.Builder(getContext()).setTitle(title).setMessage(s)
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {
                                @Override
                                @SuppressWarnings("unchecked")
                                public void onSuccess(TMRequest request, Object res) {
                                    List<Map<String, Object>> arr = (List<Map<String, Object>>) CommonUtils.uncheckedCast(res);
                                    if (arr.size() > 0) {
                                        onRequestSuccess(arr.get(0), group);
                                    }
                                }

                                @Override
                                public void onFailure(TMRequest request, Object res) {
                                    Toast.makeText(getContext(),
                                            getString(R.string.on_failure_to_delete_conversation_list_activity_base),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, null, conv.getGroupId(), "DeleteGroupOperation");

                            // Runs right after the request is sent, without waiting. The callbacks
                            // work on the captured group, not on the selection.
                            uncheckItems();
                        }

                    }).setNegativeButton(android.R.string.no, null).show();

                } else {
                    DeleteNoActivGroup(conv, group);
                }
            }
        }

        else {
            boolean isLocked = ThreadsStorage.getInstance(getContext()).checkLockStateThread(conv);
            if (isLocked) {
                CommonUtils.makeToast(getContext(), null, R.string.chat_is_locked_from_delete_toast);
            } else {
                // An EMG conversation spans several threads, so all of its thread ids are
                // collected into one array for the bulk-delete dialog.
                if (conv instanceof EMGConversation) {
                    Vector<Long> threadsIdVector = ((EMGConversation) conv).getThreadsId();
                    long[] threadsId = new long[threadsIdVector.size()];
                    for (int i = 0; i < threadsIdVector.size(); i++) {
                        threadsId[i] = threadsIdVector.get(i);
                    }
                    confirmDeleteSelectedThreadDialog(new DeleteSelectedThreadListener(threadsId, null, mQueryHandler, getContext()), false,
                            getContext());

                } else if (conv instanceof CMASConversation) {
                    long msgId = 0;
                    MessageItem msgItem = null;
                    msgId = ((CMASConversation) conv).getMessageId();
                    msgItem = MessageUtils.getSmsMsgById(getContext(), msgId);
                    confirmDeleteThreadDialog(new DeleteThreadListener(msgId, mQueryHandler, getContext(), true), false, msgItem.mLocked,
                            getContext());
                } else {
                    // A thread id of -1 selects the delete-all wording, and DeleteThreadListener
                    // turns it into startDeleteAll.
                    confirmDeleteThreadDialog(new DeleteThreadListener(threadId, mQueryHandler, getContext(), false), threadId == -1,
                            CommonUtils.isThereLockedMessages(getContext(), null, conv), getContext());
                }
            }
        }

    }

    protected void showClearDeleteDialog() {
        String title = getString(R.string.clear_chat_alert_dialog_title_conversation_list_menu);
        String message = getString(R.string.show_clear_delete_dialog_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.clear_all_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearChat();
                    }
                }).setNegativeButton(R.string.cancel_clear_delete_all_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Looks up each selected thread in the adapter's map keyed by thread id and passes it to
     * ThreadsStorage.deleteConversation with false, then leaves selection mode.
     */
    protected void clearChat() {
        Iterator<Long> iter = mListAdapter.getSelectedConversationList().iterator();
        while (iter.hasNext()) {

            long threadId = iter.next();
            Conversation conv = mListAdapter.getConversations().get(threadId).getConversation();
            ThreadsStorage.deleteConversation(getContext(), conv, false);
        }
        uncheckItems();

    }

    /**
     * Single-contact chats open ChatInfoActivity with the first contact's number. Groups and
     * broadcasts open InfoListActivity with thread and group ids. The selection is cleared
     * afterwards.
     */
    protected void chatInfo() {


        Iterator<Long> iter = mListAdapter.getSelectedConversationList().iterator();
        while (iter.hasNext()) {

            long threadId = iter.next();
            Conversation conv = mListAdapter.getConversations().get(threadId).getConversation();
            IdleTimeManager.getInstance().resetIdleTime();


            if (!conv.isGroup() && !conv.isBroadcast()) {

                // The info action is shown only for exactly one selection, so the first selected
                // header is the one being iterated.
                Contact contact = getCurrentSelectedConversationHeader().getContacts().get(0);
                Intent intent = new Intent(getContext(), ChatInfoActivity.class);
                String num = contact.getNumber();
                intent.putExtra("PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY", num);
                intent.putExtra("thread_id", conv.getThreadId());
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    if (activity instanceof MainActivity) {
                        intent.putExtra("fromConversation", true);
                    }
                    // Started for INFO_SCREEN so that the return goes through onActivityResult and
                    // can trigger a requery.
                    activity.startActivityForResult(intent, INFO_SCREEN);
                } else {
                    getContext().startActivity(intent);
                }


            } else {


                Intent i = new Intent(getContext(), InfoListActivity.class);

                i.putExtra("thread_id", conv.getThreadId());
                i.putExtra("group_id", conv.getGroupId());
                startActivity(i);

            }

        }
        uncheckItems();

    }

    /**
     * The cast assumes the selection is a group, which the menu guarantees by showing exit only in
     * the group branch. For an inactive group nothing happens. A locked thread only shows a toast.
     */
    protected void exitFromSingleGroup() {

        Iterator<Long> iter = mListAdapter.getSelectedConversationList().iterator();
        while (iter.hasNext()) {
            long threadId = iter.next();

            final Conversation conv = mListAdapter.getConversations().get(threadId).getConversation();
            IdleTimeManager.getInstance().resetIdleTime();
            final ConversationGroup group = (ConversationGroup) conv;
            boolean isLocked = ThreadsStorage.getInstance(getContext()).checkLockStateThread(threadId, null);
            if (!isLocked) {
                if (GroupOperationUtils.isActivGroup(getContext(), group)) {
                    int title = R.string.exit_group;
                    String message = getContext().getString(R.string.group_confirm_exit);
                    int ok = R.string.exit_group;

                    new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {
                                        @Override
                                        public void onSuccess(TMRequest request, Object res) {
                                            @SuppressWarnings("unchecked")
                                            List<Map<String, Object>> arr = (List<Map<String, Object>>) CommonUtils.uncheckedCast(res);
                                            if (arr.size() > 0) {
                                                onRequestSuccess(arr.get(0), group);
                                            }
                                            uncheckItems();
                                        }

                                        @Override
                                        public void onFailure(TMRequest request, Object res) {
                                            Toast.makeText(getContext(),
                                                    getString(R.string.on_failure_to_exit_conversation_list_activity_base),
                                                    Toast.LENGTH_SHORT).show();
                                            uncheckItems();
                                        }
                                    }, null, conv.getGroupId(), "ExitGroupOperation");

                                }
                            }).setNegativeButton(android.R.string.no, null).show();

                }
            } else {
                CommonUtils.makeToast(getContext(), null, R.string.this_chat_is_locked_from_exit);

            }
        }
    }

    /**
     * Only active, unlocked groups are sent. Group ids and conversations are collected in the same
     * order, so response entry i is applied to the i-th collected group. Example: with groups A
     * and B, arr[0] goes to A and arr[1] to B.
     */
    protected void exitFromMultipleGroup() {
        int title = R.string.exit_groups;
        String message = "Exit from all selected conversations? ";
        int ok = android.R.string.yes;

        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final List<Long> selectedGroupList = new ArrayList<Long>();
                        final List<ConversationGroup> conversationGroupListList = new ArrayList<>();

                        for (final Long threadId : mListAdapter.getSelectedConversationList()) {
                            Conversation conversation = Conversation.get(getContext(), (long) threadId, false);

                            if (conversation.isGroup()) {
                                if (GroupOperationUtils.isActivGroup(getContext(), (ConversationGroup) conversation)) {
                                    boolean isLocked = ThreadsStorage.getInstance(getContext()).checkLockStateThread(threadId, null);
                                    if (!isLocked) {
                                        selectedGroupList.add(conversation.getGroupId());
                                        conversationGroupListList.add((ConversationGroup) Conversation.get(getContext(), (long) threadId,
                                                false));
                                    }
                                }


                            }
                        }

                        if (selectedGroupList.size() > 0) {
                            TMNetworkManager.getInstance().getUpdateGroupRequest(getContext(), new ITMRequest() {
                                @Override
                                @SuppressWarnings("unchecked")
                                public void onSuccess(TMRequest request, Object res) {
                                    List<Map<String, Object>> arr = (List<Map<String, Object>>) CommonUtils.uncheckedCast(res);
                                    int i = 0;
                                    for (ConversationGroup conversationGroup : conversationGroupListList) {
                                        onRequestSuccess(arr.get(i), conversationGroup);
                                        i++;
                                    }

                                }

                                @Override
                                public void onFailure(TMRequest request, Object res) {
                                    Toast.makeText(getContext(),
                                            getString(R.string.on_failure_to_exit_conversation_list_activity_base),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, selectedGroupList, "ExitGroupOperation");
                        }

                        // Clears the selection right away, whether or not a request was sent.
                        uncheckItems();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Uses the first recipient's number for each selected conversation. The menu offers this only
     * for one single-contact selection.
     */
    protected void createNewContact() {
        Iterator<Long> iter = mListAdapter.getSelectedConversationList().iterator();
        while (iter.hasNext()) {

            long threadId = iter.next();
            Conversation conv = mListAdapter.getConversations().get(threadId).getConversation();
            IdleTimeManager.getInstance().resetIdleTime();
            String address = conv.getRecipients().get(0).getNumber();
            startActivity(createAddContactIntent(address));
        }
        uncheckItems();
    }

    protected void addToExistingContact() {

        Iterator<Long> iter = mListAdapter.getSelectedConversationList().iterator();
        while (iter.hasNext()) {

            long threadId = iter.next();
            Conversation conv = mListAdapter.getConversations().get(threadId).getConversation();
            IdleTimeManager.getInstance().resetIdleTime();
            String address = conv.getRecipients().get(0).getNumber();
            startActivity(addToExistingContactIntent(address));
        }
        uncheckItems();

    }

    /**
     * Deletes on a background thread, then returns to the UI thread for uncheckItems. That call
     * dismisses the multi-delete progress dialog and restores the action bar.
     */
    private void startHandleDeleteOrClearSelectedThreadThreads(final Context context, final boolean delete, final List<Conversation> conversationList) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                ThreadsStorage.deleteSelectedThreadsFromConversationList(context, delete, conversationList);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uncheckItems();
                    }
                });
            }
        }).start();
    }

    /**
     * Each response map is checked for the operation key. A delete removes the local group rows;
     * an exit removes the user's own number from the members, stamped with the server time from
     * "dtl", and clears is_admin. Both require positive thread and group ids.
     */
    private void onRequestSuccess(Object res, ConversationGroup group) {
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) CommonUtils.uncheckedCast(res);

        if (results.containsKey("DeleteGroupOperation")) {
            if (group != null && group.getThreadId() > 0 && group.getGroupId() > 0) {
                GroupOperationUtils.deleteGroup(getContext(), group.getThreadId());
                TableGroup.deleteThreadFromGroupsTable(group.getGroupId(), getContext());
                group.clearThreadId();
                group = null;
            }

        }

        if (results.containsKey("ExitGroupOperation")) {
            if (group != null && group.getThreadId() > 0 && group.getGroupId() > 0) {
                Contact me = Contact.get(CommonUtils.getMyNum(), true);
                ContactList cl = new ContactList();

                @SuppressWarnings("unchecked")
                long time = (Long) ((Map<String, Object>) results.get("dtl")).get("time");

                cl.add(me);
                GroupOperationUtils.removeContacts((TeleMessageAppBase.getTeleMessageAppContext()), cl, group.getGroupId(), time, true, null);
                ContentValues values = new ContentValues(1);
                values.put("is_admin", 0);
                SqliteWrapper.update(getContext(), getContext().getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, values,
                        "group_id = ?", new String[]{Long.toString(group.getGroupId())});
            }
        }
    }

    private void DeleteNoActivGroup(final Conversation conv, final ConversationGroup group) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.delete)
                .setMessage(getString(TextUtils.isEmpty(conv.getBroadcastName()) ? R.string.group_confirm_delete : R.string.broadcast_confirm_delete))
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteNoActiveGroupWithoutAlert(conv, group);
                uncheckItems();
            }

        }).setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteNoActiveGroupWithoutAlert(Conversation conv, ConversationGroup group) {

        GroupOperationUtils.deleteGroup(getContext(), group.getThreadId());
        TableGroup.deleteThreadFromGroupsTable(group.getGroupId(), getContext());
        group.clearThreadId();

    }

    /**
     * Only the login check result is acted on. The other billing callbacks are empty.
     */
    @Override
    public void onBillingSignUpFinished(BillingResponseObj responseObj) {
    }

    @Override
    public void onBillingSilentUpdatePasswordFinished(BillingResponseObj responseObj) {
    }

    @Override
    public void onBillingUpdateFinished(BillingResponseObj responseObj) {
    }

    @Override
    public void onBillingResetPasswordFinished(BillingResponseObj responseObj) {
    }

    /**
     * Result 103 builds a connectivity disclaimer that includes the error code and text. Results
     * 109, 110 and 114 build a restart prompt. Any other result shows nothing. Example: result 110
     * gives the beginning text, " (code). " and then the long message.
     */
    @Override
    public void onBillingCheckLoginFinished(BillingResponseObj responseObj) {
        boolean shouldShowDisclaimer = false;
        Message msg = _uiHandler.obtainMessage();
        int resultCode = _billingMngr.onCheckActivationFinish(responseObj);
        Log.d(TAG, "resultCode" + resultCode);
        String msgStr;
        switch (resultCode) {
            case 103:
                shouldShowDisclaimer = true;
                msgStr = "(" + responseObj.getErrorCode() + ") " + responseObj.getErrorStr() + "\n\n";
                msgStr = msgStr + getResources().getString(R.string.sign_in_connectivity_disclaimer_message);
                msg.obj = msgStr;
                msg.what = SHOW_CONNECTIVITY_DISCLAIMER;
                break;
            case 109:
            case 110:
            case 114:
                shouldShowDisclaimer = true;
                msgStr = getResources().getString(R.string.sign_in_reactivate_disclaimer_message_beggining) + " ("
                        + responseObj.getErrorCode() + "). ";
                if (resultCode == 109) {
                    msgStr = msgStr + getResources().getString(R.string.sign_in_reactivate_disclaimer_message_short);
                } else {
                    msgStr = msgStr + getResources().getString(R.string.sign_in_reactivate_disclaimer_message_long);
                }
                // restarts the application from its launch activity
                _restartApplicationClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                        Intent i = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                };
                msg.obj = msgStr;
                msg.what = SHOW_MSG_DIALOG_RESTART;
                break;
            default:
                break;
        }
        if (shouldShowDisclaimer) {
            _uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onBillingActivateUserFinished(BillingResponseObj responseObj) {
    }

    /**
     * Keeps _selectedConversations free of duplicates when checking. When unchecking, it removes
     * the first match and clears selectAll.
     */
    @Override
    public void onConversationSelected(long threadIdOrMsgId, boolean isChecked) {
        if (isChecked) {
            for (int i = 0; i < _selectedConversations.size(); i++) {
                if (_selectedConversations.get(i) == threadIdOrMsgId) {
                    return;
                }
            }
            _selectedConversations.add(threadIdOrMsgId);
            return;
        }
        for (int i = 0; i < _selectedConversations.size(); i++) {
            if (_selectedConversations.get(i) == threadIdOrMsgId) {
                _selectedConversations.remove(i);
                if (selectAll) {
                    selectAll = false;
                    Log.d(TAG, "select all is now cleared");
                }
                break;
            }
        }
    }

    /**
     * Event ids ChangeIpOnlyState and ENABLE_REASSEMBLY force a full requery. Every other id is ignored.
     */
    public void handleBackgroundEvent(int id, Bundle extraData) {
        switch (id) {
            case IActivity.ChangeIpOnlyState:
            case IActivity.ENABLE_REASSEMBLY:
                forceStartAsyncQuery();
                break;
            default:
                break;
        }
    }

    /**
     * Opens an empty compose screen and logs an analytics event through the host activity's
     * helper.
     */
    @Override
    public void actionButtonClicked(Context context) {
        createNewMessage(context);
        AnalyticsUtils.logAnalyticsEvent("menu_compose_message_clicked", ((ActivityBase) context).getActivityHelper().mFirebaseAnalytics);
    }

    /**
     * Queries of 2 to 40 characters are debounced by 350 ms. Each keystroke cancels the previous
     * timer and any posted runnable. Any other length ends the search and restores the saved list.
     * Example: "a" restores the list, while "ab" schedules a query.
     */
    @Override
    protected void handleSearch(String query) {
        if (query.length() >= 2 && query.length() <= 40) {


            searchString = query;
            work = true;
            if (!_quryFinished) {
                wasSearch = true;
            }
            // The snapshot is taken only when it is empty, so later keystrokes keep the list from
            // before the search began.
            if (_savedConversations.size() == 0)
                _savedConversations.addAll(_conversations);

            if (_searchProgressBar.getVisibility() == View.GONE)
                _searchProgressBar.setVisibility(View.VISIBLE);
            queryStart.removeCallbacks(queryPrams);
            if (timer != null) {
                timer.cancel();
            }
            // A new Timer is needed because a cancelled java.util.Timer rejects further schedule
            // calls.
            myTask = new MyTimerTask();
            timer = new Timer();
            timer.schedule(myTask, 350);
        } else {
            searchString = "";
            if (timer != null) {
                timer.cancel();
            }
            if (!_searchResults.isEmpty()) {
                _searchResults.clear();
            }
            queryStart.removeCallbacks(queryPrams);
            setTheSavedConversations();
            if (_searchProgressBar.getVisibility() == View.VISIBLE) {
                _searchProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops a pending debounced search and drops the result ids without restoring the list.
     */
    @Override
    protected void clearSearchAction() {

        if (timer != null) {
            timer.cancel();
        }
        if (!_searchResults.isEmpty()) {
            _searchResults.clear();
        }
    }

    /**
     * Leaves adapter search mode and restores the snapshot on the UI thread. The snapshot is
     * emptied only when no search is marked active and no query is running.
     */
    protected void setTheSavedConversations() {
        mListAdapter.stopSearch();
        synchronized (_savedConversations) {
            if (_savedConversations.size() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _conversations.clear();
                        _conversations.addAll(_savedConversations);


                        _searchConversations.clear();
                        mListAdapter.notifyDataSetChanged();
                        if (!work && _quryFinished)
                            _savedConversations.clear();
                    }
                });
            }
        }
    }

    /**
     * Narrows the given results by the loaded conversations for the current search string before
     * the adapter applies them.
     */
    @Override
    public void handleUpdateSearch(HashSet<Long> results) {
        SearchActivity.fetchThreadsContaining(searchString, mListAdapter.getConversations(), results);
        mListAdapter.makeSearch(results);
    }

    /**
     * Prefixes each debug line with the current thread id, so output from query and worker threads
     * can be told apart.
     */
    private void log(String format, Object... args) {
        String s = String.format(format, args);
        Log.d(TAG, "[" + Thread.currentThread().getId() + "] " + s);
    }

    @Override
    public void recivedMessageFinished2Minutes() {
    }

    // mms ids are stored negated so they don't collide with sms ids
    private long getSmsMmsSeperator(String type, long id) {
        // Example: mms id 15 becomes key -15 while sms id 15 stays 15, so both can sit in one map.
        return type.equals("mms") ? -id : id;
    }

    /**
     * Counts the messages in a thread and counts each valid split message once. Entries are keyed
     * by signed id, then the parts of each valid split SMS are replaced by a single entry.
     * Example: parts 7, 8 and 9 of one message give a count of 1, not 3.
     */
    private int getNumOfMessages(long threadId) {
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        Cursor cursor = SqliteWrapper.query(getContext(), getContext().getContentResolver(), uri,
                UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, null, null, null);
        try {
            HashMap<Long, MessageItem> messagesMap = new HashMap<>();
            // Rewinds to before the first row so that the loop's moveToNext visits every row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String type = cursor.getString(mColumnsMap.mColumnMsgType);
                long msgId = cursor.getLong(mColumnsMap.mColumnMsgId);
                MessageItem msgItem = getCachedMessageItem(type, cursor);
                if (msgItem != null) {
                    long idKey = getSmsMmsSeperator(type, msgId);
                    messagesMap.put(idKey, msgItem);
                }
            }
            Set<Long> mapSet = messagesMap.keySet();
            // Iterates over a copy of the keys because the loop removes and adds map entries.
            // Removed parts later read back as null and are skipped.
            List<Long> mapSetList = new ArrayList<>(mapSet);
            for (int j = 0; j < mapSetList.size(); j++) {
                MessageItem msgItem = messagesMap.get(mapSetList.get(j));
                if (msgItem != null && !msgItem.isSentFromMe() && msgItem.isSms()) {
                    boolean isSplitMsgObjValid = false;
                    long msgItemId = msgItem.getMessageId();
                    SplitMgObj splitMsgobj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadId, msgItemId, getContext());
                    if (splitMsgobj != null) {
                        isSplitMsgObjValid = SplitMsgStorage.getInstance().isSplitMsgObjValid(splitMsgobj, messagesMap, getContext());
                    }
                    // the parts of a valid split message count as one message
                    if (isSplitMsgObjValid) {
                        ArrayList<Long> splitMsgIds = splitMsgobj.getMessagesIds();
                        for (int h = 0; h < splitMsgIds.size(); h++) {
                            messagesMap.remove(splitMsgIds.get(h));
                        }
                        messagesMap.put(msgItemId, msgItem);
                    }
                }
            }
            return messagesMap.size();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Passes along the host activity's "highlight" extra. A construction failure is logged and
     * returns null, and callers skip null items.
     */
    public MessageItem getCachedMessageItem(String type, Cursor c) {
        MessageItem item;
        try {
            String highlight = getActivity().getIntent().getStringExtra("highlight");
            item = new MessageItem(getContext(), type, c, mColumnsMap, highlight);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            item = null;
        }
        return item;
    }

    /**
     * Drops any pending debounced search, restores the pre-search list and hides the search
     * spinner.
     */
    @Override
    protected void cancelQuery() {
        queryStart.removeCallbacks(queryPrams);
        setTheSavedConversations();
        if (_searchProgressBar.getVisibility() == View.VISIBLE) {
            _searchProgressBar.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ObserverEvent obj) {
        // This runs on the main thread. The observer is null between onPause and the
        // next onStart, so events in that window are dropped.
        if (_observer != null) {
            // Forwarding to the observer reuses the content-change path, so EventBus notifications
            // requery just like provider changes do.
            _observer.onChange(true);
        }
    }

    /**
     * When the fragment is not attached it cannot start activities, so the host activity starts
     * compose. The result then goes to the activity, not to this fragment.
     */
    protected void createNewMessage(Context context) {
        Log.d(TAG, "_selectedConversations.clear() - 2 -");
        _selectedConversations.clear();
        if (isAdded()) {
            startActivityForResult(ComposeMessageActivity.createIntent(context, 0L), COMPOSE_MESSAGE_RESULT_CODE);
        } else {
            ((MainActivity) context).startActivityForResult(ComposeMessageActivity.createIntent(context, 0L), COMPOSE_MESSAGE_RESULT_CODE);
        }
    }

    /**
     * The current search string travels with the compose intent.
     */
    protected void openThread(Conversation conv) {
        startActivityForResult(ComposeMessageActivity.createIntent(getContext(), conv, 206, searchString),
                COMPOSE_MESSAGE_RESULT_CODE);
    }

    /**
     * Email addresses go into the EMAIL extra. Anything else is treated as a mobile phone number.
     */
    public static Intent createAddContactIntent(String address) {
        // address must be a single recipient
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/raw_contact");
        if (Telephony.Mms.isEmailAddress(address)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /**
     * Phone numbers are URI-decoded before being passed to the insert-or-edit screen. Email
     * addresses are passed unchanged.
     */
    public static Intent addToExistingContactIntent(String address) {
        // address must be a single recipient
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (Telephony.Mms.isEmailAddress(address)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(address));
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /**
     * Returns the header of the first selected thread id, or null when nothing is selected.
     */
    private ConversationHeader getCurrentSelectedConversationHeader() {
        return mListAdapter.getSelectedConversationList().size() > 0
                ? mListAdapter.getConversations().get((Long) (mListAdapter.getSelectedConversationList().toArray()[0])) : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public static void confirmDeleteSelectedThreadDialog(final DeleteSelectedThreadListener listener,
            boolean hasLockedMessages, Context context) {
        View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
        TextView msg = (TextView) contents.findViewById(R.id.message);
        msg.setText(R.string.confirm_delete_selected_conversations);
        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked);
        if (CommonUtils.IsAndroidVersionBeforICE_CREAM_SANDWICH()) {
            msg.setTextColor(-1);
            checkbox.setTextColor(-1);
        }
        // Without locked messages the checkbox is hidden and the listener keeps its default of
        // false. Otherwise the checkbox's initial state is copied, and each click copies it again.
        if (!hasLockedMessages) {
            checkbox.setVisibility(View.GONE);
        } else {
            listener.setDeleteLockedMessage(checkbox.isChecked());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setDeleteLockedMessage(checkbox.isChecked());
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        IdleTimeManager.getInstance().setDialogCallback(builder.setTitle(R.string.confirm_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                .setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.no, null).setView(contents)
                .show());
    }

    /**
     * Same layout and checkbox handling as the bulk dialog. deleteAll switches to the delete-all
     * wording.
     */
    public static void confirmDeleteThreadDialog(final DeleteThreadListener listener, boolean deleteAll,
            boolean hasLockedMessages, Context context) {
        View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
        TextView msg = (TextView) contents.findViewById(R.id.message);
        msg.setText(deleteAll ? R.string.confirm_delete_all_conversations : R.string.confirm_delete_conversation);
        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked);
        if (CommonUtils.IsAndroidVersionBeforICE_CREAM_SANDWICH()) {
            msg.setTextColor(-1);
            checkbox.setTextColor(-1);
        }
        if (!hasLockedMessages) {
            checkbox.setVisibility(View.GONE);
        } else {
            listener.setDeleteLockedMessage(checkbox.isChecked());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setDeleteLockedMessage(checkbox.isChecked());
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        IdleTimeManager.getInstance().setDialogCallback(builder.setTitle(R.string.confirm_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                .setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.no, null).setView(contents)
                .show());
    }

    /**
     * With auto-delete on, the check is simply recorded. Otherwise the warning screen is posted 2
     * seconds later on mHandler, and the preference is marked on the UI thread, so the warning is
     * not shown again.
     */
    public synchronized void runOneTimeStorageLimitCheckForLegacyMessages() {
        if (Recycler.isAutoDeleteEnabled(getContext())) {
            markCheckedMessageLimit();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getContext(), WarnOfStorageLimitsActivity.class);
                            startActivity(intent);
                        }
                    }, 2000);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            markCheckedMessageLimit();
                        }
                    });
                }
            }).start();
        }

    }

    private void markCheckedMessageLimit() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(CHECKED_MESSAGE_LIMITS, true);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        toSaveSearch = true;

        // After pause and resume without a stop, onStart has not run again but onPause removed the
        // observer. Calling onStart here recreates it and requeries.
        if (!_onstartWasCalled) {

            onStart();
            updateToolbarBehaviour();
        }

    }

    /**
     * Resets paging and re-enables the completion handling that onPause switched off.
     */
    private void resetCursorQuery() {
        _fetchMore = true;
        _cursorPosition = -1;
    }

    @Override
    public void onStart() {
        resetCursorQuery();
        _onstartWasCalled = true;
        super.onStart();

        Log.e("ConversationListActivity", "OnStart");
        _setConversation = true;
        // The observer is bound to mQueryHandler, so onChange runs on the main thread and goes
        // through mContentChangedListener.
        _observer = new ContentObserver(mQueryHandler) {
            @Override
            public void onChange(boolean selfUpdate) {
                mContentChangedListener.onContentChanged();
            }
        };
        // With READ_SMS the observer watches the chosen threads URI, and also the plain
        // all-threads URI when IP messaging is supported. Without READ_SMS, EventBus events drive
        // refreshes instead.
        if (CommonUtils.checkPermission(getActivity(), "android.permission.READ_SMS")) {
            Uri newUri = UriChooser.getUri(Conversation.sAllThreadsUri);
            try {
                getActivity().getContentResolver().registerContentObserver(newUri, true, _observer);
            } catch (Exception e) {
                Log.e("ConversationListActivity", "error registerContentObserver", e);
            }
            if (CommonUtils.getInstance(getActivity()).getSupportIpMessaging()) {
                try {
                    getActivity().getContentResolver().registerContentObserver(Conversation.sAllThreadsUri, true, _observer);
                } catch (Exception e) {
                    Log.e("ConversationListActivity", "error registerContentObserver", e);
                }
            }
        } else {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        if (_listView != null)
            _listView.getLayoutManager().scrollToPosition(0);

        MessagingNotification.cancelNotification(getContext(), 239);
        MessagingNotification.cancelNotification(getContext(), 2000003);
        Conversation.cleanup(getContext());
        DraftCache.getInstance().addOnDraftChangedListener(this);
        startQueryIfNeeded();
        // The contact cache is dropped only when the data changed and no thread load is in
        // progress.
        if (!Conversation.loadingThreads()) {
            if (_isDBContentChanged) {
                Contact.invalidateCache();
            }
        }

        _visibleListItemCount = PrefManager.getIntPref(getContext(), R.string.list_visible_item_count_key, 0);
    }

    /**
     * After returning from compose or info, a requery happens only if the database changed.
     * Example: returning with isDBChanged=false and no unread thread opened skips the query. Any
     * other start queries.
     */
    protected void startQueryIfNeeded() {
        if (_isReturnedFromCMA) {
            _isReturnedFromCMA = false;
            if (_isDBContentChanged) {
                _isDBContentChanged = false;
                startAsyncQuery();
            }
        } else {
            startAsyncQuery();
        }
    }

    public void privateOnStart() {
        startAsyncQuery();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("ConversationListActivity", "onStop");
        _onstartWasCalled = false;
        _waitingQuery = false;
        _setConversation = false;
        // Pairs with the listener added in onStart, so draft changes are not delivered while the
        // fragment is stopped.
        DraftCache.getInstance().removeOnDraftChangedListener(this);
        PrefManager.setIntPref(getContext(), R.string.list_visible_item_count_key, _visibleListItemCount);
    }

    @Override
    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        // Posting to mQueryHandler moves the adapter refresh onto the main thread, whatever thread
        // reports the draft change.
        mQueryHandler.post(new Runnable() {
            public void run() {
                if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
                    log("onDraftChanged: threadId=" + threadId + ", hasDraft=" + hasDraft);
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same as a content change: marks the request as change-driven, resets paging and queries.
     */
    private void forceStartAsyncQuery() {
        _startQueryFromChange = true;
        resetCursorQuery();
        startAsyncQuery();
    }

    private boolean _waitingQuery = false;
    private boolean _waitingQueryFromChange = false;

    /**
     * Runs one query at a time. A request that arrives while a query runs only sets _waitingQuery,
     * and the completion starts one follow-up. Example: three changes during one query lead to a
     * single extra query.
     */
    private void startAsyncQuery() {
        Log.d(TAG, "entered startAsyncQuery");
        try {

            // a running query is followed by a new one once it completes
            if (!_quryFinished) {
                _waitingQuery = true;
                if (_startQueryFromChange) {
                    _startQueryFromChange = false;
                    _waitingQueryFromChange = true;
                }
            } else {
                _quryFinished = false;
                if (getActivity() != null) {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _listView.getLayoutManager().scrollToPosition(0);
                        }
                    });
                } else {
                    Log.d(TAG, " activity indivisible startAsyncQuery  ");

                }
                // The CMAS read-state query is started before the thread list. Both completions
                // arrive through onQueryComplete.
                startCMASMessagesQuery(mQueryHandler, CMAS_MESSAGES_QUERY_TOKEN);
                Conversation.startQueryForAll(mQueryHandler, THREAD_LIST_QUERY_TOKEN);
            }
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(getContext(), e);
        }
    }

    /**
     * Cancels any pending query with this token, then matches all stored CMAS ids with one
     * placeholder per id. Example: 3 ids give "_id=? OR _id=? OR _id=?". With no ids it returns
     * before querying, and no CMAS completion arrives.
     */
    public void startCMASMessagesQuery(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);

        String[] cmasMsgIds = CMASDataStorage.getInstance().getAllCmasMsgIds(getContext());
        if (cmasMsgIds == null || cmasMsgIds.length < 1) {
            return; // no cmas messages
        }

        Uri uri = Telephony.Sms.CONTENT_URI;
        String[] projection = {"_id", "read"};
        String where = "_id=?";

        for (int i = 0; i < cmasMsgIds.length - 1; i++) {
            where = where + " OR _id=?";
        }

        uri = UriChooser.getUri(uri);
        handler.startQuery(token, null, uri, projection, where, cmasMsgIds, null);
    }

    private final View.OnKeyListener mThreadListKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // A DEL key press on the list is consumed, so it triggers nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL: {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private void startAsyncConversationAvatarLoad(int firstVisibleItem, int visibleItemCount) {
    }

    /**
     * Loading all conversations happens on a worker thread started once the dialog is shown.
     * Marking as read and dismissing the dialog then run on the UI thread.
     */
    protected void markAllAsRead() {
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage(getString(R.string.progress_dialog_msg));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mListAdapter.waitUntilLoadAllConversations(getContext());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListAdapter.markAllAsRead(getContext());
                                pd.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
        pd.show();

    }

    public void startContactDetailListActivity() {
        Intent in = new Intent(getContext(), ContactsDetailListActivity.class);
        startActivity(in);
    }

    private Long[] getSelectedCMASMessages() {
        return null;
    }

    /**
     * Dispatches query and delete completions by token. _afterCMASQuery tells the finally block
     * that a CMAS completion must not restart waiting queries.
     */
    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        private boolean _afterCMASQuery = false;

        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);

            String[] shortsCodesTemp = getContext().getResources().getStringArray(R.array.ShortCodesList);
            for (int i = 0; i < shortsCodesTemp.length; i++) {
                _shortCodesSet.add(shortsCodesTemp[i]);
            }

        }

        /**
         * The adapter takes ownership of the cursor. Marking the query finished lets the next
         * startAsyncQuery run at once.
         */
        protected void cursorAdapterOnQueryComplete(int token, Object cookie, Cursor cursor) {

            mListAdapter.replaceCursor(cursor);

            _quryFinished = true;
            updateToolbarBehaviour();
        }

        @Override
        protected void onQueryComplete(int token, final Object cookie, final Cursor cursor) {
            boolean closeCursor = true;
            try {
                switch (token) {
                    case THREAD_LIST_QUERY_TOKEN:
                        cursorAdapterOnQueryComplete(token, cookie, cursor);
                        break;
                    // The cookie is a Long[] of thread ids. Local stores for each thread are
                    // cleared and the id removed from the selection, then the confirm dialog shows
                    // the locked checkbox only if the cursor returned rows.
                    case DELETE_SELECTED_CONV_TOKEN:
                        final Long[] selected = (Long[]) cookie;

                        final Long[] threadIdArray = selected;
                        long[] threadsId = new long[threadIdArray.length];
                        for (int i = 0; i < threadsId.length; i++) {
                            threadsId[i] = threadIdArray[i];
                            RecepientShowData.getInstance().delteDataAccordingToId(threadsId[i] + "", getContext());
                            ThreadsStorage.getInstance(getContext()).deleteThreadFromDataStorage(getContext(), threadsId[i], null);
                            SplitMsgStorage.getInstance().deleteThreadFromDataStorage(threadsId[i], getContext());
                            PriorityStorage.deletePriorityByThreadId(threadsId[i], getContext());
                            CallbackStorage.deleteCallbackByThreadId(threadsId[i], getContext());
                            // The cast to Long selects remove(Object). A plain long would select
                            // remove(int index).
                            _selectedConversations.remove((Long) threadsId[i]);

                        }
                        confirmDeleteSelectedThreadDialog(new DeleteSelectedThreadListener(threadsId, null, mQueryHandler, getContext()),
                                cursor != null && cursor.getCount() > 0, getContext());
                        break;
                    case HAVE_LOCKED_MESSAGES_TOKEN:
                        long threadId = (Long) cookie;
                        break;
                    // Column 0 is _id and column 1 is read, as in the CMAS projection. A read
                    // value of 1 is stored as true.
                    case CMAS_MESSAGES_QUERY_TOKEN:
                        _cmasReadInfo.clear();
                        while (cursor != null && cursor.moveToNext()) {
                            _cmasReadInfo.put(cursor.getLong(0), cursor.getInt(1) == 1);
                        }
                        _afterCMASQuery = true;

                        break;
                    case SEARCH_WIDGET_QUERY_TOKEN:

                        // Results are used only if the search text still equals the cookie, so a
                        // stale query cannot overwrite newer results.
                        if (searchString.length() > 1 && searchString.equalsIgnoreCase((String) cookie)) {
                            final HashSet<Long> results = new HashSet<>();
                            SearchActivity.fetchThreadsContainingStringFromCursor(cursor, (String) cookie, results);
                            if (searchString.length() > 1 && searchString.equalsIgnoreCase((String) cookie)) {


                                // MMS, group and broadcast names, and the loaded conversations are
                                // searched off the UI thread. The adapter is then updated back on
                                // the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        SearchActivity.fetchThreadsContainingStringFromMMS(getContext(), (String) cookie, results);
                                        SearchActivity.fetchThreadsContainingGroupBroadcastName(getContext(), (String) cookie, results);

                                        SearchActivity.fetchThreadsContaining((String) cookie, mListAdapter.getConversations(), results);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListAdapter.makeSearch(results);
                                                if (_searchProgressBar.getVisibility() == View.VISIBLE) {
                                                    _searchProgressBar.setVisibility(View.GONE);
                                                }

                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                        break;

                    default:
                        Log.e(TAG, "onQueryComplete called with unknown token " + token);
                }
            } finally {


                // Every cursor except the thread-list one is closed here. After a CMAS completion
                // the method returns early, so only other completions restart the waiting query
                // and hide the progress bar.
                if (cursor != null && closeCursor && THREAD_LIST_QUERY_TOKEN != token) {
                    cursor.close();
                    if (_afterCMASQuery) {
                        _afterCMASQuery = false;
                        return;
                    }
                }
                // After onPause, _fetchMore is false, so a completion arriving then starts no
                // follow-up query.
                if (closeCursor && _fetchMore) {
                    if (_waitingQuery) {
                        _waitingQuery = false;
                        startAsyncQuery();
                    }
                    _progressBar.setVisibility(View.GONE);
                }

            }
        }

        /**
         * Counts completed deletes against the targets set by the listeners. When the last one
         * arrives, the dialog is hidden and the list requeried. Example: with 3 threads, the third
         * DELETE_CONVERSATION_TOKEN completion triggers it.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {

                case DELETE_CONVERSATION_TOKEN:
                    Conversation.init(getContext());

                    // Update the notifications for new and failed messages
                    // since they may be deleted.
                    MessagingNotification.updateNewMessageIndicator(getContext());
                    MessagingNotification.updateSendFailedNotification(getContext());

                    _deletedThreads++;
                    if (_deletedThreads == _threadsToDelete && _uiHandler != null) {
                        _uiHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        _uiHandler.sendEmptyMessage(START_ASYNC_QUERY);
                    }
                    Conversation.cleanup(getContext());

                    getActivity().onContentChanged();
                    break;

                case DELETE_MESSAGE_TOKEN:
                    Conversation.init(getContext());

                    // Update the notifications for new and failed messages
                    // since they may be deleted.
                    MessagingNotification.updateNewMessageIndicator(getContext());
                    MessagingNotification.updateSendFailedNotification(getContext());

                    _deletedMessages++;
                    if (_deletedMessages == _messagesToDelete && _uiHandler != null) {
                        _uiHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        _uiHandler.sendEmptyMessage(START_ASYNC_QUERY);
                    }
                    getActivity().onContentChanged();

                    break;
            }
        }
    }

    /**
     * Confirm handler for deleting several threads and CMAS messages. It sets the completion
     * targets, deletes on a worker thread and clears the selection without waiting.
     */
    public class DeleteSelectedThreadListener implements DialogInterface.OnClickListener {
        private final long[] mThreadsId;
        private final AsyncQueryHandler mHandler;
        private final Context mContext;
        private final long[] _cmasMsgs;
        private boolean mDeleteLockedMessages;

        public DeleteSelectedThreadListener(long[] threadsId, long[] cmasMsgs, AsyncQueryHandler handler, Context context) {
            mThreadsId = threadsId;
            mHandler = handler;
            mContext = context;
            _cmasMsgs = cmasMsgs;
        }

        public void setDeleteLockedMessage(boolean deleteLockedMessages) {
            mDeleteLockedMessages = deleteLockedMessages;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {

            TTLService.deletAllMessage(getContext());
            Message msg = new Message();
            msg.obj = getString(R.string.deleting_selected_conversations);
            msg.what = SHOW_PROGRESS_DIALOG;
            _uiHandler.sendMessage(msg);

            // A null thread array means zero expected thread deletes.
            if (mThreadsId != null) {
                _threadsToDelete = mThreadsId.length;
            }

            else {
                _threadsToDelete = 0;
            }

            _deletedThreads = 0;

            if (_cmasMsgs != null) {
                _messagesToDelete = _cmasMsgs.length;
            } else {
                _messagesToDelete = 0;
            }
            _deletedMessages = 0;

            new Thread(new Runnable() {
                public void run() {

                    int i;
                    for (i = 0; mThreadsId != null && i < mThreadsId.length; i++) {
                        long threadId = mThreadsId[i];

                        int token = DELETE_CONVERSATION_TOKEN;

                        // Type 3 conversations also clear the storages for their local thread id.
                        // Types 1 and 2 clear only the conversation's own storages.
                        Conversation c = Conversation.get(getContext(), threadId, true);
                        int type = c.getConversationType();

                        // Each thread is deleted under both its id and its local thread id. Each
                        // completion increments _deletedThreads.
                        Conversation.startDelete(mHandler, token, mDeleteLockedMessages, threadId,
                                CommonUtils.getInstance(mContext).getLocalThreadId(threadId));

                        switch (type) {
                            case 1:
                                CommonUtils.deleteThreadAllDataStorages(mContext, c);
                                break;
                            case 2:
                                CommonUtils.deleteThreadAllDataStorages(mContext, c);
                                break;
                            case 3:
                                CommonUtils.deleteThreadAllDataStorages(mContext, c);
                                CommonUtils.deleteThreadAllDataStorages(mContext, c.getLocalThreadId(), null);
                                break;
                            default:
                                break;
                        }
                        CommonUtils.getInstance(getContext()).clearMultimediaCaches();

                    }
                    for (i = 0; _cmasMsgs != null && i < _cmasMsgs.length; i++) {
                        final long cmasMsgId = _cmasMsgs[i];

                        // The message delete runs inside the runnable handed to handleReadReport
                        // with code 129.
                        MessageUtils.handleReadReport(mContext, cmasMsgId, 129, new Runnable() {
                            public void run() {
                                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, cmasMsgId);
                                // The "locked=0" condition deletes the message only if it is not
                                // locked.
                                mHandler.startDelete(DELETE_MESSAGE_TOKEN, null, uri, "locked=0", null);
                            }
                        });

                    }

                    Long[] cmasMessages = getSelectedCMASMessages();
                    for (i = 0; cmasMessages != null && i < cmasMessages.length; i++) {
                        long msgId = cmasMessages[i];
                        CMASDataStorage.getInstance().deleteCmasByMsgId(msgId, mContext);
                    }

                }
            }).start();
            // Runs right after the worker starts. The progress dialog stays up until
            // onDeleteComplete reaches the targets.
            uncheckItems();

        }

    }

    /**
     * Confirm handler for a single target. With deleteMsg the id is an SMS message id; -1 deletes
     * every thread; any other value deletes that thread and its local records.
     */
    public class DeleteThreadListener implements DialogInterface.OnClickListener {
        private boolean _deleteMsg; // To delete CMAS message
        private final long mThreadId;
        private final AsyncQueryHandler mHandler;
        private final Context mContext;
        private boolean mDeleteLockedMessages;

        public DeleteThreadListener(long threadId, AsyncQueryHandler handler, Context context, boolean deleteMsg) {
            mThreadId = threadId;
            mHandler = handler;
            mContext = context;
            _deleteMsg = deleteMsg;
        }

        public void setDeleteLockedMessage(boolean deleteLockedMessages) {
            mDeleteLockedMessages = deleteLockedMessages;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            Message msg = new Message();
            msg.obj = getString(R.string.deleting_conversation);
            msg.what = SHOW_PROGRESS_DIALOG;
            _uiHandler.sendMessage(msg);

            // Both targets are set to 1 because only one counter is reached on a given path:
            // messages for the CMAS path, threads for the others.
            _threadsToDelete = 1;
            _deletedThreads = 0;
            _messagesToDelete = 1;
            _deletedMessages = 0;
            new Thread(new Runnable() {
                public void run() {
                    int token = DELETE_CONVERSATION_TOKEN;
                    if (_deleteMsg) {
                        long msgId = mThreadId;
                        final Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
                        mHandler.startDelete(DELETE_MESSAGE_TOKEN, null, uri, "locked=0", null);
                        CMASDataStorage.getInstance().deleteCmasByMsgId(msgId, mContext);
                    } else {
                        CommonUtils.getInstance(getContext()).clearMultimediaCaches();
                        // Delete-all also resets the draft cache and empties the split-message,
                        // recipient-display and thread stores.
                        if (mThreadId == -1) {
                            Conversation.startDeleteAll(mHandler, token, mDeleteLockedMessages);
                            DraftCache.getInstance().refresh();

                            SplitMsgStorage.getInstance().deleteAllFromDataStorage(mContext);
                            RecepientShowData.getInstance().deleteAllData(mContext);
                            ThreadsStorage.deleteAllThreadObj(getContext());

                        } else {

                            Conversation.startDelete(mHandler, token, mDeleteLockedMessages, mThreadId,
                                    CommonUtils.getInstance(mContext).getLocalThreadId(mThreadId));

                            DraftCache.getInstance().setDraftState(mThreadId, false);

                            PriorityStorage.deletePriorityByThreadId(mThreadId, mContext);

                            SplitMsgStorage.getInstance().deleteThreadFromDataStorage(mThreadId, mContext);

                            RecepientShowData.getInstance().delteDataAccordingToId(mThreadId + "", mContext);
                            CallbackStorage.deleteCallbackByThreadId(mThreadId, mContext);

                            TableGroup.deleteThreadFromGroupsTableByThreadId(mThreadId, mContext);

                            // delete the message conventions of this thread
                            String selection = "thread_id = " + mThreadId;
                            SqliteWrapper.delete(mContext, mContext.getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, selection, null);
                            TTLServiceIP.startService(getContext());

                            ThreadsStorage.getInstance(getContext()).deleteThreadFromDataStorage(getContext(), mThreadId, null);
                            // When a search is active, the deleted thread is also removed from the
                            // in-memory lists. A new conversation carrying only this id is used as
                            // the item to remove.
                            if (currentSearch.length() > 1) {
                                Conversation tempCon = Conversation.createNew(mContext);
                                tempCon.setId(mThreadId);
                                _conversations.remove(tempCon);
                                _savedConversations.remove(tempCon);
                                getActivity().onContentChanged();

                            }
                        }

                    }
                }
            }).start();
            uncheckItems();

        }

    }

    /**
     * Runs on the Timer's thread. It only posts queryPrams to queryStart, so the search query
     * starts on that handler's thread.
     */
    private class MyTimerTask extends TimerTask {

        int position;

        @Override
        public void run() {
            queryStart.post(queryPrams);

        }
    }

}
