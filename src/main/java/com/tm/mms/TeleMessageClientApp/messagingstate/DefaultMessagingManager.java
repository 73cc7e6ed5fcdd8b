/*
 * Keeps one manager per process, created lazily, that picks the messaging state from the platform
 * version and from whether this package is the default SMS app. getMessagingState re-evaluates on
 * every call and caches the answer in currentState. The two intent helpers repeat the same
 * default-app check to choose between the RECEIVED and DELIVER broadcast actions.
 */
package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class DefaultMessagingManager {

	private DefaultMessagingDisabledState _defaultMsgDisabledState;
	private DefaultMessagingEnabledState _defaultMsgEnabled;
    private NoDefaultMessagingState _noDefaultMsgState;
	private Context _context;
	
	private static DefaultMessagingManager _instance = null;
	
	private IMessagingState currentState;
	
	private DefaultMessagingManager(Context c)
	{
		_context = c;
		_defaultMsgDisabledState = new DefaultMessagingDisabledState();
		_defaultMsgEnabled = new DefaultMessagingEnabledState();
        _noDefaultMsgState = new NoDefaultMessagingState();
                
	}
	
	/**
	 * Only the Context from the first call is stored; the argument of every later call is ignored.
	 */
	public static DefaultMessagingManager getInstance(Context c)
	{
		if (_instance == null)
		{
			_instance = new DefaultMessagingManager(c);
		}
		return _instance;
	}
	
	public IMessagingState getMessagingState()
	{
		// Before API 19 there is no default SMS role, so the no-default state is returned. From 19
		// on, the enabled state needs this package to be the default and CommonUtils.isAbsurdCase
		// to be false; a null default package gives the disabled state.
		if(Build.VERSION.SDK_INT >= 19){			
			String myPackageName = this._context.getPackageName();		
			String defaultMessaging = Telephony.Sms.getDefaultSmsPackage(this._context);

			if(defaultMessaging != null 
					&& (defaultMessaging == null || (defaultMessaging.equals(myPackageName) && !CommonUtils.isAbsurdCase(_context)))){				
				currentState =_defaultMsgEnabled;
			} else {				
				currentState = _defaultMsgDisabledState;
			}
        } else {            
        	currentState = _noDefaultMsgState;
        }
		
		return currentState;
		
	}	
	
	public boolean atLeastKitKatVersion(){
		return Build.VERSION.SDK_INT >= 19;
	}
	
	public String smsIntetToHandle()
	{
		String relevantIntent = "android.provider.Telephony.SMS_RECEIVED";
		if(Build.VERSION.SDK_INT >= 19){
			String myPackageName = this._context.getPackageName();
			String defaultMessaging = Telephony.Sms.getDefaultSmsPackage(this._context);
			// equals returns false when no default app is set, so the RECEIVED action is kept.
			if(myPackageName.equals(defaultMessaging)){
				relevantIntent = Telephony.Sms.Intents.SMS_DELIVER_ACTION;
			}			
		}
		
		return relevantIntent;
	}
	
	public String mmsIntetToHandle()
	{
		String relevantIntent = "android.provider.Telephony.WAP_PUSH_RECEIVED";
		if(Build.VERSION.SDK_INT >= 19){
			String myPackageName = this._context.getPackageName();
			String defaultMessaging = Telephony.Sms.getDefaultSmsPackage(this._context);
			if(myPackageName.equals(defaultMessaging)){
				relevantIntent = Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION;
			}			
		}
		
		return relevantIntent;
	}
}
