/*
 * Keeps one process-wide cache of the app's settings. The cache is loaded from and written through
 * to a settings table reached by the content provider's settings URI, where each row pairs a name
 * with a string value. The first getInstance call builds the object, which fills its fields with
 * defaults and then overwrites each one whose row is found. Each setter writes the row first and
 * changes the cached field only when that write reports exactly one row, while getters read the
 * cached fields without touching the database. Two enums map server-side setting names and numeric
 * mode ids to constants.
 */
package com.tm.mms.TeleMessageClientApp.server.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;
import java.util.Map;

public class ServerSettings {

    private static final String TAG = "ServerSettings";

    /**
     * Defaults applied by setDefaultSettings before stored values are read, and again by
     * ResetSettings; a TTL of -1 is the value kept when no TTL row exists or its text does not
     * parse.
     */
    private static final appMode APP_MODE_DEF = appMode.BASIC;
    private static final long TTL_MS_DEF = -1L;
    private static final boolean ENFORCE_PIN_DEF = false;
    private static final boolean ALLOW_UNINSTALL_DEF = true;
    private static final String PIN_CODE_DEF = "";
    private static final String SHORTCODES_DEF = "";
    private static final int BILLING_STATUS_DEF = 0;
    private static final long REGISTRATION_DATE_DEF = 0L;
    private static final boolean MANAGED_STATUS_DEF = false;
    private static final boolean HAS_ENTERPRISE_NUMBER_DEF = false;


    /**
     * Created lazily by getInstance under the class monitor; stays null if construction throws, so
     * a later call tries again.
     */
    private static ServerSettings instance = null;
    private static Object lock = new Object();

    /**
     * One lock per setting; each setter takes it inside its instance-synchronized body, while
     * wasEnterpriseNumberSet takes only lockHasEnterpriseNumber, without the instance monitor.
     */
    private Object lockAppMode = new Object();
    private Object lockEnforcePIN = new Object();
    private Object lockTTL = new Object();
    private Object lockAllowUninstall = new Object();
    private Object lockPINCode = new Object();
    private Object lockHint = new Object();
    private Object lockHintIndex = new Object();
    private Object lockedApplicationObject = new Object();
    private Object lockBillingStatus = new Object();
    private Object lockRegistrationDate = new Object();
    private Object lockManagedStatus = new Object();
    private Object lockHasEnterpriseNumber = new Object();
    private Object lockShortcodes = new Object();

    // pin lock settings
    private int chooseHintIndex = 0;
    // pin code
    private String PINCode;

    /**
     * Links each constant to the name held in serverName; several names differ from the constant,
     * e.g. ENFORCE_PIN_CODE maps to APP_FORCE_PIN.
     */
    public enum setting {

        APP_MODE("APP_MODE"),
        ENFORCE_PIN_CODE("APP_FORCE_PIN"),
        TTL("APP_MESSAGE_TTL"),
        ALLOW_UNINSTALL("APP_ALLOW_UNINSTALL"),
        BILLING_STATUS("BILLING_ACTIVATE"),
        REGISTRATION_DATE("REGISTRATION_DATE"),
        MANAGED_STATUS("IS_MANAGED"),
        HAS_ENTERPRISE_NUMBER("ENTERPRISE_SMS_NUMBER"),
        SHORTCODES("SHORTCODES");


        /**
         * Filled once in the static block, keyed by server name, so each lookup is a single hash
         * access.
         */
        private static final Map<String, setting> intToTypeMap = new HashMap<String, setting>();

        static {
            for (setting set : setting.values()) {
                intToTypeMap.put(set.serverName, set);
            }
        }

        private final String serverName;

        private setting(final String serverName) {
            this.serverName = serverName;
        }

        /**
         * Returns null for any name that is not one of the nine listed, null included, so callers
         * must check the result.
         */
        public static setting getSettingByServerName(final String name) {
            setting settingTmp = intToTypeMap.get(name);

            return settingTmp;
        }
    }

    public enum appMode {
        /**
         * These ids are what setApplicationMode stores as text and initSettings parses back, e.g.
         * ENHANCED is saved as "1".
         */
        BASIC(0), ENHANCED(1), UNKNOWN(9);

        private static final Map<Integer, appMode> intToTypeMap = new HashMap<Integer, appMode>();

        static {
            for (appMode am : appMode.values()) {
                intToTypeMap.put(am.id, am);
            }
        }

        private final int id;

        private appMode(final int id) {
            this.id = id;
        }

        public int getID() {
            return id;
        }

        /**
         * Never returns null: an id with no constant, such as 5, yields UNKNOWN, which
         * initSettings then replaces with the default mode.
         */
        public static appMode getAppModeByID(int id) {
            appMode am = intToTypeMap.get(id);
            if (am == null) {
                am = UNKNOWN;
            }
            return am;
        }
    }

    /**
     * Cached values read by the getters without any lock; they change only through the setters,
     * initSettings and ResetSettings.
     */
    private appMode applicationMode;
    private long TTLMs;
    private boolean enforcePINCode;
    private boolean allowUninstall;
    private int billingStatus;
    private long registrationDate;
    private boolean managedStatus;
    private boolean lockedApplication;
    private boolean hasEnterpriseNumber;
    private String shortcodes;

    public appMode getApplicationMode() {
        return applicationMode;
    }

    /**
     * True only when the PIN flag is set and the mode is ENHANCED; in BASIC mode the stored flag
     * is ignored here, while isEnforcePINCode returns it unchanged.
     */
    public boolean enforcePINCode() {
        return this.isEnforcePINCode() && this.getApplicationMode() == appMode.ENHANCED;
    }

    public boolean isEnforcePINCode() {
        return this.enforcePINCode;
    }

    public long getTTLMs() {
        return this.TTLMs;
    }

    public long getRegistrationDate() {
        return this.registrationDate;
    }

    public boolean getManagedStatus() {
        return this.managedStatus;
    }

    public int getBillingStatus() {
        return this.billingStatus;
    }

    public boolean isAllowUninstall() {
        return allowUninstall;
    }

    public boolean hasEnterpriseNumber() { return hasEnterpriseNumber; }

    public String getShortcodes() { return shortcodes; }

    public int getChooseHintIndex() {
        return chooseHintIndex;
    }

    public String getPINCode() {
        return PINCode;
    }

    public String getHint() {
        return hint;
    }


    public boolean getLockedApplication() {
        return lockedApplication;
    }


    public boolean isEnhancedMode() {
        return (this.applicationMode == appMode.ENHANCED);
    }


    /**
     * Same pattern as every setter below: the row is written first and the field follows only when
     * setSettingInDB returns 1, so an update that matched two rows sharing the name returns 2 and
     * leaves the cached value as it was.
     */
    public synchronized void setLockedApplication(Context context, boolean lockedApplication) {
        synchronized (lockedApplicationObject) {
            int i = setSettingInDB(context, R.string.pinlock_application_locked, String.valueOf(lockedApplication));
            if (i == 1) {
                this.lockedApplication = lockedApplication;
            }
        }
    }

    public synchronized void setChooseHintIndex(Context context, int chooseHintIndex) {
        synchronized (lockHintIndex) {
            int i = setSettingInDB(context, R.string.pinlock_hint_index_key, String.valueOf(chooseHintIndex));
            if (i == 1) {
                this.chooseHintIndex = chooseHintIndex;
            }
        }
    }

    public synchronized void setHint(Context context, String hint) {
        synchronized (lockHint) {
            int i = setSettingInDB(context, R.string.hint_key, hint);
            if (i == 1) {
                this.hint = hint;
            }
        }
    }

    public synchronized void setPINCode(Context context, String PINCode) {
        synchronized (lockPINCode) {
            int i = setSettingInDB(context, R.string.pin_code, PINCode);
            if (i == 1) {
                this.PINCode = PINCode;
            }
        }
    }

    public synchronized void setApplicationMode(Context context, appMode applicationMode) {
        synchronized (lockAppMode) {
            int i = this.setSettingInDB(context, R.string.application_mode, String.valueOf(applicationMode.getID()));
            if (i == 1) {
                this.applicationMode = applicationMode;
            }
        }
    }

    public synchronized void setBillingStatus(Context context, int status) {
        synchronized (lockBillingStatus) {
            int i = this.setSettingInDB(context, R.string.billing_Status, String.valueOf(status));
            if (i == 1) {
                this.billingStatus = status;
            }
        }
    }

    public synchronized void setRegistrationDate(Context context, long date) {
        synchronized (lockRegistrationDate) {
            int i = this.setSettingInDB(context, R.string.registration_Date, String.valueOf(date));
            if (i == 1) {
                this.registrationDate = date;
            }
        }
    }

    public synchronized void setManagedStatus(Context context, boolean status) {
        synchronized (lockManagedStatus) {
            int i = this.setSettingInDB(context, R.string.managed_Status, String.valueOf(status));
            if (i == 1) {
                this.managedStatus = status;
            }
        }
    }


    public synchronized void setEnforcePINCode(Context context, boolean enforcePINCode) {
        synchronized (lockEnforcePIN) {
            int i = setSettingInDB(context, R.string.enforce_pin_code, String.valueOf(enforcePINCode));
            if (i == 1) {
                this.enforcePINCode = enforcePINCode;
            }
        }
    }

    /**
     * The argument is stored under the ttl_minutes key and copied into TTLMs unchanged, with no
     * unit conversion; initSettings reads the same number back into TTLMs.
     */
    public synchronized void setTTLMs(Context context, long TTLMinutes) {
        synchronized (lockTTL) {
            int i = setSettingInDB(context, R.string.ttl_minutes, String.valueOf(TTLMinutes));
            if (i == 1) {
                this.TTLMs = TTLMinutes;
            }
        }
    }


    public synchronized void setAllowUninstall(Context context, boolean allowUninstall) {
        synchronized (lockAllowUninstall) {
            int i = setSettingInDB(context, R.string.allow_uninstall, String.valueOf(allowUninstall));
            if (i == 1) {
                this.allowUninstall = allowUninstall;
            }
        }
    }

    public synchronized void setHasEnterpriseNumber(Context context, boolean hasEnterpriseNumber) {
        synchronized (lockHasEnterpriseNumber) {
            int i = setSettingInDB(context, R.string.has_enterprise_number, String.valueOf(hasEnterpriseNumber));
            if (i == 1) {
                this.hasEnterpriseNumber = hasEnterpriseNumber;
            }
        }
    }

    /**
     * Checks only that a row exists, not its value: a stored "false" still returns true, while a
     * missing row, or a name with several rows, returns false.
     */
    public boolean wasEnterpriseNumberSet(Context context) {
        synchronized (lockHasEnterpriseNumber) {
            String enterpriseNumber = getSettingFromDB(context, R.string.has_enterprise_number);
            return enterpriseNumber != null;
        }
    }

    /**
     * Stored under the list_of_enterprise_numbers key; initSettings reads the same key back into
     * shortcodes.
     */
    public synchronized void setShortcodes(Context context, String shortcodes) {
        synchronized (lockShortcodes) {
            int i = setSettingInDB(context, R.string.list_of_enterprise_numbers, shortcodes);
            if (i == 1) {
                this.shortcodes = shortcodes;
            }
        }
    }

    /**
     * Not touched by setDefaultSettings, so ResetSettings leaves the hint as it is; it starts
     * empty until initSettings finds a stored one.
     */
    private String hint = "";


    /**
     * Class-synchronized so only one instance is built; the Context is used only on the first
     * successful call, and any exception from loading, such as unparsable billing or registration
     * text, is printed and yields null.
     */
    public static synchronized ServerSettings getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new ServerSettings(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }


    private ServerSettings(Context context) {
        initSettings(context);
    }

    private void initSettings(final Context context) {


        // Defaults must come first: each read below overwrites a field only when its row exists,
        // so a missing row leaves the default in place.
        setDefaultSettings();


        // A stored value that is not a long, such as "abc", is swallowed and the TTL stays -1.
        String TTLMinutesStr = getSettingFromDB(context, R.string.ttl_minutes);
        if (TTLMinutesStr != null) {
            try {
                this.TTLMs = Long.parseLong(TTLMinutesStr);
            } catch (NumberFormatException ex) {

            }
        }

        String enforcePINCodeStr = getSettingFromDB(context, R.string.enforce_pin_code);
        if (enforcePINCodeStr != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // e.g. "1" or "yes", reads as false.
            this.enforcePINCode = Boolean.parseBoolean(enforcePINCodeStr);
        }

        String lockedApplicationStr = getSettingFromDB(context, R.string.pinlock_application_locked);
        if (lockedApplicationStr != null) {
            this.lockedApplication = Boolean.parseBoolean(lockedApplicationStr);
        }

        String allowUninstallStr = getSettingFromDB(context, R.string.allow_uninstall);
        if (allowUninstallStr != null) {
            allowUninstall = Boolean.parseBoolean(allowUninstallStr);
        }

        String pinCodeStr = getSettingFromDB(context, R.string.pin_code);
        if (pinCodeStr != null) {
            this.PINCode = pinCodeStr;
        }

        String hintStr = getSettingFromDB(context, R.string.hint_key);
        if (hintStr != null) {
            this.hint = hintStr;
        }

        String chooseHintIndexStr = getSettingFromDB(context, R.string.pinlock_hint_index_key);
        if (chooseHintIndexStr != null) {
            try {
                this.chooseHintIndex = Integer.parseInt(chooseHintIndexStr);
            } catch (NumberFormatException ex) {

            }
        }


        // Two fallbacks meet here: text that is not an integer keeps the default mode, and an
        // integer with no matching constant becomes UNKNOWN, which the check below replaces with
        // BASIC and logs as an error.
        String applicationModeStr = getSettingFromDB(context, R.string.application_mode);
        if (applicationModeStr != null) {
            try {


                this.applicationMode = appMode.getAppModeByID(Integer.parseInt(applicationModeStr));
            } catch (NumberFormatException ex) {

            }
        }


        if (applicationMode == appMode.UNKNOWN) {
            applicationMode = APP_MODE_DEF;
            Log.e(TAG, "UNKNOWN application mode, setting mode to default: " + applicationMode.name());
        }

        String tmpmanagedStatus = getSettingFromDB(context, R.string.managed_Status);
        if (tmpmanagedStatus != null) {
            this.managedStatus = Boolean.parseBoolean(tmpmanagedStatus);
        }

        // Unlike the TTL, hint index and mode reads, these two parses are not wrapped in a catch,
        // so bad text throws out of the constructor and getInstance returns null.
        String tmpbillingStatus = getSettingFromDB(context, R.string.billing_Status);
        if (tmpbillingStatus != null) {
            this.billingStatus = Integer.parseInt(tmpbillingStatus);
        }


        String tmpregistrationDate = getSettingFromDB(context, R.string.registration_Date);
        if (tmpregistrationDate != null) {
            this.registrationDate = Long.parseLong(tmpregistrationDate);
        }

        String hasEnterpriseNumberString = getSettingFromDB(context, R.string.has_enterprise_number);
        if (hasEnterpriseNumberString != null) {
            this.hasEnterpriseNumber = Boolean.parseBoolean(hasEnterpriseNumberString);
        }

        String shortcodesString = getSettingFromDB(context, R.string.list_of_enterprise_numbers);
        if (shortcodesString != null) {
            this.shortcodes = shortcodesString;
        }


    }


    private void setDefaultSettings() {
        this.TTLMs = TTL_MS_DEF;
        this.enforcePINCode = ENFORCE_PIN_DEF;
        this.applicationMode = APP_MODE_DEF;
        this.allowUninstall = ALLOW_UNINSTALL_DEF;
        this.PINCode = PIN_CODE_DEF;
        this.billingStatus = BILLING_STATUS_DEF;
        this.registrationDate = REGISTRATION_DATE_DEF;
        this.managedStatus = MANAGED_STATUS_DEF;
        this.hasEnterpriseNumber = HAS_ENTERPRISE_NUMBER_DEF;
        this.shortcodes = SHORTCODES_DEF;
    }

    // returns the settings value as a string. Null if an error occurred.
    private String getSettingFromDB(Context context, int settingNameID) {

        String res = null;

        // get the TM setting name.
        String settingName = context.getString(settingNameID);


        // Asks the settings table for the value column of rows whose name equals the resource
        // string, bound as a selection argument.
        Cursor c = SqliteWrapper.queryFixed(context, context.getContentResolver(), TMContentProvider.SETTINGS_CONTENT_URI, new String[]{"value"}, "name=?", new String[]{settingName}, null);

        if (c == null) {
            Log.e(TAG, "cursor is null, getSettingFromDB");
        } else if (c.getCount() == 1 && c.getCount() != 0) {
            c.moveToFirst();
            res = c.getString(c.getColumnIndex("value"));
            c.close();
        } else {
            Log.i(TAG, "cursor count is " + c.getCount() + ", should be 1");
            // number should be 1 or 0
            c.close();
        }

        return res;
    }


    /**
     * Returns 1 after an insert whether or not the insert succeeded, otherwise the number of rows
     * the update changed, which each setter compares with 1.
     */
    private int setSettingInDB(Context context, int colID, String value) {

        String colName = context.getString(colID);

        ContentValues cVals = new ContentValues();
        cVals.put("value", value);

        // Updating first keeps a single row for a name already present; a new name/value row is
        // inserted only when no row matched.
        int rowsUpdated = SqliteWrapper.updateFixed(context, context.getContentResolver(), TMContentProvider.SETTINGS_CONTENT_URI, cVals, "name = ?", new String[]{colName});

        // if nothing was updated, insert the new setting
        if (rowsUpdated == 0) {
            // Cleared and refilled so the insert also carries the name column, which the update
            // matched through its selection instead.
            cVals.clear();
            cVals.put("name", colName);
            cVals.put("value", value);
            SqliteWrapper.insertFixed(context, context.getContentResolver(), TMContentProvider.SETTINGS_CONTENT_URI, cVals);
            rowsUpdated++;
        }

        return rowsUpdated;
    }


    /**
     * Resets the cached fields to the defaults, then writes each one back through its setter so
     * the table holds the same values; lockedApplication, hint and hint index are neither reset
     * nor rewritten.
     */
    public void ResetSettings(Context context) {
        this.setDefaultSettings();
        // Passes true directly, the same value as ALLOW_UNINSTALL_DEF.
        this.setAllowUninstall(context, true);
        // The remaining calls pass the fields just reset, so each setter stores the default the
        // field already holds; a write that does not return 1 still leaves the field at its
        // default.
        this.setEnforcePINCode(context, this.enforcePINCode);
        this.setApplicationMode(context, this.applicationMode);
        this.setPINCode(context, PINCode);
        this.setManagedStatus(context, managedStatus);
        this.setBillingStatus(context, billingStatus);
        this.setRegistrationDate(context, registrationDate);
        this.setHasEnterpriseNumber(context,hasEnterpriseNumber);
        this.setShortcodes(context,shortcodes);

    }
}
