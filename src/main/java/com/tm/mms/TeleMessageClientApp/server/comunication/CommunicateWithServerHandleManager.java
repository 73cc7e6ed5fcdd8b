/*
 * Runs the client's background exchange with the server as a singleton. handleJob waits until no
 * request is outstanding, then takes the next operation or queued command from TaskHandlerManager.
 * handleOperation starts the matching TMNetworkManager request and stores it in a field. The reply
 * comes back through onSuccess or onFailure, which clear that field and then re-issue a paged
 * fetch, ask the owner to stop, or call handleJob again. User-update replies are parsed into
 * ServerSettings, preferences and new queued commands. The owner must set the callback before any
 * of this runs, and EventBus events also restart handleJob.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Intent;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.ClaimSecureUserCommand;
import com.tm.mms.TeleMessageClientApp.server.commands.ClaimUserCommand;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.commands.IPResetPINCodeCmd;
import com.tm.mms.TeleMessageClientApp.server.commands.WipeMessagesCmd;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ITMRequest so that every request it starts reports back here. A non-null request
 * field marks that request as in flight, and isIdleState relies on that.
 */
public class CommunicateWithServerHandleManager implements ITMRequest{
	public static final String OPERATION_INTENT_EXTRA_NAME = "operation";
    public static final String OPERATION_INTENT_EXTRA_ARRAY  = "long_array";
	private static final String TAG = "CommunicateWithServerHandleManager";
	private static CommunicateWithServerHandleManager instance;
	/**
	 * These are compared case-insensitively with the resultCode string of the user-updates reply.
	 * Deleted and suspended share one branch; locked skips settings entirely.
	 */
	private static final String USER_STATUS_DELETED = "44";
	private static final String USER_STATUS_LOCKED = "37";

	private static final String USER_STATUS_SUSPENDED = "45";

	/**
	 * Converts the TTL setting from seconds to milliseconds, so a server value of 30 becomes
	 * 30000.
	 */
	private static final int SECONDS_T0_MS = 1000;

	/**
	 * Handles for outstanding requests, one per operation kind. onSuccess and onFailure match a
	 * reply to its field by reference. A reply whose request is no longer stored falls through
	 * every branch and takes only the default path.
	 */
	private TMRequest inboxRequest;
	private TMRequest getFolderUpdateRequest;
	private TMRequest ensureIPRequest;
	private TMRequest getServerUpdates;
	private TMRequest groupOpRequest;
	private TMRequest getAllGroupOP;
	private TMRequest updateMessage;
	/**
	 * Dereferenced without a null check in onFailure, handleJob and handleOperation, so it must be
	 * set before those run.
	 */
	private CommunicateWithServerHandleManagerCallBack communicateWithServerHandleManagerCallBack;
	
	
	private CommunicateWithServerHandleManager(){
		
	}
	
	/**
	 * Only creation is synchronized; the request fields themselves are read and written without
	 * locking.
	 */
	public static synchronized CommunicateWithServerHandleManager getInstance(){
		if(instance == null){
			instance = new CommunicateWithServerHandleManager();
		}
		return instance;
	}
	
	public void setCommunicateWithServerHandleManagerCallBack(CommunicateWithServerHandleManagerCallBack communicateWithServerHandleManagerCallBack){
		this.communicateWithServerHandleManagerCallBack = communicateWithServerHandleManagerCallBack;
	}

	/**
	 * Group-op, inbox and folder-update requests report a Boolean "empty" result. While a page is
	 * non-empty, the same request is issued again at once and handleJob is skipped, so paging
	 * continues until an empty page arrives. Other requests just clear their field and fall
	 * through to handleJob.
	 */
	@Override
	public void onSuccess(TMRequest request, Object res) {
		boolean handleIt = true;
		if(request == groupOpRequest){
			groupOpRequest = null;
			boolean isEmpty = (Boolean)res;
			if(!isEmpty){
				handleIt = false;
				groupOpRequest = TMNetworkManager.getInstance().getGroupOp(TeleMessageApp.getTeleMessageAppContext(),this);
			}
		}
		else if (request == getAllGroupOP) {
			getAllGroupOP = null;
			// Marks the full group download as done, whatever the reply contents.
			GetGroupListener.setGroupsWasDone(TeleMessageApp.getTeleMessageAppContext(), true);
		}
		else if(request == inboxRequest){
			inboxRequest = null;
			boolean isEmpty = (Boolean)res;
			if(!isEmpty){
				handleIt = false;
				inboxRequest = TMNetworkManager.getInstance().getInboxRequest(TeleMessageApp.getTeleMessageAppContext(),this);
			}
		}
		else if(request == getFolderUpdateRequest){
			getFolderUpdateRequest = null;
			boolean isEmpty = (Boolean)res;
			if(!isEmpty){
				handleIt = false;
				getFolderUpdateRequest = TMNetworkManager.getInstance().getUpdateFolderRequest(TeleMessageApp.getTeleMessageAppContext(),this);
			}
		}
		else if(request == updateMessage){
			updateMessage = null;
		}
		else if (request == ensureIPRequest) {
			ensureIPRequest = null;

			// Registration counts as complete only when has_reg_ip_token is true and no voice
			// ensure is needed. ensureIPRequest was just cleared, so handleOperation will start a
			// fresh request rather than skip it.
			if(!PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(),R.string.has_reg_ip_token,false) || CommonUtils.needEnsureVoice(TeleMessageApp.getTeleMessageAppContext())) {
				handleIt = false;
				// registration not complete yet, ensure IP again
				handleOperation(CommunicateWithServerService.serverOperation.ENSURE_IP);
			}
		}
		else if (request == getServerUpdates) {
			getServerUpdates = null;
			// Here res is the raw JSON reply text. The last-check time is recorded after parsing,
			// even when parsing failed inside.
			parseGetUserUpdatesResponse((String)res);
			ActivityHelperBase._lastUserUpdateCheck = System.currentTimeMillis();
		}
		// When a follow-up request was just started, the manager is not idle and handleJob would
		// only log. Otherwise handleJob picks the next task or finishes the service.
		if (handleIt) {
			handleJob();
		}
	}
	
	
	
	/**
	 * For most requests res is an Integer error code. A code of 45 on a group, inbox or folder
	 * request ends the cycle through handleTryStop instead of continuing. A failed getAllGroupOP
	 * also clears groupOpRequest. A failed user-updates request always tries to stop. Failed
	 * ensure-IP and message-update requests go straight back to handleJob.
	 */
	@Override
	public void onFailure(TMRequest request, Object res) {
		boolean tryStop = false;
		if (request == getAllGroupOP) {
			groupOpRequest = null;
			getAllGroupOP = null;
			if ((Integer)res == 45 ) {
				tryStop = true; 
			}
		}
		else if(request == groupOpRequest){
			groupOpRequest = null;
			if((Integer)res == 45){
				tryStop = true;
			}
		}
		else if(request == inboxRequest){
			inboxRequest = null;


			if((Integer)res == 45){

				// Only while tm_ip_pop_up_first_time is still true (default true): the inbox is
				// marked done and the first-retrieve broadcast is sent even though the fetch
				// failed.
				if(PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(),R.string.tm_ip_pop_up_first_time, true)) {
					PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.getinboxDone, true);
					Intent syncDoneIntent = new Intent("com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE");
					TeleMessageApp.getTeleMessageAppContext().sendBroadcast(syncDoneIntent);
				}

				tryStop = true;
			}
		}
		else if(request == getFolderUpdateRequest){
			getFolderUpdateRequest = null;
			if((Integer)res == 45){
				tryStop = true;
			}
		}
		else if(request == updateMessage){
			updateMessage = null;
		}
		else if (request == ensureIPRequest) {
			ensureIPRequest = null;
		}
		else if(request == getServerUpdates){
			getServerUpdates = null;
			tryStop = true;
		}
		// Either way the failed request's field is already null, so handleJob can see the idle
		// state.
		if(tryStop){
			communicateWithServerHandleManagerCallBack.handleTryStop();
		}
		else{
			handleJob();
		}
	}
	
	/**
	 * Returns true when it started an operation or ran a command. It returns false when a request
	 * is still outstanding or nothing is left to do. Pending operations always come before queued
	 * commands, and onFinishService fires only when both are exhausted.
	 */
	public boolean handleJob(){
		boolean ret = false;
		Log.d("TaskHandlerManager","isIdleState()"+isIdleState());
		if(isIdleState()){
			//get next action
			CommunicateWithServerService.serverOperation operation = TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).getNextAction(TeleMessageApp.getTeleMessageAppContext());
			if(operation != CommunicateWithServerService.serverOperation.UNKNOWN){
				handleOperation(operation);
				ret = true;
			}
			else{
				//next command
				Command.commandServerID commandServerID = TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).getNextCommand(TeleMessageApp.getTeleMessageAppContext());
				if(commandServerID != Command.commandServerID.NONE){
					// The queue holds local IDs from getID, so getCommand maps them back with
					// getCommandByID. The command runs synchronously on this thread.
					Command cmd = getCommand(commandServerID.getID());
					cmd.run();
					ret = true;
				}
				else{
					communicateWithServerHandleManagerCallBack.onFinishService();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Idle only when all seven request fields are null.
	 */
	private boolean isIdleState(){
		return(
				inboxRequest == null && 
				getFolderUpdateRequest == null &&
				ensureIPRequest == null &&
				getServerUpdates == null &&
				groupOpRequest == null  &&
				getAllGroupOP == null && 
				updateMessage == null );
	}
	
	/** parsing response from serve - getUserUpdatesRequest **/
	private void parseGetUserUpdatesResponse(String responseString) {
		// parsing JSON response
		try {
			// The reply is a JSON array whose first object carries resultCode. Any parse error is
			// caught below and the whole reply is ignored.
			JSONArray jsonArray = new JSONArray(responseString);
			JSONObject getUserUpdatesObj = jsonArray.getJSONObject(0);
			String resultCode = getUserUpdatesObj.getString("resultCode");
			// handle case if user is deleted
			if (resultCode.equalsIgnoreCase(USER_STATUS_DELETED) || resultCode.equalsIgnoreCase(USER_STATUS_SUSPENDED)) {
				// The user is disabled only when both stored username and password are non-null,
				// meaning a login has happened; otherwise nothing is done.
				String storedUsername = TMCredentialsStore.getInstance().userName(TeleMessageApp.getTeleMessageAppContext());
				String storedPassword = TMCredentialsStore.getInstance().password(TeleMessageApp.getTeleMessageAppContext());
				boolean isUserMadeLogin = false;
				if (storedUsername != null && storedPassword != null) {
					isUserMadeLogin = true;
				}

				if (isUserMadeLogin)
					CommonUtils.handleUserDisabled(TeleMessageApp.getTeleMessageAppContext());

			} else if (resultCode.equalsIgnoreCase(USER_STATUS_LOCKED)) { // locked user: settings are not applied

			} else { // user indication for enabled users
				// The full reply string is parsed a second time for settings.
				parseGetAppSettingsResponse(responseString);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** parsing response from serve - getUserUpdatesRequest - supports only user new Settings **/
	private void parseGetAppSettingsResponse(String responseString){
		
		Log.d(TAG, "starting parseGetAppSettingsResponse");
		
		try {
			// Settings are applied only when resultDescription is "OK", ignoring case. Anything
			// else is logged with that description.
			JSONArray jsonArray = new JSONArray(responseString);
			String resultDescription =  jsonArray.getJSONObject(0).getString("resultDescription");
			if(resultDescription.equalsIgnoreCase("OK")){
				JSONArray appCommands = new JSONArray();
				JSONArray userFields = jsonArray.getJSONObject(0)
						.getJSONArray("userFields");
				
				if(userFields != null){
					// An empty userFields array changes nothing, including the stored shortcode
					// list.
					if(userFields.length() == 0){
						Log.d(TAG, "parseGetAppSettingsResponse: userFields is empty");
					}
					else{
						// Stays null when no APP_MODE field is present. It is handed to
						// executeCommand in the second pass, which is why all fields are scanned
						// once before any command is handled.
						ServerSettings.appMode serverAppMode = null;

						// Built as country:code,code; entries joined by semicolons.
						StringBuilder shortcodesList = new StringBuilder();
						// first pass: app mode, TTL, shortcodes and enterprise number
						for (int i = 0; i<userFields.length(); i++) {
							JSONObject singleObj = userFields.getJSONObject(i);
							String key = singleObj.getString("name");
							if(key.equalsIgnoreCase("APP_MODE")) {
								// Retrieve value
								String appModeStr = singleObj.getString("value");
								int appModeID;
								try {

									// A non-numeric APP_MODE becomes UNKNOWN, which later makes
									// executeCommand skip CHANGE_TYPE.
									appModeID = Integer.parseInt(appModeStr);
									serverAppMode = ServerSettings.appMode.getAppModeByID(appModeID);
								} catch (NumberFormatException e) {
									Log.e(TAG, "Unknown app mode returned from server: " + appModeStr);
									serverAppMode = ServerSettings.appMode.UNKNOWN;
								}
							} else if(key.equalsIgnoreCase("APP_MESSAGE_TTL")){
                                String ttlStr = singleObj.getString("value");
                                // A non-numeric TTL throws here, and the outer catch then abandons
                                // the rest of the settings.
                                long ttl = Long.parseLong(ttlStr);

								// Flags change only on a transition. A positive TTL while
								// show_enable_sms is still true switches to the IP-only dialog
								// flags, and a TTL of zero or less while it is false switches
								// back. Repeated replies with the same TTL leave the prefs
								// unchanged.
								if(ttl > 0L && PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true)) {
									PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ip_only_dialog, true);
									PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ttl_disable_dialog, false);
									PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, false);

								} else if(ttl <= 0L && !PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true)) {
									PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ip_only_dialog, false);
									PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true);
									PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ttl_disable_dialog, true);

								}
                            } else if (key.equalsIgnoreCase("SHORTCODES")) {
								// Layout is [first element, country, shortcode, shortcode, ...].
								// The first element is read but not used.
								JSONArray shortCodesJsonArray =  singleObj.getJSONArray("values");
								//Read first Element
								shortCodesJsonArray.getString(0);

								//Read second element, which is Country Name (iso)
								String countryName = shortCodesJsonArray.getString(1);
								shortcodesList.append(countryName).append(":");
							
								//each shortcode add as comma separated value
								//The rest of the elements in the list are the valid shortcode for that country
								for (int j = 2; j < shortCodesJsonArray.length(); j++) {
									String shortcode = shortCodesJsonArray.getString(j);
									shortcodesList.append(shortcode).append(",");
								}
								//Remove the last character
								shortcodesList.deleteCharAt(shortcodesList.length() - 1);
								shortcodesList.append(";");
							} else if (key.equalsIgnoreCase("ENTERPRISE_SMS_NUMBER")) {
								String value = singleObj.getString("value");
								// Boolean.parseBoolean yields true only for "true" in any case;
								// everything else, including null, is false.
								boolean isEnterpriseNumber = Boolean.parseBoolean(value);
								setEnterpriseNumber(isEnterpriseNumber);
							}
						}
						//Remove the last ";" (if needed)
						if(!TextUtils.isEmpty(shortcodesList.toString())) {
							shortcodesList.deleteCharAt(shortcodesList.length() - 1);
						}

						PrefManager.setStringPref(TeleMessageApp.getTeleMessageAppContext(), R.string.list_of_enterprise_numbers, shortcodesList.toString());

						// Second pass, run after serverAppMode is known. Fields used in the first
						// pass other than SHORTCODES are offered to applySetting as well, where
						// unrecognized names are only logged.
						for (int i = 0; i < userFields.length(); i++) {
							JSONObject singleUserField = userFields.getJSONObject(i);

							String nameStr = singleUserField.getString("name");
							if (!nameStr.equalsIgnoreCase("APP_COMMANDS")) {
								// SHORTCODES carries a values array and was handled in the first pass
								if (!nameStr.equalsIgnoreCase("SHORTCODES")) {
									// A field with no "value" throws and the outer catch ends the
									// loop, so later fields and commands are skipped.
									String valueStr = singleUserField.getString("value");
									applySetting(nameStr, valueStr);
								}
							}
							else{
								// handle commands array
								JSONArray commandValues = singleUserField.getJSONArray("values");
								for (int j = 0; j < commandValues.length(); j++) {
									String operationIDStr = commandValues.getString(j);
									executeCommand(operationIDStr, serverAppMode);
								}
							}
						}
					}
				} else {
					Log.e(TAG, "parseGetAppSettingsResponse: userFields are missing !!!!");
				}
			} else{
				Log.e(TAG, "parseGetAppSettingsResponse: GetAppSettings failed, with error " + resultDescription);
			}
		} catch (Exception ex) {
				Log.e(TAG, "Exception in parseGetAppSettingsResponse: " + ex.toString());
		}

	}
	
	/**
	 * Builds a new command bound to the application context for the four local IDs it maps. Any
	 * other ID leaves ret null.
	 */
	private Command getCommand(int cmdID){
		Command.commandServerID cmd = Command.commandServerID.getCommandByID(cmdID);
		Command ret = null;
        switch (cmd) {
		case DELETE_MESSAGES:
			ret = new WipeMessagesCmd(TeleMessageApp.getTeleMessageAppContext());
			break;
		case RESET_PIN:
			ret = new IPResetPINCodeCmd(TeleMessageApp.getTeleMessageAppContext());
			break;
			case CLAIM_USER:
				ret = new ClaimUserCommand(TeleMessageApp.getTeleMessageAppContext());
				break;
			case CLAIM_SECURE_USER:
				ret = new ClaimSecureUserCommand(TeleMessageApp.getTeleMessageAppContext());
				break;
        
        default:
			Log.e(TAG, "Command is UNKNWON");
            break;
        }
       return ret; 
	}
	
	private void applySetting(String nameStr,String valueStr){
        // Each case below writes only when the server value differs from the stored one, so an
        // unchanged setting has no side effects.
        ServerSettings.setting set = ServerSettings.setting.getSettingByServerName(nameStr);
        if(set == null)
            Log.e(TAG, "Can't recognize server setting " + nameStr);
        else {
            switch(set) {

                case ENFORCE_PIN_CODE:
					// A change to the enforce flag is copied both to ServerSettings and to the
					// pref_user_enable_pincode preference.
					if (Boolean.parseBoolean(valueStr) != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).isEnforcePINCode()) {
						ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setEnforcePINCode(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(valueStr));
						// keep the pincode enabled state in shared-prefs in sync with the server setting
						PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_user_enable_pincode, Boolean.parseBoolean(valueStr));

						// If a PIN is now enabled, the popup pref is turned off, a
						// settings-changed broadcast goes out and the disable dialog flag is
						// cleared. The enable flag is also raised when enforcement is on and a PIN
						// is already set. If no PIN is enabled, the disable flag is raised
						// instead.
						if(CommonUtils.isPincodeEnabled(TeleMessageApp.getTeleMessageAppContext())){
							PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_enable_popup_key, false);
							// notify screens that the PIN code setting changed
							Intent intent = new Intent("com.tm.mms.SETTINGS_CHANGED");
							intent.putExtra("EXTRA", IActivity.ENFORCE_PIN_LOCK_EVENT);
							TeleMessageApp.getTeleMessageAppContext().sendBroadcast(intent);

							DialogManager.turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), DialogManager.ADMIN_DISABLE_ENFORCE_PIN_CODE);

							// admin enforced PIN with a PIN already set
							if(ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).isEnforcePINCode() && ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getPINCode().length() > 0)
								DialogManager.turnOnFlag(TeleMessageApp.getTeleMessageAppContext(), DialogManager.ADMIN_ENABLE_ENFORCE_PIN_CODE);

						} else {
							// PIN not enabled: turn the dialog flag back on
							DialogManager.turnOnFlag(TeleMessageApp.getTeleMessageAppContext(), DialogManager.ADMIN_DISABLE_ENFORCE_PIN_CODE);
						}

						// Set every time the enforce value changes, in either direction.
						PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.admin_change_pin_code, true);

					}
                    break;
                case TTL:
                    String ttlStr = valueStr;
                    Long ttl = null;
                    try {
                        // For example "30" becomes 30000 ms. An unparsable value leaves ttl null,
                        // so the stored TTL is untouched.
                        ttl = Long.parseLong(ttlStr);
                        ttl = ttl * SECONDS_T0_MS;
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "Error parsing TTL setting long: " + valueStr);
                    }
                    if(ttl != null && ttl.longValue() != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getTTLMs()) {
                        ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setTTLMs(TeleMessageApp.getTeleMessageAppContext(), ttl);
						// keep the last non-zero TTL value
						if(ttl > 0L) {
							PrefManager.setLongPref(TeleMessageApp.getTeleMessageAppContext(), R.string.old_ttl, ttl);
						}
                    }
                    break;
                case ALLOW_UNINSTALL:
                    if (Boolean.parseBoolean(valueStr) !=  ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).isAllowUninstall()) {
                        ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setAllowUninstall(TeleMessageApp.getTeleMessageAppContext(),Boolean.parseBoolean(valueStr));
                    }
                    break;
                case REGISTRATION_DATE:
                    // Non-numeric values here and for BILLING_STATUS throw, and
                    // parseGetAppSettingsResponse's catch then stops processing the remaining
                    // fields.
                    if (Long.parseLong(valueStr) != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getRegistrationDate()) {
						ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setRegistrationDate(TeleMessageApp.getTeleMessageAppContext(), Long.parseLong(valueStr));
					}
                    break;
				case MANAGED_STATUS:
					if (Boolean.parseBoolean(valueStr) != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getManagedStatus()) {
						ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setManagedStatus(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(valueStr));
					}
					break;
				case BILLING_STATUS:
					if(Integer.parseInt(valueStr) != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getBillingStatus()){
						ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setBillingStatus(TeleMessageApp.getTeleMessageAppContext(), Integer.parseInt(valueStr));
					}
					break;
				case HAS_ENTERPRISE_NUMBER:
					if (Boolean.parseBoolean(valueStr) != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).hasEnterpriseNumber()) {
						ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setHasEnterpriseNumber(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(valueStr));
					}
					break;
                default:
                    break;
            }
            
        }
    }

	/**
	 * Protected so a subclass can replace it. Here it only forwards the flag to WebRtcHelper.
	 */
	protected void setEnterpriseNumber(boolean enabled) {
		WebRtcHelper.setEnterpriseNumber(TeleMessageApp.getTeleMessageAppContext(), enabled);
	}

	/**
	 * Converts a server command ID string with getCommandByServerID. Supported commands are queued
	 * by their local getID value and run later by handleJob through getCommand. A non-numeric ID
	 * is logged and skipped.
	 */
	private void executeCommand(String operationIDStr, ServerSettings.appMode newMode){
        Integer cmdID = null;
		try {
			cmdID = Integer.parseInt(operationIDStr);
		} catch (NumberFormatException  e) {
			Log.e(TAG, "can't find command ID: " + operationIDStr + ", skip executing !!");
			return;
		}
		Command.commandServerID cmd = Command.commandServerID.getCommandByServerID(cmdID);
				
		if(cmd == null){
			Log.e(TAG, "Command id is unrecognized, id: " + cmdID);
		}
		else if (cmd == Command.commandServerID.CHANGE_TYPE && newMode == ServerSettings.appMode.UNKNOWN) {
			Log.e(TAG, "executeCommand: got UNKNOWN application mode, skippipng !");
		}
		else{
			switch (cmd) {
			case DELETE_MESSAGES:
				// added command to the commands queue
					TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.DELETE_MESSAGES.getID());
					break;
			case RESET_PIN:
				// added command to the commands queue
				TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.RESET_PIN.getID());
				break;
				case CLAIM_USER:
					// added command to the commands queue
					TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.CLAIM_USER.getID());
					break;
				case CLAIM_SECURE_USER:
					// added command to the commands queue
					TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(), Command.commandServerID.CLAIM_SECURE_USER.getID());
					break;
			case CHANGE_TYPE:


				break;

			default:
				Log.e(TAG, "Command is UNKNWON");
				break;
			}
			
		}
        
	}
	
	/**
	 * Every case except GET_USER_UPDATES starts a request only when its field is null, so a
	 * running request of that kind is never duplicated. An IllegalStateException from the request
	 * factory asks the owner to stop. The folder-update and message-update cases have no such
	 * catch, so the exception reaches the caller.
	 */
	private void handleOperation(CommunicateWithServerService.serverOperation operation){
		Log.d(TAG,"handleOperation "+operation.name());
		switch (operation) {
		case GET_USER_UPDATES:
			try {
				getServerUpdates = TMNetworkManager.getInstance().getUserUpdatesRequest(TeleMessageApp.getTeleMessageAppContext(),this);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Got IllegalStateException !!!!");
				communicateWithServerHandleManagerCallBack.tryStopService();
			}
			break;
		case ENSURE_IP:
			try {
				if(ensureIPRequest == null)
					ensureIPRequest = TMNetworkManager.getInstance().ensureIPRequest(TeleMessageApp.getTeleMessageAppContext(),this);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Got IllegalStateException !!!!");
				communicateWithServerHandleManagerCallBack.tryStopService();
			}
			break;
		case GET_ALL_GROUPS:
			try {
				if(getAllGroupOP == null)
					getAllGroupOP = TMNetworkManager.getInstance().getAllgroups(TeleMessageApp.getTeleMessageAppContext(),this);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Got IllegalStateException !!!!");
				communicateWithServerHandleManagerCallBack.tryStopService();
			}
			break;
		case GET_GROUP_OPERATION_UPDATE:
			try {
				if(groupOpRequest == null)
					groupOpRequest = TMNetworkManager.getInstance().getGroupOp(TeleMessageApp.getTeleMessageAppContext(), this);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Got IllegalStateException !!!!");
				communicateWithServerHandleManagerCallBack.tryStopService();
			}
			break;
		case GET_INBOX:
			try {
				if(inboxRequest == null)
					inboxRequest = TMNetworkManager.getInstance().getInboxRequest(TeleMessageApp.getTeleMessageAppContext(),this);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Got IllegalStateException !!!!");
				communicateWithServerHandleManagerCallBack.tryStopService();
			}
			break;
		case GET_FOLDER_UPDATE:
			if(getFolderUpdateRequest == null)
				getFolderUpdateRequest = TMNetworkManager.getInstance().getUpdateFolderRequest(TeleMessageApp.getTeleMessageAppContext(),this);
			break;
		case UPDATE_MESSAGE_OPERATION:
			if(updateMessage == null){
				// Message IDs are widened from Integer to Long, and the set drops duplicates.
				ArrayList<Integer> array = TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).getExtraIds();
                HashSet<Long> hashSet = new HashSet<>();
                for(Integer msgId: array) {
					hashSet.add((long) msgId);
                }
				updateMessage = TMNetworkManager.getInstance().updateMessageOperationRequest(TeleMessageApp.getTeleMessageAppContext(),this,
                        hashSet);
			}			
			break;
		// UNKNOWN and any operation without a case end up asking the owner to stop.
		default:
			communicateWithServerHandleManagerCallBack.tryStopService();
			break;
		}
	}
	
	/**
	 * The isRegistered guard matters because EventBus throws when the same subscriber registers
	 * twice.
	 */
	public void registerEventBus(){
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}
	
	public void unregisterEventBus(){
		EventBus.getDefault().unregister(this);
	}
	
	
	/**
	 * Any CommunicateEvent posted on the default EventBus retries handleJob. That does nothing
	 * while a request is still outstanding.
	 */
	@Subscribe
	public void onMessageEvent(CommunicateEvent event){
		Log.d(TAG,"get onMessageEvent");
		handleJob();
	}
	
	/**
	 * tryStopService follows a request that could not be started or an unknown operation.
	 * handleTryStop follows failure replies that end the cycle. onFinishService follows when no
	 * operation or command remains.
	 */
	public interface CommunicateWithServerHandleManagerCallBack{
		public void tryStopService();
		public void onFinishService();
		public void handleTryStop();
	}
	

}
