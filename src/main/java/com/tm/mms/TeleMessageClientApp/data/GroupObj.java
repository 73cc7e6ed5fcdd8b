/*
 * Holds one group membership entry: group id, contact id, chosen number and type. toJSON turns it
 * into a JSON object string, and the JSON_* constants name the same four keys.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupObj {

    private long _groupId;
    private long _contactId;
    private String _chosenNumber;
    private String _type;

    public GroupObj(long groupId, long contactId, String number, String type) {
        _groupId = groupId;
        _contactId = contactId;
        _chosenNumber = number;
        _type = type;
    }

    /**
     * Returns null if JSONObject.put throws. A null number or type leaves out that key, because
     * org.json's put with a null value removes the key.
     */
    public String toJSON() {
        JSONObject nr = new JSONObject();
        String s = null;
        try {
            nr.put("groupID", this._groupId);
            nr.put("contactID", this._contactId);
            nr.put("chosenNumber", this._chosenNumber);
            nr.put("type", this._type);

            s = nr.toString();
        } catch (JSONException e) {}
        return s;
    }

    public long getGroupId() {
        return _groupId;
    }
    public void setGroupId(long groupId) {
        _groupId = groupId;
    }
    public long getContactId() {
        return _contactId;
    }
    public String getChosenNumber() {
        return _chosenNumber;
    }
    public void setContactId(long contactId) {
        _contactId = contactId;
    }
    public void setNumber(String number){
        _chosenNumber = number;
    }
    public void setType(String type){
        _type = type;
    }
    public String getType(){
        return _type;
    }
    /**
     * Must stay equal to the string literals in toJSON, which does not use these constants.
     */
    public static final String JSON_GROUP_ID    = "groupID";
    public static final String JSON_CONTACT_ID = "contactID";
    public static final String JSON_TYPE = "type";
    public static final String JSON_CHOSEN_NUMBER = "chosenNumber";
}
