/*
 * Holds one contact's names, mobile, email, local raw and data ids, server id and IP capability as
 * plain mutable fields. The constructor chosen decides the defaults: the no-argument one sets
 * empty strings, -1 ids and no capability.
 */
package com.tm.mms.TeleMessageClientApp.data;

public class TMContactObject {
    private String _firstName;
    private String _lastName;
    private String _mobile;
    private String _email;
    private long _localContactRawId;
    private long _localContactDataId;
    private long _serverContactId;
    private boolean ipCapability;

    public boolean hasIpCapability() {
        return ipCapability;
    }

    public long getserverContactId() {
        return _serverContactId;
    }

    public void setserverContactId(long serverContactId) {
        this._serverContactId = serverContactId;
    }

    public TMContactObject() {
        set_firstName("");
        set_lastName("");
        set_mobile("");
        set_email("");
        _localContactRawId = -1;
        _localContactDataId = -1;
        _serverContactId = -1;
        ipCapability = false;
    }

    /**
     * Leaves every id at 0, the field default rather than -1, and leaves capability false.
     */
    public TMContactObject(String firstName, String lastName, String mobile, String email) {
        set_firstName(firstName);
        set_lastName(lastName);
        set_mobile(mobile);
        set_email(email);
    }

    /**
     * Sets the fields directly instead of through the setters; both local ids stay at 0.
     */
    public TMContactObject(String firstName, String lastName, String mobile, String email, long serverContactId,
            boolean ipCapability) {
        _firstName = firstName;
        _lastName = lastName;
        _mobile = mobile;
        _email = email;
        _serverContactId = serverContactId;
        this.ipCapability = ipCapability;
    }

    public String get_firstName() {
        return _firstName;
    }

    public void set_firstName(String _firstName) {
        this._firstName = _firstName;
    }

    public String get_lastName() {
        return _lastName;
    }

    public void set_lastName(String _lastName) {
        this._lastName = _lastName;
    }

    public String get_mobile() {
        return _mobile;
    }

    public void set_mobile(String _mobile) {
        this._mobile = _mobile;
    }

    public String get_email() {
        return _email;
    }

    public void set_email(String _email) {
        this._email = _email;
    }

    public void setLocalContactDataId(long localContactId) {
        this._localContactDataId = localContactId;
    }

    public long getLocalContactDataId() {
        return this._localContactDataId;
    }

    public void setLocalContactRawId(long localContactId) {
        this._localContactRawId = localContactId;
    }

    public long getLocalContactRawId() {
        return this._localContactRawId;
    }
}
