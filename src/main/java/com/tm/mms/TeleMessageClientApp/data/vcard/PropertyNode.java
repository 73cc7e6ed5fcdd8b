package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One property of a vCard, e.g. "TEL;TYPE=CELL:555 1234": its name, its decoded value and its
 * types.
 */
public class PropertyNode {
	/**
	 * Upper case, without a group prefix: "TEL", "FN", "X-NICKNAME"...
	 */
	public String propName;
	/**
	 * The value with encodings and escapes undone. Structured values (N, ADR, ORG) keep their
	 * ';' separators, and binary values (PHOTO...) stay Base64 text.
	 */
	public String propValue;
	/**
	 * The TYPE values in the order the property gives them, e.g. [CELL, VOICE].
	 */
	public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
}
