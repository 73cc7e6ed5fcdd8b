/*
 * Matches ids where MMS entries are stored negated: contains("mms", 7) checks for -7, while other
 * types check for 7.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import java.util.ArrayList;

public class IdsArrayList extends ArrayList<Long> {

	public boolean contains(String type, long id) {
		if (type.equals("mms")) {
			return contains(-id);
		} else {
			return contains(id);
		}
		
	}

}
