/*
 * A popup fragment for a received secure message, built from its own popup layout. Tapping the
 * main layout opens the conversation for the base class's phone number and thread id, then asks
 * the listener to remove the popup.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tm.mms.TeleMessageClientApp.R;

public class SecurePopUpFragment extends PopUpFragmentBase 
{
	private LinearLayout _mainLayout;

	public static SecurePopUpFragment onNewInstance(Bundle args, IManageFragments listener)
	{
        SecurePopUpFragment lFragment = new SecurePopUpFragment();
        lFragment.setArgs(args);
        lFragment.setListener(listener);
        return lFragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class builds the view; the click listener is attached only when a view comes
		// back.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null)
		{
			_mainLayout = (LinearLayout) view.findViewById(R.id.ReceivePopLayout);
			_mainLayout.setOnClickListener(new ClickListener());
		}
		return view;
	}

	@Override
	protected LinearLayout getMainLayout(LayoutInflater inflater,
			ViewGroup container)
	{
		return (LinearLayout) inflater.inflate(R.layout.secure_receive_msg_popup, container, false);
	}
	
    private class ClickListener implements View.OnClickListener 
    {    	   	
		@Override
		public void onClick(View v) 
		{
			Intent intent = ComposeMessageActivity.createIntent(SecurePopUpFragment.this.getActivity(), _phoneNumber, _threadId);
			startActivity(intent);
			// The popup asks the listener to remove it only after the compose screen has been
			// started.
			if (mListener != null)
			{
				mListener.removefragment(SecurePopUpFragment.this);
			}
		}
    }
}
