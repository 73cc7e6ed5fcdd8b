/*
 * Represents one user field with a class marker, date, name, options and value, and converts it to
 * a JSONObject under the keys class, date, name, options and value. The signup and update-user
 * requests create these with options set to null and a millisecond timestamp as the date.
 * getJsonObject reads the fields each time it is called, so changes made through the setters
 * appear in the next output.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUserField {

    public static final String CLASS_NAME = "telemessage.web.services.UserField";
    public static final String JSON_CLASS = "class";
    public static final String JSON_DATE = "date";
    public static final String JSON_NAME = "name";
    public static final String JSON_OPRIONS = "options";
    public static final String JSON_VALUE = "value";

    protected String _reqClass;
    protected String _date;
    protected String _name;
    protected String _options;
    /**
     * Read and written through getValue and setValue.
     */
    protected String _values;


    public BillingUserField(String reqClass, String date, String name, String options, String values) {
        _reqClass = reqClass;
        _date = date;
        _name = name;
        _options = options;
        _values = values;
    }

    public String toJSON() {
        return getJsonObject().toString();
    }


    /**
     * A null field goes to put as null, and org.json's put removes the key for a null value. So a
     * field built with options null has no options key in the output.
     */
    public JSONObject getJsonObject () {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put(JSON_CLASS, _reqClass);
            jsonObj.put(JSON_DATE, _date);
            jsonObj.put(JSON_NAME, _name);
            jsonObj.put(JSON_OPRIONS, _options);
            jsonObj.put(JSON_VALUE, _values);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        this._date = date;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getOptions() {
        return _options;
    }

    public void setOptions(String options) {
        this._options = options;
    }

    public String getValue() {
        return _values;
    }

    public void setValue(String value) {
        this._values = value;
    }

    public String getReqClass() {
        return _reqClass;
    }

    public void setReqClass(String reqClass) {
        this._reqClass = reqClass;
    }
}
