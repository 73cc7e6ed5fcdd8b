/*
 * Builds content-provider queries that search contacts in two sources: device contacts through
 * ContactsContract and company contacts through the TM_CONTACTS_CONTENT_URI table of
 * TMAppContentProvider. Each source can be searched through a method that returns a ready cursor
 * or through one that returns a QueryDetails (selection, arguments, projection, limit), which the
 * cursor methods then run. The selections match the search text as a prefix of the name, as a
 * prefix of any later word in the name, and against numbers. Results are narrowed by
 * shouldShowOnlyIp, which is true for send states 2 and 3, when onlyIpMessaing is set, or during a
 * dialer query. joinCursors then merges a local cursor and a company cursor into one of two merge
 * cursors.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.ui.contacts.CompanyCursorWrapper;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactCursorWrapper;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsFragmentBase;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsNameCursorWrapper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

public class SearchContactsUtils {

        /**
         * Sorts by display name ignoring case, then by number; the local query appends the
         * QueryDetails limit to this string, e.g. "display_name COLLATE NOCASE,data1 limit 100",
         * because the limit travels inside the sort order.
         */
        public static final String SORT_ORDER_PERSONAL_CONTACTS = Contacts.DISPLAY_NAME + " COLLATE NOCASE," + Phone.NUMBER;
        public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

        public static final Uri TM_CONTACTS_CONTENT_URI = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;

    public static final Uri TM_MERGE_DETAILS_CONTACTS_CONTENT_URI = TMAppContentProvider.TM_MERGE_DETAILS_CONTACTS_CONTENT_URI;

    /**
     * Returns null when READ_CONTACTS is not granted, so callers have to handle a null cursor.
     * Rows with an empty display name are excluded; an empty filter queries
     * ContactsFragmentBase.ContactsQuery.CONTENT_URI, while any other filter is URL-encoded as the
     * last segment of the platform contact filter URI.
     */
    public static Cursor getLocalContactsCursor(Context context, String filter) {
        Cursor localContact = null;
        if( !CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)){
            return localContact;

        }

        String selection = Contacts.DISPLAY_NAME + "<>''";
        String contactsSortOrder   = Contacts.DISPLAY_NAME + " COLLATE NOCASE";

        Uri query;
        if (TextUtils.isEmpty(filter)) {
            query = ContactsFragmentBase.ContactsQuery.CONTENT_URI;
        } else {
            query = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
        }

        Cursor query2 = context.getContentResolver().query(query, null, selection,null, contactsSortOrder);

        // The raw cursor is always wrapped; onlyIpMessaing selects the wrapper's SORT mode, and
        // ALL_CONTACTS is used otherwise.
        boolean tmOnly = CommonUtils.getInstance(context).onlyIpMessaing();

        if (tmOnly) {
            localContact = new ContactsNameCursorWrapper(query2, context, ContactsNameCursorWrapper.SORT);
        } else {
            localContact = new ContactsNameCursorWrapper(query2, context, ContactsNameCursorWrapper.ALL_CONTACTS);
        }


        return localContact;

    }

    /**
     * Queries the Data table with the selection, arguments and projection from
     * getLocalQueryDetails, so each row is one matching phone or email data item rather than one
     * contact; returns null without READ_CONTACTS.
     */
    public static Cursor getLocalContactsCursor(Context context, String filter, int sendState, String contactsExcludeIds) {
        Cursor localContact = null;
        if( !CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS)){
            return localContact;
        }

        QueryDetails queryDetails = getLocalQueryDetails(context, filter, contactsExcludeIds);

        localContact = context.getContentResolver().query(
                CONTENT_URI, queryDetails.getProjection(), queryDetails.getSelection(),
                queryDetails.getSelectionArgs(), SearchContactsUtils.SORT_ORDER_PERSONAL_CONTACTS + queryDetails.getLimit());

        boolean tmOnly = CommonUtils.getInstance(context).onlyIpMessaing();
        boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(context);
        // Because && binds tighter than ||, the IP_ONLY wrapper applies in any group state, or
        // when tm-only is set and there is no enterprise number; otherwise the resolver's cursor
        // is returned unwrapped.
        if (isGroupState(sendState) || tmOnly && !hasEnterpriseNumber) {
            localContact = new ContactCursorWrapper(localContact, context, ContactCursorWrapper.IP_ONLY);
        }

        return localContact;
    }

    /**
     * Produces a selection of the form "( mimetype=? OR mimetype=?) AND (...)", whose placeholders
     * are bound by getSelectionArgs. Both depend on hasEnterpriseNumber, so with an enterprise
     * number only phone rows are selected, with one placeholder and one argument.
     * contactsExcludeIds is appended verbatim after the filter clause and needs its own leading
     * SQL connector.
     */
    public static QueryDetails getLocalQueryDetails(Context context, String filter, String contactsExcludeIds) {

        String selection = "";
        String dialerQueryLimit = "";

        boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(context);

        if (!TextUtils.isEmpty(filter)) {
            // Quotes are doubled so the filter stays inside the LIKE literals
            String escapedFilter = filter.replace("'", "''");
            // For the filter jo, with no enterprise number and no dialer query, this yields " AND
            // (display_name LIKE 'jo%' OR display_name LIKE '% jo%' OR data1 LIKE 'jo%' OR data3
            // LIKE 'jo%' OR data1 LIKE 'jo%' OR data4 LIKE 'jo%')". getEmailContacts closes the
            // data3 literal and opens the last one, which the trailing %') then closes.
            selection = " AND (" + Contacts.DISPLAY_NAME + " LIKE '" + escapedFilter  // Names starting with
                    + "%' OR "
                    + Contacts.DISPLAY_NAME + " LIKE '% " + escapedFilter     // Names commencing with the letters in a 2nd word
                    + "%' OR "
                    + Phone.NUMBER + " LIKE '" + escapedFilter  // numbers starting with
                    + "%' OR "
                    + Data.DATA3 + " LIKE '" + escapedFilter
                    + getEmailContacts(escapedFilter, hasEnterpriseNumber || WebRtcHelper.isDialerQuery())
                    + "%')";


            // A one-character filter has no row cap; only longer filters limit the results to 100
            // rows.
            if(filter.length() > 1){
                dialerQueryLimit = " limit 100";
            }
        }

        if (!TextUtils.isEmpty(contactsExcludeIds)) {
            selection = selection + contactsExcludeIds;
        }

        String[] selectionArgs = getSelectionArgs(hasEnterpriseNumber);

        // Specify the query fields
        String[] projection = {
                Contacts.LOOKUP_KEY,
                Phone.NUMBER,
                Contacts.DISPLAY_NAME,
                Contacts._ID,
                Contacts.PHOTO_THUMBNAIL_URI,
                Data.CONTACT_ID,
                Data.RAW_CONTACT_ID,
        };

        // The mime-type clause goes first so that the filter's leading AND joins onto it; with an
        // empty filter and no exclusions the selection is just that clause.
        return  new QueryDetails(getEmailMimeType(hasEnterpriseNumber) + selection, selectionArgs, projection, dialerQueryLimit);
    }
    /**
     * Company query built inline. With a search term, rows of contact_type 1 match on name prefix,
     * later-word prefix, number prefix or number substring. Phone-only mode then requires a
     * non-empty mobile, while mixed mode also matches an email prefix or the domain after @.
     * Without a term, the selection requires local_raw_id > 0 instead of any name match.
     */
    public static Cursor getCompanyContactsCursorUnique(Context context, String searchFilter, int state, String filter){
        boolean showOnlyUsersWithPhoneNumbers;
        String queryLimit="";
        String useSelectionFilter;

        showOnlyUsersWithPhoneNumbers = shouldShowOnlyIp(context, state);

        if (!TextUtils.isEmpty(searchFilter)) {
            // Quotes are doubled so the filter stays inside the LIKE literals
            String escapedFilter = searchFilter.replace("'", "''");
            StringBuilder selectionFilterBuilder= new StringBuilder();
            selectionFilterBuilder.append("contact_type=1")
                    .append(" AND (display_name LIKE '" + escapedFilter  + "%'" )
                    .append(" OR display_name LIKE '% " + escapedFilter + "%'")
                    .append(" OR mobile LIKE '" + escapedFilter  + "%'" )
                    .append(" OR mobile LIKE '%" + escapedFilter  + "%' " );
            queryLimit = " limit 100";

            // Both branches close the parenthesis opened after contact_type=1; the phone-only
            // branch closes it before adding the mobile test, so that test applies to every
            // alternative.
            if(showOnlyUsersWithPhoneNumbers) {
                selectionFilterBuilder.append(" ) AND (mobile IS NOT NULL AND mobile <> '' )");
            } else { // mixed cursor
                selectionFilterBuilder.append(" OR email LIKE '" + escapedFilter  + "%'");
                selectionFilterBuilder.append(" OR email LIKE '%@" + escapedFilter  + "%')");
            }

            useSelectionFilter= selectionFilterBuilder.toString();

        } else{
            StringBuilder sbSelectionFilter = new StringBuilder();
            sbSelectionFilter.append("contact_type=1");
            sbSelectionFilter.append(" AND local_raw_id > 0 ");
            if(showOnlyUsersWithPhoneNumbers) {
                sbSelectionFilter.append(" AND mobile IS NOT NULL AND mobile <> '' ");
            }


            useSelectionFilter = sbSelectionFilter.toString();
        }

        if (!TextUtils.isEmpty(filter)) {
            useSelectionFilter = useSelectionFilter +  filter;

        }

        // Phone-only results list rows with contact_has_application first (DESC) and then sort by
        // name, with the limit appended here; only the mixed cursor is wrapped in
        // CompanyCursorWrapper.
        String sortOrder = showOnlyUsersWithPhoneNumbers ? "contact_has_application DESC ,display_name COLLATE NOCASE ASC" + queryLimit : "display_name COLLATE NOCASE ASC" + queryLimit;
        Cursor tempCursor = context.getContentResolver().query(TM_CONTACTS_CONTENT_URI, null, useSelectionFilter, null, sortOrder);

        if(!showOnlyUsersWithPhoneNumbers) {//regular contacts
            return new CompanyCursorWrapper(tempCursor);
        } else {
            return tempCursor;
        }
    }

    /**
     * Runs the selection from getCompanyQueryDetails and always sorts by name alone; that
     * QueryDetails has no projection or arguments, so the query returns all columns.
     */
    public static Cursor getCompanyContactsCursor(Context context, String searchFilter, int state, String filter){
        boolean showOnlyUsersWithPhoneNumbers = shouldShowOnlyIp(context, state);
        QueryDetails queryDetails = getCompanyQueryDetails(context, searchFilter, filter, showOnlyUsersWithPhoneNumbers);

        String sortOrder =  "display_name COLLATE NOCASE ASC" + queryDetails.getLimit();
        return context.getContentResolver().query(TM_CONTACTS_CONTENT_URI, null, queryDetails.getSelection(), null, sortOrder);
    }

    /**
     * Unlike the inline builder, phone-only mode here also requires contact_has_application = 1
     * unless an enterprise number exists. With no search term, a row needs a non-empty mobile or,
     * in mixed mode, a non-empty email, and there is no local_raw_id test.
     */
    public static QueryDetails getCompanyQueryDetails(Context context, String searchFilter, String filter, boolean showOnlyUsersWithPhoneNumbers) {
        String queryLimit="";
        String useSelectionFilter;
        if (!TextUtils.isEmpty(searchFilter)) {
            // Quotes are doubled so the filter stays inside the LIKE literals
            String escapedFilter = searchFilter.replace("'", "''");
            StringBuilder selectionFilterBuilder= new StringBuilder();
            selectionFilterBuilder.append("contact_type=1")
                    .append(" AND (display_name LIKE '" + escapedFilter  + "%'" )
                    .append(" OR display_name LIKE '% " + escapedFilter + "%'")
                    .append(" OR mobile LIKE '" + escapedFilter  + "%'" )
                    .append(" OR mobile LIKE '%" + escapedFilter + "%' " );
            queryLimit = " limit 100";

            if(showOnlyUsersWithPhoneNumbers) {
                selectionFilterBuilder.append(" ) AND (mobile IS NOT NULL AND mobile <> '' )");

                if(!CommonUtils.hasEnterpriseNumber(context)) {
                    selectionFilterBuilder.append(" AND contact_has_application = 1");
                }

            } else { // mixed cursor
                selectionFilterBuilder.append(" OR email LIKE '" + escapedFilter  + "%'");
                selectionFilterBuilder.append(" OR email LIKE '%@" + escapedFilter + "%')");
            }

            useSelectionFilter= selectionFilterBuilder.toString();

        } else{
            StringBuilder sbSelectionFilter = new StringBuilder();
            sbSelectionFilter.append("contact_type=1");
            // With no search term, in phone-only mode and without an enterprise number, this gives
            // "contact_type=1 AND ( (mobile IS NOT NULL AND mobile <> '' ) AND
            // contact_has_application = 1)".
            sbSelectionFilter.append(" AND ( (mobile IS NOT NULL AND mobile <> '' )");
            if(!showOnlyUsersWithPhoneNumbers) {
                sbSelectionFilter.append(" OR (email IS NOT NULL AND email <> '' )");
            } else if(!CommonUtils.hasEnterpriseNumber(context)) {
                sbSelectionFilter.append(" AND contact_has_application = 1");
            }
            sbSelectionFilter.append(")");

            useSelectionFilter = sbSelectionFilter.toString();
        }

        // The extra filter is appended raw after the closed selection, so it needs its own leading
        // connector.
        if (!TextUtils.isEmpty(filter)) {
            useSelectionFilter = useSelectionFilter +  filter;

        }

        return new QueryDetails(useSelectionFilter, queryLimit);
    }

    public static boolean shouldShowOnlyIp(Context context, int state) {
        return  isGroupState(state) || CommonUtils.getInstance(context).onlyIpMessaing() || WebRtcHelper.isDialerQuery();
    }

    public static boolean isGroupState(int sendState) {
        return sendState == 2 ||
                sendState == 3;
    }

    /**
     * Supplies the middle of the last LIKE clause. Empty text leaves only the data3 match;
     * otherwise it closes that literal and adds data1 and data4 prefix matches, leaving the final
     * literal open for the caller's %'). The caller passes hasEnterpriseNumber OR dialer query
     * here, not the plain flag.
     */
    private static String getEmailContacts(String searchTerm, boolean hasEnterpriseNumber) {
        return hasEnterpriseNumber ? ""
                : "%' OR " + Data.DATA1
                + " LIKE '" + searchTerm + "%' OR " + Data.DATA4 + " LIKE '" + searchTerm;
    }

    /**
     * With an enterprise number this gives "( mimetype=?)", otherwise "( mimetype=? OR
     * mimetype=?)"; the placeholder count has to equal the length of getSelectionArgs for the same
     * flag.
     */
    private static String getEmailMimeType(boolean hasEnterpriseNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append("( ");
        if(!hasEnterpriseNumber) {
            sb.append(Data.MIMETYPE + "=? OR ");
        }
        sb.append(Data.MIMETYPE + "=?)");
        return sb.toString();
    }

    /**
     * The phone type comes first, so it binds the first placeholder and the email type binds the
     * second.
     */
    private static String[] getSelectionArgs(boolean hasEnterpriseNumber) {
        return hasEnterpriseNumber ?
                new String[] {Phone.CONTENT_ITEM_TYPE}
                : new String[] {Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE};
    }

    /**
     * Merges only when READ_CONTACTS is granted and either the local cursor is present or the
     * company cursor is absent; otherwise the company cursor is returned as it is. The contacts
     * view in tm-only mode gets TMAllContactsMergsCursor, which needs a ContactsNameCursorWrapper
     * as the local cursor; every other case gets TMContactsMergsCursor. Both receive
     * Contacts.DISPLAY_NAME as the sort column.
     */
    public static Cursor joinCursors(Cursor localContactsCursor, Cursor companyContactsCursor, boolean fromContactsView, Context context) {
        Cursor retVal = companyContactsCursor;
        if ( (localContactsCursor != null || companyContactsCursor == null) && CommonUtils.checkPermission(context, Manifest.permission.READ_CONTACTS) ) {

            boolean tmOnly = CommonUtils.getInstance(context).onlyIpMessaing();
            if (fromContactsView && tmOnly ) {
                retVal = TMAllContactsMergsCursor.getTMAllContactsMergsCursor(localContactsCursor, companyContactsCursor, Contacts.DISPLAY_NAME, false);

            }else{
                retVal =  TMContactsMergsCursor.getTMContactsMergsCursor(localContactsCursor, companyContactsCursor, Contacts.DISPLAY_NAME, false);

            }

        }
        return retVal;
    }

    /**
     * Carries the parts of one query from a builder to the ContentResolver call. The two-argument
     * constructor leaves arguments and projection null, which the resolver reads as no arguments
     * and all columns. The limit is either empty or " limit 100" and is appended to a sort order.
     */
    public static class QueryDetails {
        private String mSelection;
        private String[] mSelectionArgs;
        private String[] mProjection;
        private String mLimit;

        QueryDetails(String selection, String[] selectionArgs, String[] projection, String limit) {
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mProjection = projection;
            mLimit = limit;
        }

        QueryDetails(String selection, String limit) {
            mSelection = selection;
            mLimit = limit;
        }

        public String getSelection() {

            return mSelection;
        }

        public String[] getSelectionArgs() {
            return mSelectionArgs;
        }

        public String[] getProjection() {
            return mProjection;
        }

        public String getLimit() {
            return mLimit;
        }
    }
}
