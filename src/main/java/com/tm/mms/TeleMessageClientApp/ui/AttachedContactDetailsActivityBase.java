/*
 * Shows the contact in a vCard attachment whose URI comes in as an intent extra. The header shows
 * the vCard name and photo, or initials over a circle picked by hashing the name, and a recycler
 * list shows the other fields through AttachedContactDetailsRecyclerAdapter. onCreate reads the
 * URI before building views, because the adapter parses that URI itself. It builds the views
 * before parsing here, because parsing writes into them. The parsed field list and decoded photo
 * bytes are kept in fields and given to MessageUtils when the user adds the contact, and row
 * actions return through the adapter callback this class implements.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;

import java.util.List;

public class AttachedContactDetailsActivityBase extends ActivityBase implements AttachedContactDetailsRecyclerAdapter.AttachedContactDetailsCallBack {

    /**
     * Set by setToolbarTitle just before handleActionBar applies it, so a subclass can change the
     * title by overriding that method.
     */
    protected String title;
    /**
     * Reset to an empty array on each parse, so the add-contact handlers get an empty array rather
     * than null when the vCard has no photo.
     */
    protected byte[] bitmapBytes;
    private Uri attachmentUri;
    /**
     * Full parsed field list, still holding the name and photo entries; it is what gets passed on
     * when the contact is added.
     */
    private List<VCardContact> contactInfo;
    private RecyclerView recyclerView;
    private AttachedContactDetailsRecyclerAdapter recyclerAdapter;
    protected Button addToContactsButton;
    protected TextView nameTextView;
    protected TextView initialsTextView;
    protected ImageView avatarImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAttachmentUri();
        setContentView(getContentView());
        initViews();
        // Must follow initViews, since it writes the name and avatar into the views found there.
        onCreateContactInfo(attachmentUri);
        initListeners();
        setupToolbar();
    }



    protected void setToolbarTitle() {
        title = getString(R.string.toolbar_title_attached_contact_details_activity_base);
    }

    protected void setAttachmentUri() {
        attachmentUri = Uri.parse(getIntent().getStringExtra("VCARD_ATTACHMENT_URI_KEY"));
    }


    @Override
    public void handleActionBar() throws Exception {
        // The title is resolved first so an overriding setToolbarTitle takes effect; with no
        // action bar set, nothing is applied.
        setToolbarTitle();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public int getBackgroundId() {
        return R.color.bacground_activity_color;
    }

    /**
     * The Up arrow acts like Back, and the event still goes to super, whose return value is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessaging(String value) {
        CommonUtils.startMessaging(this, value);
    }

    @Override
    public void onCalling(String value) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
        // value is used as-is, without trimming or encoding.
        String phone = "tel:" + value;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
        startActivity(intent);
    }

    @Override
    public void onVideoCalling() {

    }

    @Override
    public void onSendingEmail() {

    }

    protected void initViews() {
        addToContactsButton = (Button) findViewById(R.id.addToContactsButton_AttachedContactsDetails);
        nameTextView = (TextView) findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase);
        initialsTextView = (TextView) findViewById(R.id.senderInitialsTextViewAttachedContactDetailsActivityBase);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageViewAttachedContactDetailsActivityBase);
        setRecyclerView();
    }

    protected void setRecyclerView() {
        // The adapter parses the vCard from this URI on its own, so attachmentUri must already be
        // set.
        recyclerAdapter = new AttachedContactDetailsRecyclerAdapter(this, attachmentUri, this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAttachedContactDetailsActivityBase);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new LinearDividerItemDecoration(getBaseContext(), R.color.divider_color, 1));
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * The entry keyed by the vcard_name string gives the name, and each image entry is
     * Base64-decoded into bitmapBytes and a drawable, so a later image replaces an earlier one. If
     * the model returns null, the thrown MmsException is caught and logged, and the header is left
     * unset.
     */
    protected void onCreateContactInfo(Uri attachmentUri) {
        String name = null;
        bitmapBytes = new byte[0];
        BitmapDrawable bd = null;
        try {
            VCardAttachmentModel vCardAttachmentModel = new VCardAttachmentModel(this, attachmentUri);
            contactInfo = vCardAttachmentModel.getContactInfo();
            if (contactInfo == null) {
                throw new MmsException("Could not parse vCard file");
            }
            for (int i = 0; i < contactInfo.size(); i++) {
                VCardContact contact = contactInfo.get(i);
                if (contact.getKey().equals(getString(R.string.vcard_name))) {
                    name = contact.getValue();
                    nameTextView.setText(contact.getValue());
                } else if (contact.isImage()) {
                    String vcardPhoto = contact.getValue();
                    bitmapBytes = Base64.decodeBase64(vcardPhoto.getBytes());
                    bd = new BitmapDrawable(BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length));
                }
            }
            // Runs after the loop so both name and photo are known; name stays null if the vCard
            // had no name entry.
            setLettersAndImage(bd, name);
        } catch (MmsException e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * The earlier bitmap is cleared first. With no picture, initials are shown over a circle
     * chosen by hashing the name. With a picture, the initials are hidden and a rounded copy is
     * shown, falling back to the hashed circle when rounding yields null.
     */
    protected void setLettersAndImage(BitmapDrawable contactPic, String fullName) {
        avatarImageView.setImageBitmap(null);
        if (contactPic == null) {
            initialsTextView.setVisibility(View.VISIBLE);
            initialsTextView.setText(CommonUtils.getInstance(this).getTwoLettersName(fullName));
            int background = CommonUtils.getCircleHashBased(fullName);
            avatarImageView.setImageResource(background);
        } else {
            initialsTextView.setVisibility(View.GONE);
            RoundedDrawable drawable = CommonUtils.getInstance(this).createRoundedDrawable(contactPic.getBitmap());
            if (drawable != null) {
                avatarImageView.setImageDrawable(drawable);
            } else {
                int background = CommonUtils.getCircleHashBased(fullName);
                avatarImageView.setImageResource(background);
            }
        }
    }

    /**
     * The dialog offers an existing contact (negative button, false) or a new one (positive
     * button, true). Both read contactInfo and bitmapBytes at click time, so they pass whatever
     * onCreateContactInfo left there.
     */
    protected void initListeners() {
        addToContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AttachedContactDetailsActivityBase.this)
                        .setMessage(getString(R.string.create_or_add_contact_chat_list_item_base))
                        .setNegativeButton(getString(R.string.existing_contact_chat_list_item_base), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MessageUtils.addAsContactConfirmed(AttachedContactDetailsActivityBase.this, contactInfo, bitmapBytes, false);
                            }
                        }).setPositiveButton(getString(R.string.new_contact_chat_list_item_base), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MessageUtils.addAsContactConfirmed(AttachedContactDetailsActivityBase.this, contactInfo, bitmapBytes, true);
                    }
                })
                        .create()
                        .show();
            }
        });
    }

/**
 * Layout set in onCreate; an overriding layout must still hold every view id looked up in
 * initViews, setRecyclerView and setupToolbar.
 */
public int getContentView() {
    return R.layout.activity_attached_contact_details_base;
}
}
