/*
 * Wraps a message list item together with the CMAS alert record that storage holds for its message
 * id, which is looked up once in the constructor. The getters pass straight through to that
 * CMASObject. getMessageDetails assembles those values into labelled text, building it on the
 * first request and keeping it afterwards.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class CMASMessageItem extends MessageItem 
{
	/**
	 * Assigned only in the constructor, from the lookup by the wrapped message's id.
	 */
	private CMASObject _cmasObj;
	/**
	 * Cache for getMessageDetails; null means the text has not been built yet.
	 */
	private String _messageDetails = null;
	
	private static final String TAG = "CMASMessageItem";
	
	public CMASMessageItem(MessageItem msgItem,Context context) 
	{
		
		// super(msgItem) must run first, as Java requires; the CMAS lookup then uses msgItem's
		// message id and the given context.
		super(msgItem);
		
		_cmasObj = CMASManager.getCMASObjByMsgId(msgItem.getMessageId(),context);
		
		Log.d(TAG, "CMASMessageItem - new message item");
	}

	public CMASObject getCMASObj()
	{
		return _cmasObj;
	}

	public String getClassName()
	{
		return _cmasObj.getClassName();
	}

	public int getClassType()
	{
		return _cmasObj.getClassType();
	}

	public String getExpirationDate()
	{
		return _cmasObj.getExpirationDate();
	}

	public long getExpirationTS()
	{
		return _cmasObj.getExpirationTS();
	}

	public String getServiceCategory()
	{
		return _cmasObj.getServiceCategory();
	}

	public String getResponseType()
	{
		return _cmasObj.getResponseType();
	}

	public String getSeverity()
	{
		return _cmasObj.getSeverity();
	}

	public String getUrgency()
	{
		return _cmasObj.getUrgency();
	}

	public String getCertinty()
	{
		return _cmasObj.getCertinty();
	}

	public long getCmasMessageId()
	{
		return _cmasObj.getCmasMessageId();
	}

  public String getMessageDetails() 
  {
	  // The text is built only once: later calls return the same string, since _cmasObj is fixed
	  // at construction and nothing clears this cache. Each line is a label resource read through
	  // the application context, then ": ", the value and a newline, so the text ends with a
	  // newline.
	  if (_messageDetails==null)
	  {
		  Context context = TeleMessageAppBase.getTeleMessageAppContext();
		  StringBuffer strBuf = new StringBuffer();
		  
		  strBuf.append(context.getString(R.string.cmas_meesage_id));
		  strBuf.append(": ");
		  strBuf.append(getCmasMessageId());
		  strBuf.append("\n");
		  
		  
		  strBuf.append(context.getString(R.string.cmas_cmae_category));
		  strBuf.append(": ");
		  strBuf.append(getServiceCategory());
		  strBuf.append("\n");
		  
		  strBuf.append(context.getString(R.string.cmas_service_category));
		  strBuf.append(": ");
		  strBuf.append(getClassName());
		  strBuf.append("\n");
		  
		  
		  strBuf.append(context.getString(R.string.cmas_response_type));
		  strBuf.append(": ");
		  strBuf.append(getResponseType());
		  strBuf.append("\n");
		  
		  strBuf.append(context.getString(R.string.cmas_severity));
		  strBuf.append(": ");
		  strBuf.append(getSeverity());
		  strBuf.append("\n");
		  
		  strBuf.append(context.getString(R.string.cmas_urgency));
		  strBuf.append(": ");
		  strBuf.append(getUrgency());
		  strBuf.append("\n");
		  
		  strBuf.append(context.getString(R.string.cmas_certinty));
		  strBuf.append(": ");
		  strBuf.append(getCertinty());
		  strBuf.append("\n");
		  
		  _messageDetails = strBuf.toString();
	  }
	  
	return _messageDetails;
}

}
