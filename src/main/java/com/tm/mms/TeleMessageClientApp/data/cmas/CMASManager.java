/*
 * Static helpers for cell-broadcast (CMAS) alerts. They look up CMASObject records through the
 * CMASDataStorage singleton by message id or thread id. They decide, from an alert's class type
 * and the user's preferences, whether an alert conversation is shown. They also turn the numeric
 * codes on an alert (class, severity, urgency, certainty, response, category) into localized
 * strings. The only state kept is a lazily built cache of class description strings, and methods
 * that take no Context use the application context from TeleMessageAppBase.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.util.ArrayList;

public class CMASManager 
{
	/**
	 * Cache of five strings, each a class name, a space and the alert word, with slots 0 to 4
	 * matching class types 0x1000 to 0x1004 in order; it stays null until the first
	 * getClassDescriptionByType call fills it.
	 */
	private static String[] _classDescriptionArray = null;
	
    private static final String TAG = "CMASManager";
    
 /**
    * allowed values for cmas severity
    */
   public static final int CMAS_SEVERITY_EXTREME_TYPE = 0;
   /**
    * Severity, urgency and certainty each name only the codes 0 and 1; the matching get...ByType
    * method maps any other value to the reserved-type string.
    */
   public static final int CMAS_SEVERITY_SEVERE_TYPE = 1;

   /**
   allowed values for cmas Urgency
   */
  public static final int CMAS_URGENCY_IMMEDIATE_TYPE	= 0;
  public static final int CMAS_URGENCY_EXPECTED_TYPE	= 1;
  
  /**
   allowed values for cmas certainty
   */
	  public static final int CMAS_CERTAINTY_OBSERVED_TYPE	= 0;
	  public static final int CMAS_CERTAINTY_LIKLEY_TYPE	= 1;


  /**
   allowed values for cmas category
   */
      public static final int CMAS_CATEGORY_GEO_TYPE			= 0;
      /**
       * Category codes run without gaps from 0 to 11; getCategoreyByType maps values outside that
       * range to the reserved-type string.
       */
      public static final int CMAS_CATEGORY_MET_TYPE			= 1;
      public static final int CMAS_CATEGORY_SAFETY_TYPE			= 2;
      public static final int CMAS_CATEGORY_SECURITY_TYPE		= 3;
      public static final int CMAS_CATEGORY_RESCUE_TYPE			= 4;
      public static final int CMAS_CATEGORY_FIRE_TYPE			= 5;
      public static final int CMAS_CATEGORY_HEALTH_TYPE			= 6;
      public static final int CMAS_CATEGORY_ENV_TYPE			= 7;
      public static final int CMAS_CATEGORY_TRANSPORT_TYPE		= 8;
      public static final int CMAS_CATEGORY_INFRA_TYPE			= 9;
      public static final int CMAS_CATEGORY_CBRNE_TYPE			= 10;
      public static final int CMAS_CATEGORY_OTHER_TYPE			= 11;

  /**
   * Alert class types use a separate range from 0x1000 to 0x1004; these are the values compared
   * against CMASObject.getClassType(), and in order they match slots 0 to 4 of
   * _classDescriptionArray.
   */
  public static final int CMAS_PRESIDENTIAL_ALERT_TYPE		= 0x1000;
  public static final int CMAS_EXTREME_ALERT_TYPE			= 0x1001;
  public static final int CMAS_SEVERE_ALERT_TYPE			= 0x1002;
  public static final int CMAS_AMBER_ALERT_TYPE				= 0x1003;
  public static final int CMAS_TEST_ALERT_TYPE				= 0x1004;
  
  /**
   allowed values for cmas responce type
   */

  public  static final int CMAS_REPONSE_SHELTER_TYPE	    = 0;
  public  static final int CMAS_REPONSE_EVACUATE_TYPE	    = 1;
  public  static final int CMAS_REPONSE_PREPARE_TYPE		= 2;
  public  static final int CMAS_REPONSE_EXCUTE_TYPE	    	= 3;
  public  static final int CMAS_REPONSE_MONITOR_TYPE	    = 4;
  public  static final int CMAS_REPONSE_ASSESS_TYPE	    	= 5;
  public  static final int CMAS_REPONSE_NONE_TYPE	 		= 6;
  
  /**
   * Returns true only when the message has a stored CMAS object and the preference for its class
   * type reads true; a message with no CMAS object gives false. Each preference is read through
   * PrefManager.getBooleanPref with true passed as the last argument.
   */
  public static boolean shouldCMASConvBeDisplayed(long msgId,Context context)
  {
	  boolean display = false;
	  
	  CMASObject cmasObj = getCMASObjByMsgId(msgId, context);
	  if (cmasObj == null)
	  {
		  Log.d(TAG, "shouldCMASConvBeDisplayed - no! cmasObj is null");
		  return display;
	  }
	  
	  int type = cmasObj.getClassType();
	  Log.d(TAG, "shouldCMASConvBeDisplayed  msgId: " + msgId + " , type: "+ type);
	  
	  // Amber, extreme, presidential and severe each check their own preference key; every other
	  // class type falls to the test-messages preference.
	  switch (type)
	  {
	  	case CMAS_AMBER_ALERT_TYPE:
	  		if (PrefManager.getBooleanPref(context, R.string.cmas_amber_alerts_key, true))
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- amber true");
	  			return true;
	  		}
	  		else
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- amber false");
	  		}
	  		break;
	  		
	  	case CMAS_EXTREME_ALERT_TYPE:
	  		if (PrefManager.getBooleanPref(context, R.string.cmas_extreme_alerts_key, true))
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- extreme true");
	  			return true;
	  		}
	  		else
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- extreme false");
	  		}
	  		break;
	  		
	  	case CMAS_PRESIDENTIAL_ALERT_TYPE:
	  		if (PrefManager.getBooleanPref(context, R.string.cmas_presidential_key, true))
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- presidential true");
	  			return true;
	  		}
	  		else
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- presidential false");
	  		}
	  		break;
	  		
	  	case CMAS_SEVERE_ALERT_TYPE:
	  		if (PrefManager.getBooleanPref(context, R.string.cmas_severe_alerts_key, true))
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- severe true");
	  			return true;
	  		}
	  		else
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- severe false");
	  		}
	  		break;
	  		
	  //cmas test messages.
	  	default:
	  		// Reached for CMAS_TEST_ALERT_TYPE and for any class type not listed above, so both
	  		// 0x1004 and a stray 0x2000 are governed by the test-messages preference.
	  		if (PrefManager.getBooleanPref(context, R.string.cmas_test_messages_key, true))
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- test true");
	  			return true;
	  		}
	  		else
	  		{
	  			Log.d(TAG, "shouldCMASConvBeDisplayed- test false");
	  		}
	  		break;
	  }
	  
	  // Reached whenever the matching preference read false, because each case breaks out of the
	  // switch instead of returning; the result is then false.
	  Log.d(TAG, "shouldCMASConvBeDisplayed- should not get here, will return false by default");
	  return display;
  }
  
  /**
   * Collects the message id of each CMAS object stored under threadId, in the order the storage
   * list gives them; an empty storage list gives an empty result.
   */
  public static ArrayList<Long> getCMASConvMsgsIds(long threadId, Context context)
  {
	  ArrayList<Long> msgsId = new ArrayList<Long>();
	  ArrayList<CMASObject> cmasObjs = CMASDataStorage.getInstance().getAllCmasObjByThreadId(threadId, context);
	  
	  for (int i=0;i<cmasObjs.size();i++)
	  {
		  Log.d(TAG, "getCMASConvMsgsIds: added " + cmasObjs.get(i).getMessageId());
		  msgsId.add(cmasObjs.get(i).getMessageId());
	  }
	  
	  return msgsId;
  }
  
  /**
   * A message counts as CMAS only by having a CMASObject in storage for its id; nothing about its
   * content is checked.
   */
  public static boolean isCMASMessage(long msgId,Context context)
  {
	  boolean cmasMsg = false;
	  
	  CMASObject cmasObj = getCMASObjByMsgId(msgId, context);
	  if (cmasObj!=null)
	  {
		  Log.d(TAG, "isCMASMessage true");
		  cmasMsg = true;
	  }
	  
	  return cmasMsg;
  }

  /**
   * Thread-level counterpart of isCMASMessage: the result is true when storage finds a CMAS object
   * for the thread id.
   */
  public static boolean isCMASConversation(long threadId,Context context)
  {
	  boolean cmasConv = false;
	  
	  CMASObject cmasObj = CMASDataStorage.getInstance().getCmasObjByThreadId(threadId,context);
	  
	  if (cmasObj!=null)
	  {
		  cmasConv = true;
	  }
	  
	  return cmasConv;
  }
  
  /**
   * Compares the stored expiration timestamp with System.currentTimeMillis(), so the timestamp is
   * read as milliseconds since the epoch. The test is strict: with an expiration of 1000 and a
   * current time of 1000 the alert is not expired, while at 1001 it is. The lookup uses the
   * application context because no Context is passed in.
   */
  public static boolean isCmasExpired(long msgId)
  {
	  boolean expired = false;
	  CMASObject cmasObj = getCMASObjByMsgId(msgId,TeleMessageAppBase.getTeleMessageAppContext());
	  long cmasTS = cmasObj.getExpirationTS();
	  long currentTS = System.currentTimeMillis();
	  
	  if (cmasTS < currentTS)
	  {
		  Log.d(TAG, "isCmasExpired, msgId: "+msgId + " is true");
		  expired = true;
	  }
	  else
	  {
		  Log.d(TAG, "isCmasExpired, msgId: "+msgId + " is false");
	  }
	  
	  return expired;
  }
  
  /**
   * The lookup result is null-checked, so an unknown message id gives false rather than an
   * exception.
   */
  public static boolean isPresidential(long msgId)
  {
	  boolean presidential = false;
	  CMASObject cmasObj = getCMASObjByMsgId(msgId,TeleMessageAppBase.getTeleMessageAppContext());
	  if (cmasObj!=null && cmasObj.getClassType()==CMASManager.CMAS_PRESIDENTIAL_ALERT_TYPE)
	  {
		  Log.d(TAG, "isPresidential: true");
		  presidential = true;
	  }
	  else
	  {
		  Log.d(TAG, "isPresidential: false");
	  }
	  return presidential;
  }
  
  /**
   * Every id lookup in this class goes through here; callers in this class treat a null result as
   * meaning the id is not a CMAS message.
   */
  public static CMASObject getCMASObjByMsgId(long msgId,Context context)
  {
	  CMASObject cmasObj = null;
	  cmasObj = CMASDataStorage.getInstance().getCmasObjByMsgId(msgId,context);
	  
	  return cmasObj;
  }
  
  /**
	 * Returns the conversation display string of the given CMAS message,
	 * or null if the message could not be found.
	 */
	public static String getConvDisplayStr(long id,String date)
	{
		// Uses the application context because no Context parameter is passed; date is handed
		// unchanged to CMASObject.getConversationDisplayStr.
		CMASObject cmasObj = getCMASObjByMsgId(id,TeleMessageAppBase.getTeleMessageAppContext());
		String ret = null;
		
		if (cmasObj!=null)
		{
			ret = cmasObj.getConversationDisplayStr(date);
		}
		else
		{
			Log.e("CMAS", "CMAS message id could not be retrieved, msgid:" + id);
		}
		
		return ret;
	}
	
	/**
	 * Same lookup as getConvDisplayStr, but the per-message text comes from
	 * CMASObject.getMsgDisplayStr with the given date.
	 */
	public static String getMsgDisplayStr(long id, String date)
	{
		CMASObject cmasObj = getCMASObjByMsgId(id,TeleMessageAppBase.getTeleMessageAppContext());
		
		return cmasObj.getMsgDisplayStr(date);		
	}
  
   /**
 *Define a string for the given text message severity type.
 */
public static String getSeverityByType(int severity, Context context)
   {
 	  String ret;
       // Example: severity 0 gives the extreme text and 1 gives the severe text, while 2 or -1
       // gives the shared reserved-type text.
       switch(severity)
       {
           case CMAS_SEVERITY_EXTREME_TYPE:       
                          ret = context.getString(R.string.CMAS_SEVERITY_EXTREME_TYPE);
                          break;
           case CMAS_SEVERITY_SEVERE_TYPE:       
                          ret = context.getString(R.string.CMAS_SEVERITY_SEVERE_TYPE);
                          break;
           default:
                          ret = context.getString(R.string.CMAS_RESERVED_TYPE);
                          break;
        }
       return ret;

   }

   /**
    *Define a string for the given text message urgency type.
    */
 public static String getUrgencyByType(int urgency, Context context)
 {
	 String ret;
     // Same scheme as severity: 0 is immediate, 1 is expected, and any other value gives the
     // reserved-type text.
     switch(urgency)
     {
         case CMAS_URGENCY_IMMEDIATE_TYPE:     
                        ret = context.getString(R.string.CMAS_URGENCY_IMMEDIATE_TYPE);
                        break;
         case CMAS_URGENCY_EXPECTED_TYPE:     
                        ret = context.getString(R.string.CMAS_URGENCY_EXPECTED_TYPE);
                        break;
         default:
                        ret = context.getString(R.string.CMAS_RESERVED_TYPE);
                        break;
      }
     return ret;
 }

   /**
    *Define a string for the given text message certainty type.
    */
   public static String getCertaintyByType(int certainty, Context context)
   {
 	  String ret;
       // Same scheme again: 0 is observed, 1 is likely, and any other value gives the
       // reserved-type text.
       switch(certainty)
       {
           case CMAS_CERTAINTY_OBSERVED_TYPE:     
                              ret = context.getString(R.string.CMAS_CERTAINTY_OBSERVED_TYPE);    
                              break;
           case CMAS_CERTAINTY_LIKLEY_TYPE:     
                              ret = context.getString(R.string.CMAS_CERTAINTY_LIKLEY_TYPE);    
                              break;
           default:
                              ret = context.getString(R.string.CMAS_RESERVED_TYPE);
                              break;
        }
       return ret;
   }

   /**
    *Define a string for the given cmas class type.
    */
   public static String getClassNameByType(int classType, Context context)
   {
	   Log.d(TAG, "getClassNameByType -  type: "+ classType);
 	  String ret;
       // Unknown class types fall back to the same test-alert name as CMAS_TEST_ALERT_TYPE, unlike
       // the code methods here, which fall back to the reserved-type string.
       switch(classType)
       {
           case CMAS_PRESIDENTIAL_ALERT_TYPE:     
                              ret = context.getString(R.string.cmas_presidential);    
                              break;
           case CMAS_EXTREME_ALERT_TYPE:     
                              ret = context.getString(R.string.cmas_extreme);    
                              break; 
           case CMAS_SEVERE_ALERT_TYPE:     
                              ret = context.getString(R.string.cmas_severe);    
                              break; 
           case CMAS_AMBER_ALERT_TYPE:     
                              ret = context.getString(R.string.cmas_amber);    
                              break; 
           case CMAS_TEST_ALERT_TYPE:     
                              ret = context.getString(R.string.cmas_test);    
                              break; 
           default:
                              ret = context.getString(R.string.cmas_test);
                              break;
        }
       return ret;
   }
   
   /**
    *Define a description string for the given cmas class type.
    */
   public static String getClassDescriptionByType(int classType, Context context)
   {
	   
	   // The cache is built once, from whichever Context the first call supplies; after that,
	   // calls reuse these strings and do not read their own context.
	   if (_classDescriptionArray==null)
	   {
		   _classDescriptionArray = new String[5];
		   
		   // Each entry is a class name resource, a space, then the alert_str resource; for
		   // example, slot 3 holds the amber name followed by a space and the alert word.
		   _classDescriptionArray[0] = context.getString(R.string.cmas_presidential) + " " +  context.getString(R.string.alert_str);      
		   
		   
		   _classDescriptionArray[1] = context.getString(R.string.cmas_extreme) + " " + context.getString(R.string.alert_str);         
		   
		   _classDescriptionArray[2] = context.getString(R.string.cmas_severe) + " " + context.getString(R.string.alert_str);
		   
		   _classDescriptionArray[3] = context.getString(R.string.cmas_amber) + " " + context.getString(R.string.alert_str);
		   
		   _classDescriptionArray[4] = context.getString(R.string.cmas_test) + " " + context.getString(R.string.alert_str);
	   }
	   
	   Log.d(TAG, "getClassNameByType -  type: "+ classType);
 	  String ret;
       // Maps class types to cache slots: 0x1000 to 0, 0x1001 to 1, 0x1002 to 2, 0x1003 to 3, and
       // both 0x1004 and any unknown type to 4.
       switch(classType)
       {
           case CMAS_PRESIDENTIAL_ALERT_TYPE:     
                              ret = _classDescriptionArray[0];    
                              break;
           case CMAS_EXTREME_ALERT_TYPE:     
                              ret = _classDescriptionArray[1];    
                              break; 
           case CMAS_SEVERE_ALERT_TYPE:     
                              ret = _classDescriptionArray[2];    
                              break; 
           case CMAS_AMBER_ALERT_TYPE:     
                              ret = _classDescriptionArray[3];    
                              break; 
           case CMAS_TEST_ALERT_TYPE:     
                              ret = _classDescriptionArray[4];    
                              break; 
           default:
                              ret = _classDescriptionArray[4];
                              break;
        }
       return ret;
   }

   
   /**
    *Define a string for the given text message responce type.
    */
   public static String getResponseByType(int response, Context context)
   {  
	   String ret;
       // Seven codes from 0 to 6 each have a resource, and 6 (none) is a named value rather than a
       // fallback; 7 or a negative code gives the reserved-type text.
       switch(response)
       {
           case CMAS_REPONSE_SHELTER_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_SHELTER_TYPE);      
                           break; 
           case CMAS_REPONSE_EVACUATE_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_EVACUATE_TYPE);    
                           break; 
           case CMAS_REPONSE_PREPARE_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_PREPARE_TYPE);    
                           break; 
           case CMAS_REPONSE_EXCUTE_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_EXCUTE_TYPE);    
                           break; 
           case CMAS_REPONSE_MONITOR_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_MONITOR_TYPE);    
                           break; 
           case CMAS_REPONSE_ASSESS_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_ASSESS_TYPE);    
                           break; 
           case CMAS_REPONSE_NONE_TYPE:     
                           ret = context.getString(R.string.CMAS_REPONSE_NONE_TYPE);    
                           break;        
           default:
                           ret = context.getString(R.string.CMAS_RESERVED_TYPE);
                           break;
        }
       return ret;

   }
   
   
   /**
    *Define a string for the given cmas category type.
    */
   public static String getCategoreyByType(int category, Context context) 
   {
	   
	   String ret;
       // Twelve codes from 0 to 11 each have their own resource; for example, 10 gives the CBRNE
       // category text and 12 gives the reserved-type text.
       switch(category)
       {
           case CMAS_CATEGORY_GEO_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_GEO_TYPE);    
                              break; 
           case CMAS_CATEGORY_MET_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_MET_TYPE);    
                              break; 
           case CMAS_CATEGORY_SAFETY_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_SAFETY_TYPE);    
                              break; 
               
           case CMAS_CATEGORY_SECURITY_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_SECURITY_TYPE);    
                              break;   
                
           case CMAS_CATEGORY_RESCUE_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_RESCUE_TYPE);    
                              break;   
              
           case CMAS_CATEGORY_FIRE_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_FIRE_TYPE);    
                              break;  
    
           case CMAS_CATEGORY_HEALTH_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_HEALTH_TYPE);    
                              break;   
                    
           case CMAS_CATEGORY_ENV_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_ENV_TYPE);    
                              break;   
                              
           case CMAS_CATEGORY_TRANSPORT_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_TRANSPORT_TYPE);    
                              break;   
                
           case CMAS_CATEGORY_INFRA_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_INFRA_TYPE);    
                              break;   
        
           case CMAS_CATEGORY_CBRNE_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_CBRNE_TYPE);    
                              break;   
          
           case CMAS_CATEGORY_OTHER_TYPE:     
                              ret = context.getString(R.string.CMAS_CATEGORY_OTHER_TYPE);    
                              break;   

           default:
                              ret = context.getString(R.string.CMAS_RESERVED_TYPE);
                              break;
       }
       return ret;
  }
}
