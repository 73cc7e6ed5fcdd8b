/*
 * A Conversation subclass that adds nothing, only passing a source conversation or a context to
 * the base constructors.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

public class ConversationIP extends Conversation {

	public ConversationIP(Conversation cnv) {
		super(cnv);
	}
	
	public ConversationIP(Context context) {
		super(context);
	
	}
	
}
