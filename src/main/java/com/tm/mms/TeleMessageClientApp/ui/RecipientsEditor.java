/*
 * Keeps the recipients of a message inside the editable text itself. Each recipient is a run of
 * characters covered by Annotation spans and, once drawn, by a TMChip span, with commas or
 * semicolons between runs. Recipients come in three ways: through addRecipients, through a picked
 * suggestion (replaceText, whose spans the tokenizer keeps), and through handleReplaceTextToTiles
 * for typed numbers and emails. Each of these ends in makeChips. The readers (getNumbers,
 * getRecipientsAsContactsData, getContactStatus) walk the same text, splitting it with
 * findSeparator and telling recipients from typed text by a name annotation that starts a token.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Recipients field: a comma separated list of names and numbers. A recipient picked from the
 * suggestions or added by the screen carries Annotation spans over its name ("name", "number",
 * "rowId" or "person_id", or "globalGroupId" for a global group) and is drawn as a TMChip. Text
 * typed by hand becomes a recipient when handleReplaceTextToTiles runs or the field loses focus.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    /**
     * A recipient is recognised by its "name" annotation. The other keys are read only where that
     * annotation starts.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_ROW_ID = "rowId";
    private static final String KEY_PERSON_ID = "person_id";
    private static final String KEY_GLOBAL_GROUP_ID = "globalGroupId";
    /**
     * Appended after a recipient that has no separator yet. Only its comma counts when reading,
     * and the space is trimmed.
     */
    private static final String SEPARATOR = ", ";

    /**
     * Optional: every use checks for null. Without it, createRecipient builds its own token.
     */
    private IRecipientsEditor _listener;

    public RecipientsEditor(Context context) {
        super(context);
        init();
    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipientsEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new RecipientsTokenizer());
        // Suggestions start after a single typed character.
        setThreshold(1);
    }

    /**
     * The screen that is told about new recipients and asked how to build them.
     */
    public void setListner(IRecipientsEditor listener) {
        _listener = listener;
    }

    public void setHintResAndSize(int resId) {
        setHint(resId);
    }

    /**
     * A picked suggestion keeps its annotations and becomes a tile.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // The tokenizer has already added the separator and copied the suggestion's spans, so the
        // new name annotation is there for makeChips.
        super.replaceText(text);
        makeChips();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Leaving the field finishes what was typed, so a number typed but not picked still
        // becomes a recipient.
        if (!focused) {
            handleReplaceTextToTiles();
        }
    }

    /**
     * Turns every typed token that is a phone number or an email address into a recipient and a
     * tile. Tokens that are neither stay as typed.
     */
    public void handleReplaceTextToTiles() {
        Editable text = getText();
        int pos = 0;
        // Walks token by token. Each pass trims the spaces inside pos..end, for example " 123 ,x"
        // gives end 5, start 1, tokenEnd 4 and the token "123".
        while (pos < text.length()) {
            int end = findSeparator(text, pos);
            int start = pos;
            while (start < end && text.charAt(start) == ' ') {
                start++;
            }
            int tokenEnd = end;
            while (tokenEnd > start && text.charAt(tokenEnd - 1) == ' ') {
                tokenEnd--;
            }
            int next = end + 1;
            // A token that already starts with a name annotation is a recipient and is left alone.
            if (tokenEnd > start && nameAnnotationAt(text, start) == null) {
                String address = text.subSequence(start, tokenEnd).toString();
                if (isValidAddress(address)) {
                    // Replacing the token changes the text length, so createRecipient returns
                    // where to go on from.
                    next = createRecipient(text, start, end, address);
                }
            }
            pos = next;
        }
        // Tiles are put on afterwards, for all new recipients at once.
        makeChips();
    }

    /**
     * Replaces start..end (a typed address and no separator) with the recipient's token, and
     * returns where the text after the new token's separator begins.
     */
    private int createRecipient(Editable text, int start, int end, String address) {
        Contact contact = Contact.get(address, false);
        // The listener gets the first chance to build the token. A null answer, or no listener,
        // falls back to a token built here.
        Spannable token = _listener != null ? _listener.contactToToken(contact) : null;
        if (token == null) {
            String name = contact.getName();
            if (TextUtils.isEmpty(name)) {
                name = address;
            }
            SpannableString s = new SpannableString(name);
            int len = s.length();
            s.setSpan(new Annotation(KEY_NAME, name), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new Annotation(KEY_NUMBER, address), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The recipient id goes under person_id, which getRecipientsAsContactsData reads when
            // there is no rowId.
            s.setSpan(new Annotation(KEY_PERSON_ID, Long.toString(contact.getRecipientId())), 0, len,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            CommonUtils.setContactStatus(s, 0, len, getStatus(address));
            token = s;
        }
        // end is either the index of a separator or the text length. "abc" with no separator
        // becomes the token plus ", ", and the result is start + token length + 2. With "abc," the
        // comma stays after the replaced range, and the +1 skips it.
        boolean hasSeparator = end < text.length();
        SpannableStringBuilder replacement = new SpannableStringBuilder(token);
        if (!hasSeparator) {
            replacement.append(SEPARATOR);
        }
        // start..end also takes any spaces before the separator, so they are replaced as well.
        text.replace(start, end, replacement);
        if (_listener != null) {
            // The range given covers the token only, not the separator.
            _listener.onNewContactCreated(text, start, start + token.length());
            if (_listener.isNeedDiscovery()) {
                _listener.onNewDiscoveryRequest(address);
            }
        }
        return start + replacement.length() + (hasSeparator ? 1 : 0);
    }

    private boolean isValidAddress(String address) {
        return PhoneNumberUtils.isWellFormedSmsAddress(address) || Telephony.Mms.isEmailAddress(address);
    }

    private CommonUtils.ContactStatus getStatus(String number) {
        ServerContactsCache.ServerContactDetails server = ServerContactsCache.getServerContactFromCache(number, getContext());
        // && binds tighter than ||, so a number is authorized when it is a TM number, or when the
        // server cache has it with the app. A missing cache entry just fails the null check.
        if (CommonUtils.isTmNumber(getContext(), number) || server != null && server.isHasTmApp()) {
            return CommonUtils.ContactStatus.AUTHORIZED;
        }
        // Every number that is not authorized gets one of two statuses, chosen by onlyIpMessaing.
        return CommonUtils.getInstance(getContext()).onlyIpMessaing()
                ? CommonUtils.ContactStatus.NOT_AUTHORIZED_IP
                : CommonUtils.ContactStatus.NOT_AUTHORIZED_ATTACHMENTS;
    }

    /**
     * Puts a tile on every recipient that has none yet.
     */
    private void makeChips() {
        Editable text = getText();
        // The annotations are sorted by start, and setting a span changes no text, so each start
        // stays valid during the loop.
        for (Annotation name : getNameAnnotations(text)) {
            int start = text.getSpanStart(name);
            // A recipient that already has a tile keeps it, so this can run after every change.
            if (chipStartingAt(text, start) == null) {
                setChip(text, start, text.getSpanEnd(name), name.getValue());
            }
        }
    }

    private TMChip setChip(Editable text, int start, int nameEnd, String name) {
        int end = nameEnd;
        // The tile also covers a comma or semicolon right after the name, so removing the tile
        // removes the separator too. For "Ann, Bob" the name spans 0..3 and the tile spans 0..4.
        if (end < text.length() && (text.charAt(end) == ',' || text.charAt(end) == ';')) {
            end++;
        }
        TMChip chip = new TMChip(getContext(), name);
        text.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chip;
    }

    /**
     * The tile of the recipient that starts at start. A recipient shown without a tile gets one.
     */
    public TMChip findChip(int start) {
        Editable text = getText();
        TMChip chip = chipStartingAt(text, start);
        if (chip == null) {
            // Plain typed text at start has no name annotation and gives null.
            Annotation name = nameAnnotationAt(text, start);
            if (name != null) {
                chip = setChip(text, start, text.getSpanEnd(name), name.getValue());
            }
        }
        return chip;
    }

    /**
     * Removes the recipient under the tile: its text, its separator and its spans.
     */
    public void removeChip(TMChip chip) {
        if (chip == null) {
            return;
        }
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // A span that is no longer in the text reports -1, and nothing is removed then.
        if (start < 0 || end < start) {
            return;
        }
        // The spaces after the tile go too: in "Ann, Bob, " the tile 0..4 grows to 0..5, leaving
        // "Bob, ".
        while (end < text.length() && text.charAt(end) == ' ') {
            end++;
        }
        for (Object span : text.getSpans(start, end, Object.class)) {
            // Only spans wholly inside the range go. Spans of the neighbouring recipients that
            // touch it must stay.
            if (text.getSpanStart(span) >= start && text.getSpanEnd(span) <= end) {
                text.removeSpan(span);
            }
        }
        text.delete(start, end);
    }

    /**
     * Adds the contacts and global groups as recipients after the ones already there.
     */
    public void addRecipients(List<ContactData> contacts) {
        Editable text = getText();
        for (ContactData cd : contacts) {
            int start = text.length();
            // Falls back to the number when there is no name. A contact with neither is skipped.
            String name = TextUtils.isEmpty(cd.getName()) ? cd.getNumber() : cd.getContactNameWithoutComma();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            text.append(name);
            int end = text.length();
            // The spans cover only the name, not the separator appended next. setChip then
            // stretches the tile over the comma.
            text.setSpan(new Annotation(KEY_NAME, name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A global group gets its id and no number, so getNumbers leaves it out.
            if (cd.getContactType() == ContactData.GLOBAL_GROUP_CONTACT) {
                CommonUtils.setContactStatus(text, start, end, CommonUtils.ContactStatus.GLOBAL_GROUP);
                text.setSpan(new Annotation(KEY_GLOBAL_GROUP_ID, Long.toString(cd.getRowId())), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                CommonUtils.setContactStatus(text, start, end, getStatus(cd.getNumber()));
                text.setSpan(new Annotation(KEY_NUMBER, cd.getNumber()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new Annotation(KEY_ROW_ID, Long.toString(cd.getRowId())), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.append(SEPARATOR);
        }
        makeChips();
    }

    /**
     * The numbers of the recipients in the order shown: those of the recipients with a number,
     * and each finished typed token (one followed by a separator). Global groups have no number.
     */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<String>();
        Editable text = getText();
        int pos = 0;
        while (pos < text.length()) {
            // Each pass reads one token from pos up to the next separator, skipping leading
            // spaces.
            int end = findSeparator(text, pos);
            int start = pos;
            while (start < end && text.charAt(start) == ' ') {
                start++;
            }
            Annotation name = nameAnnotationAt(text, start);
            if (name != null) {
                String number = annotationAt(text, start, KEY_NUMBER);
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
                // A recipient's name may hold a comma or semicolon, so the token ends at the first
                // separator after the name annotation. For a name "Doe, Jo" over 0..7 followed by
                // ", ", end moves from 3 to 7.
                end = Math.max(end, findSeparator(text, text.getSpanEnd(name)));
            } else if (end < text.length()) {
                String typed = text.subSequence(start, end).toString().trim();
                if (!TextUtils.isEmpty(typed)) {
                    numbers.add(typed);
                }
            }
            pos = end + 1;
        }
        return numbers;
    }

    /**
     * The contacts of the numbers; with includeNotAuthorized false only those that use the app.
     */
    public List<Contact> getAuthorizedContacts(boolean includeNotAuthorized) {
        List<Contact> contacts = new ArrayList<Contact>();
        for (String number : getNumbers()) {
            if (includeNotAuthorized || getStatus(number) == CommonUtils.ContactStatus.AUTHORIZED) {
                contacts.add(Contact.get(number, false));
            }
        }
        return contacts;
    }

    /**
     * The least allowed status among the recipients: NOT_AUTHORIZED_IP before
     * NOT_AUTHORIZED_ATTACHMENTS before AUTHORIZED. Global groups count as authorized.
     */
    public CommonUtils.ContactStatus getContactStatus() {
        CommonUtils.ContactStatus status = CommonUtils.ContactStatus.AUTHORIZED;
        for (String number : getNumbers()) {
            CommonUtils.ContactStatus s = getStatus(number);
            // NOT_AUTHORIZED_IP cannot be outranked, so the loop stops at the first one. Statuses
            // AUTHORIZED, NOT_AUTHORIZED_ATTACHMENTS, NOT_AUTHORIZED_IP give the last. AUTHORIZED
            // with NOT_AUTHORIZED_ATTACHMENTS gives NOT_AUTHORIZED_ATTACHMENTS.
            if (s == CommonUtils.ContactStatus.NOT_AUTHORIZED_IP) {
                return s;
            }
            if (s == CommonUtils.ContactStatus.NOT_AUTHORIZED_ATTACHMENTS) {
                status = s;
            }
        }
        return status;
    }

    public List<String> getGlobalGroupsIds() {
        List<String> ids = new ArrayList<String>();
        for (Annotation a : getText().getSpans(0, length(), Annotation.class)) {
            // Each id is listed once, even when several spans carry it.
            if (KEY_GLOBAL_GROUP_ID.equals(a.getKey()) && !ids.contains(a.getValue())) {
                ids.add(a.getValue());
            }
        }
        return ids;
    }

    /**
     * The recipients as the contact picker takes them back.
     */
    public ArrayList<ContactData> getRecipientsAsContactsData() {
        ArrayList<ContactData> list = new ArrayList<ContactData>();
        Editable text = getText();
        for (Annotation name : getNameAnnotations(text)) {
            int start = text.getSpanStart(name);
            String groupId = annotationAt(text, start, KEY_GLOBAL_GROUP_ID);
            // A group is returned with an empty number and its id in both id arguments.
            if (groupId != null) {
                long id = Long.parseLong(groupId);
                list.add(new ContactData(name.getValue(), "", id, id, ContactData.GLOBAL_GROUP_CONTACT));
                continue;
            }
            String number = annotationAt(text, start, KEY_NUMBER);
            // A recipient with neither a group id nor a number is skipped.
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            String rowId = annotationAt(text, start, KEY_ROW_ID);
            // Recipients added by addRecipients carry rowId; those built by createRecipient carry
            // person_id.
            if (rowId == null) {
                rowId = annotationAt(text, start, KEY_PERSON_ID);
            }
            // A missing or non-numeric id becomes 0.
            long id = parseId(rowId);
            list.add(new ContactData(name.getValue(), number, id, ContactData.DEVICE_SYNCED_CONTACT));
        }
        return list;
    }

    private static long parseId(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The "name" annotations in text order.
     */
    private static Annotation[] getNameAnnotations(final Spanned text) {
        List<Annotation> names = new ArrayList<Annotation>();
        for (Annotation a : text.getSpans(0, text.length(), Annotation.class)) {
            if (KEY_NAME.equals(a.getKey())) {
                names.add(a);
            }
        }
        Annotation[] sorted = names.toArray(new Annotation[names.size()]);
        // Sorting by span start lets callers walk the recipients left to right.
        Arrays.sort(sorted, new Comparator<Annotation>() {
            @Override
            public int compare(Annotation a, Annotation b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return sorted;
    }

    private static Annotation nameAnnotationAt(Spanned text, int start) {
        for (Annotation a : text.getSpans(start, start, Annotation.class)) {
            // getSpans(start, start) can also return spans that only cover start, such as one that
            // begins earlier. Only the span beginning exactly at start counts.
            if (KEY_NAME.equals(a.getKey()) && text.getSpanStart(a) == start) {
                return a;
            }
        }
        return null;
    }

    private static String annotationAt(Spanned text, int start, String key) {
        for (Annotation a : text.getSpans(start, start, Annotation.class)) {
            if (key.equals(a.getKey()) && text.getSpanStart(a) == start) {
                return a.getValue();
            }
        }
        return null;
    }

    private static TMChip chipStartingAt(Spanned text, int start) {
        // Same rule as nameAnnotationAt: the tile must begin exactly at start.
        for (TMChip chip : text.getSpans(start, start, TMChip.class)) {
            if (text.getSpanStart(chip) == start) {
                return chip;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first comma or semicolon at or after from, or the text length when
     * none follows. Callers treat the length as "no separator".
     */
    private static int findSeparator(CharSequence text, int from) {
        int i = from;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ',' || c == ';') {
                return i;
            }
            i++;
        }
        return text.length();
    }

    /**
     * Tokens are separated by commas or semicolons; a finished token gets ", " after it, and
     * keeps the spans of the suggestion it came from.
     */
    private static class RecipientsTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Walks back to just after the previous separator, then skips spaces but never past
            // the cursor. In "Ann, Bo" with the cursor at 7, the token starts at 5.
            while (i > 0 && text.charAt(i - 1) != ',' && text.charAt(i - 1) != ';') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // The token runs to the next separator, or to the end of the text.
            return findSeparator(text, cursor);
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            // A token that already ends in a separator, ignoring trailing spaces, is returned as
            // it is, so no second separator is added.
            if (i > 0 && (text.charAt(i - 1) == ',' || text.charAt(i - 1) == ';')) {
                return text;
            }
            // The suggestion's spans are copied onto the longer string so its annotations reach
            // replaceText and makeChips. A plain string would lose them.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + SEPARATOR);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            }
            return text + SEPARATOR;
        }
    }
}
