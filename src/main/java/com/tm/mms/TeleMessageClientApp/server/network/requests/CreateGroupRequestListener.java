/*
 * Receives the result of a group creation request and drives the screen through the ICreateGroup
 * callbacks. On success it closes the progress dialog, turns the created group's member
 * descriptors into a ContactList, looks up the ConversationGroup for the server's group id and
 * records its group and thread ids. Members the server could not add are shown by name in an alert
 * whose button or Back key finishes with that group; otherwise finishTask is called at once. On
 * failure it only closes the progress dialog and warns when there is no data connection.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupRequestListener implements ITMRequest {

    private ICreateGroup activity;
    private Context context;
    /**
     * Set only in onSuccess, together with threadId; both stay 0 until a successful response
     * arrives.
     */
    private long groupId;

    private long threadId;
    private String textMessage;

    public CreateGroupRequestListener(Context context, ICreateGroup activity, String textMessage) {
        this(context, activity);
        this.textMessage = textMessage;
    }

    public CreateGroupRequestListener(Context context, ICreateGroup activity) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Joins the names with ", ", so [Ann, Bob, Cy] gives "Ann, Bob, Cy", and places them between
     * two string resources. A null or empty list shows nothing and does not call finishTask.
     */
    private void showFailedCreateContactsDialog(ArrayList<String> contactsNames, final Conversation conv) {
        if (contactsNames != null && contactsNames.size() > 0) {
            StringBuilder whoFailed = new StringBuilder();
            for (int i = 0; i < contactsNames.size(); i++) {
                whoFailed.append(contactsNames.get(i));
                if (i < contactsNames.size() - 1) {
                    whoFailed.append(", ");
                }
            }
            String failedMessage = context.getResources().getString(R.string.we_were_unable_to_add) + " "
                    + whoFailed.toString() + " "
                    + context.getResources().getString(R.string.to_the_group);

            new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.failed_add_contacts))
                    .setMessage(failedMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNeutralButton(context.getResources().getString(R.string.chat_with_group),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finishTask((ConversationGroup) conv);
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back is acted on only at key-up, so one press finishes the task
                            // once. Returning true for every key also consumes the key-down and
                            // all other keys, so Back cannot dismiss the dialog without finishing
                            // the task.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                dialog.dismiss();
                                activity.finishTask((ConversationGroup) conv);
                            }
                            return true;
                        }
                    }).show();
        }
    }


    public void displayProgress(String title, String msg) {
        activity.displayProgressDialog(title, msg);
    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        activity.removeProgressDialog();

        ArrayList<String> newContacts;
        ArrayList<String> failedContacts;
        // first entry holds the created group, second the members that could not be added
        List<NewGroupObj> dataCheck = CommonUtils.uncheckedCast(res);
        // Assumes the list has at least two entries; a shorter list throws at index 0 or at index
        // 1 further down.
        NewGroupObj newGroup = dataCheck.get(0);


        newContacts = new ArrayList<String>();

        for (int i = 0; i < newGroup.getGroupMembers().size(); i++) {
            String n = newGroup.getGroupMembers().get(i).getMemberDescriptor();
            newContacts.add(n);
        }
        // Descriptors are passed to ContactList.getByNumbers, so they are treated as numbers.
        ContactList contactslist = ContactList.getByNumbers(newContacts, false);

        ConversationGroup conversation = ConversationGroup.get(context, contactslist, newGroup.getGroupId());
        groupId = conversation.getGroupId();

        threadId = conversation.getThreadId();


        NewGroupObj failed = dataCheck.get(1);
        failedContacts = new ArrayList<String>();
        for (int j = 0; j < failed.getGroupMembers().size(); j++) {
            String number = failed.getGroupMembers().get(j).getMemberDescriptor();
            // Failed members are shown by the contact name that Contact.get resolves for each
            // descriptor.
            Contact c = Contact.get(number, true);
            String name = c.getName();
            failedContacts.add(name);
        }

        if (failedContacts.size() > 0) {
            showFailedCreateContactsDialog(failedContacts, conversation);
        } else {
            activity.finishTask(conversation);
        }
    }

    @Override
    public void onFailure(TMRequest tmRequest, Object o) {

        // The progress dialog is closed on every failure. The no-data message appears only when
        // neither Wi-Fi nor mobile data is connected; other failures give no feedback here.
        activity.removeProgressDialog();

        if (!CommonUtils.isWifiOr3GConnection(context)) {
            CommonUtils.noDataErrorMsg(context);
        }
    }


    public long getGroupId() {
        return groupId;
    }

    public long getThreadId() {
        return threadId;
    }

}
