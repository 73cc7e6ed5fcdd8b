/*
 * Holds parallel lists of recipient numbers, names and ids, plus optional global group ids.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import java.util.ArrayList;
import java.util.List;

public class RecipientData {

	public List<String> nums;
	public List<String> names;
	public List<Long> ids;
        /**
         * Starts as an empty list, so the three-argument constructor leaves it non-null; the
         * four-argument one replaces it with the caller's list.
         */
        public List<String> globalGroupIds = new ArrayList<String>();

	public RecipientData( List<String> newnums,
			      List<String> newnames,
			      List<Long> newids ) {

	// Stores the caller's lists themselves, so later changes by the caller show through here.
	this.nums = newnums;
	this.names = newnames;
	this.ids = newids;
	}

    public RecipientData( List<String> newnums,
                          List<String> newnames,
                          List<Long> newids, List<String> theGlobalGroupIds ) {

        this.nums = newnums;
        this.names = newnames;
        this.ids = newids;
        this.globalGroupIds = theGlobalGroupIds;
    }

}
