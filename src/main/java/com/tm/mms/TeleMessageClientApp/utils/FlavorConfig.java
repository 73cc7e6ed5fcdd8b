/*
 * Build-flavor settings that keep the base defaults but turn off sibling default, forwarding and
 * sending.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class FlavorConfig extends FlavorConfigBase {
	
    /**
     * Created eagerly when the class loads, so instance() never returns null.
     */
    static FlavorConfig _instance = new FlavorConfig();

    public static FlavorConfig instance() {
        return _instance;
    }

    public boolean getSiblingDefault() {
        return false;
    }

    public boolean isAllowForward() {
        return false;
    }

    public boolean isAllowSending() {
        return false;
    }

}
