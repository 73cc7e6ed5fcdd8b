/*
 * Parses a string to an Integer, returning null instead of throwing when it fails.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class IntegerUtils {
	private static final String TAG = "IntegerUtils";
	
	/**
	 * Null, empty, non-numeric or out-of-range input such as "12a" logs a warning and returns
	 * null.
	 */
	public static Integer Str2Int(String numStr){
		Integer res = null;
		try{
			res = Integer.parseInt(numStr);
		}catch(Exception e){
			Log.w(TAG,"Failed to parse Integer, numStr: "+numStr);
		}
		return res;
	}
}
