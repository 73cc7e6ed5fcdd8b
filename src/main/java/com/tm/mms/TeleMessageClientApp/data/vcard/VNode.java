package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.util.ArrayList;

/**
 * One vCard (BEGIN:VCARD ... END:VCARD) and its properties, in the order they appear.
 */
public class VNode {
	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
