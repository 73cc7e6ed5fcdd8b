package com.tm.mms.TeleMessageClientApp.ui;

import android.text.Spannable;

import com.tm.mms.TeleMessageClientApp.data.Contact;

/**
 * The screen that owns a RecipientsEditor. The editor asks it how to treat what the user enters.
 */
public interface IRecipientsEditor {

    /**
     * The picker state of the screen (1 new broadcast, 2 new group, 3/4 add members, 5 invite,
     * -1 new message).
     */
    int getState();

    /**
     * A typed number or address was turned into a recipient, spanning start to end of text.
     */
    void onNewContactCreated(Spannable text, int start, int end);

    /**
     * The token shown for the contact, or null to let the editor build it.
     */
    Spannable contactToToken(Contact c);

    /**
     * A typed number whose messaging capability is not known yet; asked only when
     * isNeedDiscovery() is true.
     */
    void onNewDiscoveryRequest(CharSequence phone);

    boolean isNeedDiscovery();

    /**
     * True when the suggestions should offer only contacts that use the app.
     */
    boolean isNeedOnlyIpQuery();
}
