/*
 * Shows a numeric keypad that unlocks the app once four digits match the PIN held by
 * ServerSettings. Grid clicks are mapped to digits, appended to localPassword, mirrored as dark
 * dots and checked at the fourth digit; a match hides the PIN view and finishes. Three wrong
 * entries open the hint screen, whose result either leads to setting a new PIN or to a lock
 * dialog. When IP messaging is supported, the lock's start time is kept in a preference and
 * onResume lifts the lock after IPLOCKTIME. A receiver finishes the activity on the finish or
 * reset broadcast.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

public class PinCodeActivity extends ActivityBase  {
	
	CommonUtils.Command command;
	public static String PinCodeActivity_Operation = "operation";
	private TextView _textViewAttempts;
	private AlertDialog lockDialog = null;
	/**
	 * Lock duration in milliseconds compared with System.currentTimeMillis(), so 1,800,000 is 30
	 * minutes.
	 */
	public static final long IPLOCKTIME = 1800000;

	public void setBackOperation(CommonUtils.Command backOperation) {
		this.command = backOperation;
	}

	private GridView gridView;
	private GridViewAdapter gridAdapter;
	/**
	 * Failed four-digit entries since the last lock; only the counts 1, 2 and 3 choose distinct
	 * messages in checkPinCode.
	 */
	private int _attempts = 0;
	/**
	 * Digits typed so far; null before the first key and "" after a reset, and both are handled by
	 * addNmToString.
	 */
	private String localPassword = null;
	/**
	 * Operation codes travel in the "operation" extra and double as request codes for
	 * startActivityForResult.
	 */
	public static final int PinCodeActivity_SetPasswordFirstTime = 7;
	public static final int PinCodeActivity_ConfirmPasswordFirstTime =  8;	
	public static final int PinCodeActivity_SetPassword = 2 ;
	public static final int PinCodeActivity_ConfirmPassword =  3;
	public static final int PinCodeActivity_SetPasswordFromSettings =  4;
	public static final int PinCodeActivity_ConfirmPasswordFromSettings = 5;
	public static final int PinCodeActivity_SetHintFromSettings = 6;
	public static final int PinCodeActivity_SetHintFirstTime = 11;
	public static final int PinCodeActivity_ChooseHintFromSettings = 9;
	public static final int PinCodeActivity_ChooseHintFirstTime = 10;
	public static final int PinCodeActivity_TypeHint = 1;
	public static final int PinCodeActivity_Incorrect_Password = 3;
	public static final String TASK_ID = "taskId";
	public static final String FINISH = "finish";
	public static final String Hint_Postion = "hint_postion";

	/**
	 * Holds getParent(), which is null unless this activity is hosted inside another activity.
	 */
	public static Activity parentActivity = null;
	/**
	 * The first four ids are the entry dots, indexed by digit position; index 4 is the reset X
	 * shown once any digit is typed.
	 */
	private int[] pointResId = new int[] { R.id.firstPoint, R.id.secondPoint,R.id.thirdPoint,R.id.fourPoint,R.id.xReset};
	private boolean _fromSettings = false;
	
	private BroadcastReceiver receiver;

	private Handler _uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent(PinCodeActivity.this, PinCodeTextFieldActivity.class);
			intent.putExtra(PinCodeActivity_Operation, PinCodeActivity_SetPassword);
			startActivityForResult(intent, PinCodeActivity_SetPassword);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		helper.handlePinLock = false;
		super.onCreate(savedInstanceState);
		String skinStyle = PrefManager.getSkinPref(getApplicationContext());
		String t = CommonUtils.getAppType(getBaseContext());
		// The theme resource name is built from the skin preference and the app type, and is
		// applied before setContentView so the layout inflates with it.
		int resID = getResources().getIdentifier("AndroidTheme."+skinStyle+"." + t, "style", this.getPackageName());
		setTheme(resID);
		setContentView(R.layout.pincode_activity);
		
		try {
			// A failure while setting up the action bar is only logged, so the keypad is still
			// built.
			handleActionBar();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int from = getIntent().getIntExtra(PinCodeActivity_Operation,0);
		
		// Only operation 4 counts as coming from settings; it makes back finish instead of going
		// to the home screen.
		_fromSettings = from == PinCodeActivity_SetPasswordFromSettings;
		
		_textViewAttempts = (TextView)findViewById(R.id.pinLockAttempTextView);
		
		_textViewAttempts.setVisibility(View.INVISIBLE);
		
		TextView header = (TextView) findViewById(R.id.pinLockHeaderTextView);
		
		header.setText(getString(R.string.enter_pin_unlock));
				
		gridView = (GridView) findViewById(R.id.gridView);

		gridView.setVisibility(View.VISIBLE);
		gridView.requestFocus();

		gridAdapter = new GridViewAdapter(this, R.layout.grid_number_item_layout, getData());
		gridView.setAdapter(gridAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				handleClick(position);
			}
		});
		
		// The preference defaults to true, so without a stored value the no-move command is
		// chosen.
		if(!PrefManager.getBooleanPref(getApplicationContext(), R.string.prevent_move_back_pincode, true)){
			setBackOperation(new MoveTaskCommand());
		} else {
			setBackOperation(new NoMoveTaskCommand());
		}
		
		parentActivity = getParent();
		
		// One receiver serves both actions and both simply finish; onDestroy unregisters it once,
		// which removes both filters.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(PinCodeActivity.FINISH)) {

					finish();

				} else if (intent.getAction().equals("com.tm.mms.RESET_PIN_CODE")) {
					
					finish();

				}
			}
		};

		registerPinReceiver(PinCodeActivity.FINISH);
		registerPinReceiver("com.tm.mms.RESET_PIN_CODE");
		
		// A lock without a stored PIN is cleared rather than shown, since no PIN could be entered
		// against it.
		if (ServerSettings.getInstance(this).getLockedApplication()) {			
			if (ServerSettings.getInstance(this).getPINCode().length() > 0) {
				handleLockScreen();
			} else {
				ServerSettings.getInstance(this).setLockedApplication(this,false);
			}
		}
		
	}
	
	private void registerPinReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// RECEIVER_NOT_EXPORTED exists only from API 33; before it, a signature permission that only
		// this app holds keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	public void tryHintScreen(View view) {
		
		Intent intent = new Intent(this, HintProvideAnswer.class);
		
		intent.putExtra(PinCodeActivity_Operation, PinCodeActivity_TypeHint);
		
		startActivityForResult(intent, PinCodeActivity_TypeHint);
	}
	
	public void checkPinCode() {
		
		// Acts only at exactly four digits; shorter input waits for more keys.
		if (localPassword != null && localPassword.length() == 4) {
			
			String code = ServerSettings.getInstance(this).getPINCode();
			
			if (localPassword.equals(code)){
				
				hidePinCode();
				
			} else {
				_attempts++;
				
				// First failure reveals the counter, the second changes its text, and both clear
				// the entry; the third opens the hint screen without clearing, and
				// onActivityResult then decides what follows.
				if (_attempts == 3)
				{
					_textViewAttempts.setText(R.string.falied_pin_attempt3);
				
					tryHintScreen(null);
				}
				else if (_attempts == 1)
				{
					_textViewAttempts.setVisibility(View.VISIBLE);
					
					_textViewAttempts.setText(R.string.falied_hint_attempt);			
					
					onXpress(null);
														
				} else {
					
					_textViewAttempts.setText(R.string.falied_hint_attempt2);
										
					onXpress(null);
				}
				
			}
		}
	}
	
	private void hidePinCode() {
		// Hides the PIN view before finishing so the screen underneath is shown.
		helper.hidePinCodeView();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onBackPressed() {
		// Outside the settings flow, back launches the home screen instead of finishing, so the
		// PIN screen is still on top when the app returns.
		if(_fromSettings){
			finish();
		} else {
			Intent i = new Intent();
		    i.setAction(Intent.ACTION_MAIN);
		    i.addCategory(Intent.CATEGORY_HOME);
		    startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();  
		
		// The timed lock applies only with IP messaging. Example: locked at time T and resumed at
		// T plus 31 minutes gives 1,860,000 > 1,800,000, so the stored time is reset to 0, the
		// lock flag cleared and the dialog dismissed. A stored 0 also passes the test, so a lock
		// with no start time is lifted here.
		if(CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()){
			long time = PrefManager.getLongPref(getApplicationContext(),R.string.lock_screen_value, 0);
			if(ServerSettings.getInstance(this).getLockedApplication() && System.currentTimeMillis() - time > IPLOCKTIME){
				PrefManager.setLongPref(getApplicationContext(),R.string.lock_screen_value, 0);
				ServerSettings.getInstance(this).setLockedApplication(getApplicationContext(), false);
				if(lockDialog != null){
					lockDialog.dismiss();
				}
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.lock))
			.setMessage(getString(R.string.incorrect_pin_code_locked));

		// Not cancelable, and the key listener returns true for every key, so no key dismisses it;
		// back only moves the task behind other apps.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					moveTaskToBack(true);
				}
				return true;
			}
		});

		// Kept in a field so onResume can dismiss it when the timed lock runs out.
		lockDialog = builder.create();
		
		return lockDialog;		
	}
	
	private void handleLockScreen() {
		// showDialog builds the dialog through onCreateDialog on first use and reuses it
		// afterward; the id is not checked there.
		showDialog(0);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	private void lockScreen() {
		
		ServerSettings.getInstance(this).setLockedApplication(this,true);		
		
		if(CommonUtils.getInstance(getApplicationContext()).getSupportIpMessaging()){
			long time = PrefManager.getLongPref(getApplicationContext(),R.string.lock_screen_value, 0);
			// The start time is written only when none is stored, so locking again does not extend
			// the 30-minute window.
			if(time == 0){
				time = System.currentTimeMillis();
				PrefManager.setLongPref(getApplicationContext(),R.string.lock_screen_value, time);
			}
		}
		
		handleLockScreen();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PinCodeActivity_TypeHint)
		{
			// A correct hint answer unlocks and goes straight to setting a new PIN with operation
			// 7.
			if (resultCode == RESULT_OK)
			{
				Log.d("onActivityResult", "onActivityResult");
				
				 hidePinCode();
								
				Intent intent = new Intent(getApplicationContext(),  PinCodeTextFieldActivity.class);
				
				intent.putExtra(PinCodeActivity_Operation, PinCodeActivity_SetPasswordFirstTime);
				
				startActivity(intent);
				
			}
			else if (resultCode == PinCodeActivity_Incorrect_Password || _attempts == 3)
			{
				_textViewAttempts.setVisibility(View.INVISIBLE);				
				
				_attempts=0;
				
				lockScreen();
			}
		} else if (requestCode == PinCodeActivity_SetPassword) {
			helper.hidePinCodeView();
			finish();
		} 
		
	}

	@Override
	public void handleActionBar() throws Exception{
		
		String skinStyle = PrefManager.getSkinPref(this);
		
		setActionBarBackground(skinStyle);
		
		getSupportActionBar().setCustomView(R.layout.pin_code_actionbar);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		TextView title = ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_initials));
		title.setText(R.string.notification_multiple_title);
		
		ImageView backButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.back_arrow);
		// The back arrow and the logo both route to onBackPressed, so they follow the same
		// settings-or-home rule.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ImageView logoButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_circle2);
		logoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

    }

	/**
	 * Loads the keypad images for the gridview
	 */
	private ArrayList<PinNumImageItem> getData() {
		final ArrayList<PinNumImageItem> imageItems = new ArrayList<PinNumImageItem>();
		
		TypedArray imgs;
		
		
			imgs = getResources().obtainTypedArray(R.array.number_pincode_panel_with_hint);
		
		// Item order must match getPressedNum, because a click's grid position is what selects the
		// digit.
		for (int i = 0; i < imgs.length(); i++) {
			final int imageId = imgs.getResourceId(i, -1);
			imageItems.add(new PinNumImageItem(imageId));
		}
		// Releases the TypedArray after the resource ids are copied into the items.
		imgs.recycle();
		return imageItems;
	}
	
	
	private void handleClick(int position)
	{
		int num = getPressedNum(position);

		// Position 9 gives -1 and is ignored; 100 is the hint key.
		if (num >= 0 && num != 100){
			// Extra digits after the fourth are dropped. Example: 1, 2, 3 then 4 gives "1234",
			// darkens dots 0 to 3 and triggers the comparison.
			if (localPassword == null || localPassword.length() < 4) {
				addNmToString(num);
				setPointtoDurk(localPassword.length()-1);
				
				checkPinCode(); 
			}
		}
		else if (num == 100)
		{
			tryHintScreen(null);
		}

	}

	/**
	 
	 * @param index - mark the point in index as entered
	 */
	private void setPointtoDurk(int index) {
		// index is the position of the digit just added, 0 to 3, matching the first four entries
		// of pointResId.
		ImageView pintImaageView = (ImageView)findViewById(pointResId[index]);
		pintImaageView.setBackgroundResource(R.drawable.pointnumber_v);
		pintImaageView = (ImageView)findViewById(pointResId[4]);
		pintImaageView.setVisibility(View.VISIBLE);
	}

	/**
	 * set all point light
	 */
	private void setPointtoLight() {
		ImageView pintImaageView = null;
		// Stops before the last entry because index 4 is the reset X, which is hidden instead of
		// relit.
		for (int i = 0; i < pointResId.length-1; i++) {
			pintImaageView = (ImageView)findViewById(pointResId[i]);
			pintImaageView.setBackgroundResource(R.drawable.pointnumber);
		}
		pintImaageView = (ImageView)findViewById(pointResId[4]);
		pintImaageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Maps a grid position to its digit; -1 for none, 100 for the hint key.
	 * @param position grid position
	 * @return pressed digit or code
	 */
	private int getPressedNum(int position) {
		int ret = -1;
		// Keypad layout is three columns: positions 0 to 8 give 1 to 9, 9 is blank, 10 gives 0 and
		// 11 is the hint key.
		switch (position) {
		
		case 0:
			ret = 1;
			break;
		case 1:
			ret = 2;
			break;
		case 2:
			ret = 3;
			break;
		case 3:
			ret = 4;
			break;
		case 4:
			ret = 5;
			break;
		case 5:
			ret = 6;
			break;
		case 6:
			ret = 7;
			break;
		case 7:
			ret = 8;
			break;
		case 8:
			ret = 9;
			break;
			
		case 9:
			ret = -1;
			break;
		case 10:
			ret = 0;
			break;
			
		case 11:
			ret = 100;
			break;

		default:
			break;
		}
		return ret;
	}

	/**
	 * add num to pw string
	 * @param num
	 */
	private void addNmToString(int num) {
		// Digits are kept as characters, so a leading 0 is preserved in the string.
		if (num > -1) {
			if (localPassword != null)
				localPassword += "" + num;
			else
				localPassword = "" + num;
		}
	}

	
	/**
	 * 
	 * @param view XpressImageView
	 */
	public void onXpress(View view) {
		
		// Relights all dots and empties the entry, as after a failed attempt or a tap on the X.
		setPointtoLight();
		localPassword = "";
	}
	
	
	class MoveTaskCommand implements CommonUtils.Command{
		@Override
		public void execute() {
			// Sends the whole task behind other apps and stores false for
			// prevent_move_back_pincode.
			moveTaskToBack(true);
			PrefManager.setBooleanPref(getApplicationContext(), R.string.prevent_move_back_pincode, false);
		}
	}

	class NoMoveTaskCommand implements CommonUtils.Command{
		@Override
		public void execute() {
			// Hides the PIN view, finishes, and records pincode_dismiss as true.
			helper.hidePinCodeView();
			finish();
			PrefManager.setBooleanPref(getApplicationContext(), R.string.pincode_dismiss, true);
		}
	}
	
	@Override
	public boolean showSearchScreen() {
		return false;
	}
	
}
