/*
 * Shows the entries of a vCard passed in the launching intent and imports them into the device
 * contacts. onCreate takes the photo entries out of the list, decodes the photo into _bitmapBytes
 * and shows it with the full name, then lists the remaining entries through ContactAdapter. The
 * import button looks for a device contact with the same display name; if one exists and the user
 * confirms, _replaceContactId is set before saveContact runs. saveContact builds one
 * ContentProvider batch: a raw contact insert, one data row per known entry, and, when replacing,
 * a delete of the old contact. The outcome is shown as a toast, and the screen finishes two
 * seconds later.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ContactsGroupsDataManager;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ContactsListItem;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class ShowContactActivity extends ActivityBase {

  /**
   * Intent extra key; its value must be a Serializable List of VCardContact, and onCreate reads it
   * without checking for null.
   */
  public static final String VCARD_LIST = "vcard_list";

  /**
   * Set from the last full-name entry in onCreate and compared by exact string equality against
   * device contact names on import.
   */
  private String _contactName;
  /**
   * Raw decoded bytes of the last image entry; saveContact writes them as the photo row, and while
   * null no photo row is added.
   */
  private byte[] _bitmapBytes;
  /**
   * The same list object is shared by the adapter and saveContact, so removing image entries in
   * onCreate keeps them out of both the displayed rows and the data rows.
   */
  private List<VCardContact> _contactInfo;
  private ContactAdapter _adapter;
  /**
   * -1 means a plain insert; holding a contact id makes saveContact append a delete of that
   * contact to the end of its batch.
   */
  private long _replaceContactId = -1;

  /**
   * Created on the UI thread during construction, so it finishes on the main looper; it is posted
   * with a 2000 ms delay so the result toast shows before the screen closes.
   */
  private Handler _finishHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      finish();
    }
  };

  /**
   * Expects msg.obj to hold the already resolved toast text as a String.
   */
  private Handler _toastHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      CommonUtils.makeToast(ShowContactActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
    }
  };

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.show_contact);

    ListView list = (ListView) findViewById(R.id.ContactInfoList);

    this._contactInfo = (List<VCardContact>) getIntent().getExtras().getSerializable(VCARD_LIST);

    // Set photo & Full name.
    for (int i = 0; i < _contactInfo.size(); i++) {
      VCardContact contact = _contactInfo.get(i);
      if (contact.isImage()) {
        String base64 = contact.getValue();
        // The Base64 text is decoded from its byte form; these bytes feed both the on-screen
        // bitmap and the later photo row.
        this._bitmapBytes = Base64.decodeBase64(base64.getBytes());
        QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.avatar);
        Bitmap bitmap = BitmapFactory.decodeByteArray(_bitmapBytes, 0, _bitmapBytes.length);
        badge.setImageBitmap(bitmap);
        // Stepping i back after removal keeps the next entry from being skipped: for [name, photo,
        // phone], removing the photo at i=1 sets i to 0, the loop raises it to 1, and the phone
        // entry is checked.
        this._contactInfo.remove(i);
        i--;
      }
      // Uses the same entry as the image check, so with several full-name entries the last one
      // wins for both the header and the duplicate lookup.
      if (contact.isFullName()) {
        this._contactName = contact.getValue();
        TextView nameTV = (TextView) findViewById(R.id.NameTextView);
        nameTV.setText(this._contactName);
      }
    }

    // The built-in layout id only satisfies the ArrayAdapter constructor; getView below inflates
    // its own row layout.
    this._adapter = new ContactAdapter(this, android.R.layout.simple_list_item_1, _contactInfo);
    list.setAdapter(_adapter);

    Button importButton = (Button) findViewById(R.id.ImportButton);
    importButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {
        // The result is final so the dialog listener can copy it into _replaceContactId when the
        // user confirms.
        final long id = isContactAlreadyExsits(_contactName);
        if (id != -1) {
          // Show dialog message.
          AlertDialog.Builder build = new AlertDialog.Builder(ShowContactActivity.this);
          build.setTitle(R.string.contact_alreay_exists);
          build.setMessage(R.string.contact_alreay_exists_msg);
          // The old contact is deleted inside the batch in saveContact. If the save fails, the old
          // contact stays.
          build.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Mark the existing contact for removal in the same batch.
              _replaceContactId = id;
              // Attempt to import contact.
              if (saveContact(getContentResolver(), null, null)) {
                Message msg = new Message();
                msg.obj = getString(R.string.import_successfully);
                _toastHandler.sendMessage(msg);
                // The screen closes whether or not the import worked, after the same two-second
                // delay.
                _finishHandler.sendEmptyMessageDelayed(0, 2000);
              } else {
                Message msg = new Message();
                msg.obj = getString(R.string.import_failed);
                _toastHandler.sendMessage(msg);
                _finishHandler.sendEmptyMessageDelayed(0, 2000);
              }
            }
          });
          // Choosing no only closes the dialog; nothing is saved and the screen stays open.
          build.setNegativeButton(R.string.no, null);
          AlertDialog alert = build.show();
          IdleTimeManager.getInstance().setDialogCallback(alert);
        } else {
          // We can import contact to phone's contact list.
          if (saveContact(getContentResolver(), null, null)) {
            Message msg = new Message();
            msg.obj = getString(R.string.import_successfully);
            _toastHandler.sendMessage(msg);
            _finishHandler.sendEmptyMessageDelayed(0, 2000);
          } else {
            Message msg = new Message();
            msg.obj = getString(R.string.import_failed);
            _toastHandler.sendMessage(msg);
            _finishHandler.sendEmptyMessageDelayed(0, 2000);
          }
        }
      }
    });
  }

  @Override
  public void handleActionBar() throws Exception {
    // Android only accepts window feature requests before content is set, so this takes effect
    // only when called ahead of setContentView.
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    getSupportActionBar().hide();
  }

  // Return contact id if contact already exists, otherwise -1.
  private long isContactAlreadyExsits(String contactName) {
    // The singleton needs a context before it can read device contacts.
    ContactsGroupsDataManager.getInstance().setContext(this);
    ArrayList<ContactsListItem> contactList = ContactsGroupsDataManager.getInstance().getContactListFromDevice();
    // Linear scan in device order; if several contacts share the name, the id of the first one is
    // returned.
    for (ContactsListItem contactsListItem : contactList) {
      if (contactsListItem.getContactName().equals(contactName)) {
        return contactsListItem.getContactId();
      }
    }
    return -1;
  }

  // Save contact into phone.
  private boolean saveContact(ContentResolver resolver, String accountName, String accountType) {
    // Operation 0 must stay the raw contact insert: every data row uses
    // withValueBackReference(RAW_CONTACT_ID, 0) to take the id that this insert produces within
    // the batch.
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    String org = null;
    String orgLocation = null;
    // Both callers pass null for the account name and type, so the raw contact is created with no
    // account.
    operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                    .build());
    // Keys are matched against localized string resources; an entry whose key matches none of them
    // adds no row.
    for (int i = 0; i < _contactInfo.size(); i++) {
      VCardContact contact = _contactInfo.get(i);
      if (contact.getKey().equals(getString(R.string.vcard_name))) {
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.getValue())
                .build());
      } else if (contact.getKey().equals(getString(R.string.vcard_email))) {
        // The type match ignores case, and unmatched labels keep TYPE_OTHER; a null type throws
        // inside the try and also keeps the default. For example, "WORK" becomes TYPE_WORK, while
        // "internet" stays TYPE_OTHER.
        int emailType = CommonDataKinds.Email.TYPE_OTHER;
        String email = contact.getType();
        try {
          if (email.toLowerCase().equals("cell") || email.toLowerCase().equals("mobile")) {
            emailType = CommonDataKinds.Email.TYPE_MOBILE;
          } else if (email.toLowerCase().equals("home")) {
            emailType = CommonDataKinds.Email.TYPE_HOME;
          } else if (email.toLowerCase().equals("work")) {
            emailType = CommonDataKinds.Email.TYPE_WORK;
          } else if (email.toLowerCase().equals("custom")) {
            emailType = CommonDataKinds.Email.TYPE_CUSTOM;
          } else if (email.toLowerCase().equals("other")) {
            emailType = CommonDataKinds.Email.TYPE_OTHER;
          }
        } catch (Exception ignored) {
        }
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.TYPE, emailType)
                .withValue(Email.DATA, contact.getValue())
                .build());
      } else if (contact.getKey().equals(getString(R.string.vcard_phone))) {
        // Checks run in order, so the first match wins: "WORK,FAX" contains "work" and becomes
        // TYPE_WORK before the fax check runs, while "home fax" fails the exact "home" test and
        // becomes TYPE_FAX_HOME. "voice" counts as home, and an unmatched or null type stays
        // TYPE_OTHER.
        int phoneType = CommonDataKinds.Phone.TYPE_OTHER;
        String phone = contact.getType();
        try {
          if (phone.toLowerCase().equals("cell") || phone.toLowerCase().equals("mobile")) {
            phoneType = CommonDataKinds.Phone.TYPE_MOBILE;
          } else if (phone.toLowerCase().equals("home") || phone.toLowerCase().equals("voice")) {
            phoneType = CommonDataKinds.Phone.TYPE_HOME;
          } else if (phone.toLowerCase().contains("work")) {
            phoneType = CommonDataKinds.Phone.TYPE_WORK;
          } else if (phone.toLowerCase().equals("custom")) {
            phoneType = CommonDataKinds.Phone.TYPE_CUSTOM;
          } else if (phone.toLowerCase().equals("other")) {
            phoneType = CommonDataKinds.Phone.TYPE_OTHER;
          }else if (phone.toLowerCase().equals("car")) {
            phoneType = CommonDataKinds.Phone.TYPE_CAR;
          }else if (phone.toLowerCase().equals("company")) {
            phoneType = CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
          }else if (phone.toLowerCase().contains("fax")) {
            phoneType = CommonDataKinds.Phone.TYPE_FAX_HOME;
          }
        } catch (Exception ignored) {
        }

        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.TYPE, phoneType)
                .withValue(Phone.NUMBER, contact.getValue())
                .build());
      } else if (contact.getKey().equals(getString(R.string.vcard_organization))) {
        // The organization and its location are only collected here and written after the loop as
        // a single row, so their order in the list does not matter and the last value of each
        // wins.
        org = contact.getValue();
      } else if (contact.getKey().equals(getString(R.string.vcard_organization_location))) {
        orgLocation = contact.getValue();
      } else if (contact.getKey().equals(getString(R.string.vcard_notes))) {
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                .withValue(Note.NOTE, contact.getValue())
                .build());
      } else if (contact.getKey().equals(getString(R.string.vcard_nickname))) {
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE,Nickname.CONTENT_ITEM_TYPE)
                .withValue(Nickname.NAME, contact.getValue())
                .build());
      } else if (contact.getKey().equals(getString(R.string.vcard_url))) {
        // The default is TYPE_HOMEPAGE rather than other; any label starting with "x-", such as
        // "x-blog", maps to TYPE_CUSTOM, and any label containing "ftp" maps to TYPE_FTP.
        String website = contact.getType();
        int homePage = Website.TYPE_HOMEPAGE;
        try{
          if (website.toLowerCase().equals("home") || website.toLowerCase().equals("voice")) {
            homePage = Website.TYPE_HOME;
          }else if (website.toLowerCase().contains("work")) {
            homePage = Website.TYPE_WORK;
          }else if (website.toLowerCase().equals("custom") || website.toLowerCase().startsWith("x-")) {
            homePage = Website.TYPE_CUSTOM;
          }else if (website.toLowerCase().equals("other")) {
            homePage = Website.TYPE_OTHER;
          }else if (website.toLowerCase().equals("homepage")) {
            homePage = Website.TYPE_HOMEPAGE;
          }else if (website.toLowerCase().equals("profile")) {
            homePage = Website.TYPE_PROFILE;
          }else if (website.toLowerCase().contains("ftp")) {
            homePage = Website.TYPE_FTP;
          }
        }catch(Exception e){}
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                .withValue(Website.TYPE,homePage)
                .withValue(Website.URL, contact.getValue())
                .build());
      } else if (contact.getKey().equals(getString(R.string.vcard_address))) {
        // The whole address value goes into the street column, with no split into city or
        // postcode; unmatched or null types stay TYPE_OTHER.
        String address = contact.getType();
        int addressType = StructuredPostal.TYPE_OTHER;
        try {
          if (address.toLowerCase().equals("home") || address.toLowerCase().equals("voice")) {
            addressType = StructuredPostal.TYPE_HOME;
          } else if (address.toLowerCase().contains("work")) {
            addressType = StructuredPostal.TYPE_WORK;
          } else if (address.toLowerCase().equals("custom")) {
            addressType = StructuredPostal.TYPE_CUSTOM;
          } else if (address.toLowerCase().equals("other")) {
            addressType = StructuredPostal.TYPE_OTHER;
          }
        } catch (Exception ignored) {
        }
        operations.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.TYPE, addressType)
                .withValue(StructuredPostal.STREET, contact.getValue())
                .build());
      }
    }
    // The location is stored as the organization title, and a location with no organization is
    // dropped.
    if (org != null) {
      Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
              .withValueBackReference(Organization.RAW_CONTACT_ID, 0)
              .withValue(Organization.MIMETYPE, Organization
                      .CONTENT_ITEM_TYPE)
              .withValue(Organization.TYPE,
                      Organization.TYPE_WORK)
              .withValue(Organization.COMPANY,
                      org);
      if (orgLocation != null) {
        builder.withValue(Organization.TITLE, orgLocation);
      }
      operations.add(builder.build());
    }

    // DATA15 is the column the contacts provider uses for photo bytes.
    if (_bitmapBytes != null) {
      operations.add(ContentProviderOperation
              .newInsert(Data.CONTENT_URI)
              .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
              .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
              .withValue(Data.DATA15, _bitmapBytes)
              .build()
      );
    }

    // The delete comes after all inserts, and its selection on CONTACT_ID removes every raw
    // contact that makes up the existing contact.
    if (_replaceContactId != -1) {
      operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
              .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?",
                      new String[]{"" + _replaceContactId})
              .build());
    }

    boolean answer;
    // Any exception from the batch, whether from the provider or the operation list, is reported
    // only as false; the returned results are not read.
    try {
      resolver.applyBatch(ContactsContract.AUTHORITY, operations);
      answer = true;
    } catch (Exception e) {
      answer = false;
    }
    return answer;
  }

  // Delete contact from contacts list.
  private void deleteContactInternal(String id) {
    // Resolves the contact's lookup key by _ID, keeping the key of the last row, then deletes
    // through the lookup URI; with no matching row, lookup stays null.
    Cursor cursor = SqliteWrapper.query(getApplicationContext(), getApplicationContext().getContentResolver(),
            ContactsContract.Contacts.CONTENT_URI, null,
            ContactsContract.Contacts._ID + " = ? ",
            new String[]{id}, null);
    String lookup = null;
    if (cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        lookup = cursor.getString(cursor.getColumnIndex("lookup"));
      }
    }
    cursor.close();
    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
    SqliteWrapper.delete(getApplicationContext(), getApplicationContext().getContentResolver(), uri, null, null);
  }

  /**
   * Each row shows the entry key as its title, the type label only when it is non-empty, and the
   * value as a scrolling line.
   */
  private class ContactAdapter extends ArrayAdapter<VCardContact> {
    public ContactAdapter(Context context, int textViewResourceId, List<VCardContact> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused as they are, so every view state, including visibility, is set
      // again below for each position.
      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.show_contact_list_item, parent, false);
      }

      TextView titleTV = (TextView) convertView.findViewById(R.id.TitleTextVie);
      TextView dataTV = (TextView) convertView.findViewById(R.id.DataTextView);
      TextView typeTV = (TextView) convertView.findViewById(R.id.TypeTextView);

      VCardContact contact = getItem(position);

      titleTV.setText(contact.getKey());

      if (!TextUtils.isEmpty(contact.getType())) {
        typeTV.setText(contact.getType());
        typeTV.setVisibility(View.VISIBLE);
      } else {
        typeTV.setVisibility(View.GONE);
      }

      dataTV.setVisibility(View.VISIBLE);
      dataTV.setText(contact.getValue());

      // A marquee only scrolls while the view is selected; setSelected(true) starts it without
      // focus, and a repeat limit of -1 loops it forever.
      dataTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      dataTV.setMarqueeRepeatLimit(-1);
      dataTV.setHorizontallyScrolling(true);
      dataTV.setSelected(true);

      return convertView;
    }
  }
}
