package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment displays details for a device contact or a server contact.
 * <p>
 * You must pass a contact {@link android.net.Uri} to this
 * fragment using {@link #setContact(Uri)} or via the fragment arguments
 * {@link #EXTRA_CONTACT_URI}.
 * </p>
 */
public class ContactDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The fragment argument representing the contact URI for this fragment.
     */
    public static final String EXTRA_CONTACT_URI = "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";
    private List<String> list = null;
    private Uri mContactUri;
    private ImageLoader mImageLoader;
    private ImageButton callButton;
    private LinearLayout l;

    private LinearLayout mDetailsLayout;
    private ImageView mImageView;
    private TextView mEmptyView;
    private MenuItem mEditContactMenuItem;
    private TextView mContactName;
    private static final String TAG = "ContactDetailFragment";
    /**
     * Contact detail query constant ID.
     */
    private static final int ContactQuery = 1;
    private static final int ServerContactQuery = 2;

    public ContactDetailFragment() {
    }

    /**
     * Creates a contact detail fragment with the specified contact URI
     * bound to it.
     *
     * @param contactUri The contact URI to bind.
     * @return New instance of ContactDetailFragment
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();

        // Add the contact URI as fragment arguments
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * URIs under TM_CONTACTS_CONTENT_URI load the server contact through a loader. Any other URI
     * first queries the device provider directly for the photo, then starts ContactQuery.
     */
    public void setContact(Uri contactUri)
    {                   				
    	if (contactUri.toString().startsWith(TMAppContentProvider.TM_CONTACTS_CONTENT_URI.toString()))
    	{
    		this.mContactUri = contactUri;

    		final LoaderManager loaderManager = getLoaderManager();
    		// restartLoader, not initLoader, so a new URI replaces the results of an earlier one.
    		loaderManager.restartLoader(ServerContactQuery, null, this);
    	}
    	else
	    { 
			this.mContactUri = contactUri;


			
	        if (mContactUri != null) {
	            // This query runs on the calling thread and is used only to find the photo URI.
	            final Cursor c = getActivity().getContentResolver().query(mContactUri, null, null, null, null);
	
	            // When a row is found, the photo is loaded from its PHOTO_URI string. Otherwise
	            // the contact URI itself goes to the image loader.
	            if (c.moveToFirst()) {
	                final int index = c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
	                String thisPhoto = c.getString(index);
	                mImageLoader.loadImage(thisPhoto, mImageView);
	
	            } else {
	                mImageLoader.loadImage(mContactUri.toString(), mImageView);
	            }
	            c.close();
	            mImageView.setVisibility(View.VISIBLE);
	            mEmptyView.setVisibility(View.GONE);
	
	            if (mEditContactMenuItem != null) {
	                mEditContactMenuItem.setVisible(true);
	            }
	            final LoaderManager loaderManager = getLoaderManager();
	
	            // Initialize the loader for the contact detail query
	            loaderManager.restartLoader(ContactQuery, null, this);
	        } 
	    }

        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notice that this Fragment has an options menu
        setHasOptionsMenu(true);

        // Create an image loader for contact photos
        mImageLoader = new ImageLoader(getActivity(), getLargestScreenDimension()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // data is cast to String, so only string photo URIs reach loadContactPhoto.
                return loadContactPhoto((String) data, getImageSize());
            }
        };

        // Set a placeholder loading image for the image loader
        mImageLoader.setLoadingImage(R.drawable.ic_contact_picture);

        // Show loaded images without a fade-in
        mImageLoader.setImageFadeIn(false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the detail view
        final View detailView = inflater.inflate(R.layout.contact_detail_fragment, container, false);

        // UI references
        mImageView = (ImageView) detailView.findViewById(R.id.contact_image);
        mDetailsLayout = (LinearLayout) detailView.findViewById(R.id.contact_details_layout);
        mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);

        return detailView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Uri contactUri;

        // A new instance takes the URI from its arguments. A recreated instance takes the URI that
        // onSaveInstanceState stored under the same key.
        if (savedInstanceState == null) {
            // If this Fragment was launched with an argument, retrieve it and set the contact detail Uri
            contactUri = (getArguments() != null)
                    ? (Uri) getArguments().getParcelable(EXTRA_CONTACT_URI) : null;
        } else {
            // If this is not a new instance, retrieve the saved contact detail Uri from the saved
            // instance state Bundle
            contactUri = savedInstanceState.getParcelable(EXTRA_CONTACT_URI);
        }

        setContact(contactUri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the currently selected contact to the instance state Bundle
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
    }

    // Returns a CursorLoader that queries either the device contact or the server contact
    // for the selected contact URI.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl;
        String uriString;
        String idString;
        switch (id) {
            case ContactQuery:
                cl = new CursorLoader(
                        getActivity(), mContactUri, null, null, null, null);
                break;
            case ServerContactQuery:


                // Split the URI into the table URI and the row id
                String contactUriString = mContactUri.toString();
                // The last path segment is the row id. For a URI ending in /contacts/42, the table
                // URI ends in /contacts and the selection is "_id = 42".
                idString = contactUriString.substring(contactUriString.lastIndexOf('/') + 1,
                        contactUriString.length());
                uriString = contactUriString.substring(0,
                        contactUriString.lastIndexOf('/'));

                cl = new CursorLoader(
                        getActivity(),
                        Uri.parse(uriString), null, ContactsContract.Contacts._ID  + " = " + idString, null, null);
                break;

            default:
                // An unknown loader id yields no loader.
                cl = null;
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results are ignored while no contact URI is set.
        if (mContactUri != null) {
            switch (loader.getId()) {
                case ContactQuery:
	                // An empty result returns early and leaves the current detail rows as they
	                // are.
	                if (data.moveToFirst() == false) {
	                    return;
	                }
	                final int columnIndex = data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

	                final String contactName = data.getString(columnIndex);
	                getActivity().setTitle(contactName);

	
	                long contactID = data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID));
	
	                ContentResolver cr = getActivity().getContentResolver();
	                // Each non-empty phone number of this contact gets its own detail row.
	                Cursor pCur = cr.query(
	                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        null,
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactID, null, null);
                    // Old rows are cleared first so that a reload does not add duplicates.
                    mDetailsLayout.removeAllViews();
                    while (pCur != null && pCur.moveToNext()) {
	                    String num = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	
	                    if (!TextUtils.isEmpty(num)) {
                            LinearLayout l = (LinearLayout) getActivity().getLayoutInflater().inflate(
	                        R.layout.contact_details, null );
	                    	addNumToTextView(l, num);
	                        addCallButton(l, num);
	
	                        addEditButton(l, mContactUri);
                            // The send button is shown unless only IP messaging is on; in that
                            // mode it is shown just for numbers in TmContacts. The invite button
                            // appears only for numbers not in TmContacts.
                            if (!CommonUtils.getInstance(getActivity()).onlyIpMessaing()||
                                    TmContacts.getInstance(getActivity()).contains(num))
	                            addSendButton(l, num);
	                        if (!TmContacts.getInstance(getActivity()).contains(num))
								addInviteButton(l, num);
	                        mDetailsLayout.addView(l);
	                    }
	                    
                    }

                    if (pCur != null) {
                        pCur.close();
                    }
	                break;
                case ServerContactQuery:
                    if (data.moveToFirst() == false) {
                        return;
                    }
                    final int columnIndex2 = data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                    final String contactName2 = data.getString(columnIndex2);
                    getActivity().setTitle(contactName2);
                    LinearLayout l2 = (LinearLayout) getActivity().getLayoutInflater().inflate(
                            R.layout.contact_details, null );
                    // This map, keyed by displayName, mobile and email, is passed to
                    // addNewContactButton.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("displayName", contactName2);

                    String mobile_number = data.getString(data.getColumnIndex("mobile"));
                    String email = data.getString(data.getColumnIndex("email"));
                    mDetailsLayout.removeAllViews();
                    // A mobile number is shown in preference to the email. Call and send buttons
                    // are added only when a mobile number exists.
                    if (TextUtils.isEmpty(mobile_number)) {
                        if (TextUtils.isEmpty(email)) {
                            addNumToTextView(l2, "");
                        }
                        else
                        {
                            addNumToTextView(l2, email);
                            map.put("email", email);
                        }
                    }
                    else
                    {
                        map.put("mobile", mobile_number);
                        if (!TextUtils.isEmpty(email)) {
                            map.put("email", email);
                        }
                        addNumToTextView(l2, mobile_number);
                        addCallButton(l2, mobile_number);
                        addSendButton(l2, mobile_number);
                    }

                    addNewContactButton(l2, map);

                    mDetailsLayout.addView(l2);
                    break;
            }
        }

	}

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Obtain the largest display dimension of the current device screen.
     */
    private int getLargestScreenDimension() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int largest = metrics.heightPixels;
        if (metrics.widthPixels > largest) {
            largest = metrics.widthPixels;
        }

        return largest;
    }

    /**
     * Decodes a contact's image from the stream pointed to by the given photo Uri
     * and returns the result as a Bitmap.
     *
     * @param photoData The photo Uri of the contact, as a string.
     * @param imageSize The desired target width and height of the output image in pixels.
     * @return A Bitmap containing the contact's image, or null if it can't be loaded.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(String photoData, int imageSize) {

        final Bitmap fullSizeBitmap = null;

        // Without an attached activity, nothing is loaded and null is returned.
        if (!isAdded() || getActivity() == null) {

        } else {

            // Instantiates a Uri from the string version of the column
            Uri thumbUri = Uri.parse(photoData);

            // Retrieves a stream for the photo
            final ContentResolver resolver = getActivity().getContentResolver();
            InputStream thumbnailDataStream = null;
            try {
                thumbnailDataStream = resolver.openInputStream(thumbUri);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            // Decodes the image from the stream
            if (thumbnailDataStream != null) {

                final BitmapFactory.Options options = new BitmapFactory.Options();

                // An OutOfMemoryError while decoding is logged, and null is returned.
                try {
                    return BitmapFactory.decodeStream(thumbnailDataStream, null, options);
                } catch (OutOfMemoryError e) {
                    Log.e("ContactDetailFragment", "catch an OutOfMemoryError: bitmap size exceeds VM budget");
                } finally {
                    CommonUtils.closeQuietly(thumbnailDataStream);
                }
            }
        }

        // fullSizeBitmap is always null, so every path that does not decode an image returns null.
        return fullSizeBitmap;
    }

    private void addCallButton(LinearLayout l, String num) {
        ImageButton callButton = (ImageButton) l.findViewById(R.id.call2contact);
        // The number is kept in the view's tag so the listener reads it from the view that was
        // clicked.
        callButton.setTag(num);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = (String) v.getTag();
                String phno = "tel:" + num;
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call itself.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phno));
                startActivity(phoneIntent);
            }
        });
    }

    private void addEditButton(LinearLayout l, Uri mContactUri) {
    }

    private void addNewContactButton(LinearLayout l, HashMap<String, String> data) {
    }

    private void addNumToTextView(LinearLayout l, String num) {
        TextView contactPhno = (TextView) l.findViewById(R.id.contact_phone);
        contactPhno.setText(num);
    }

    private void addSendButton(LinearLayout l, String num) {
    }

    private void addInviteButton(LinearLayout l, String num) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this exact request/result pair shows the dialog. All other results are ignored.
        if (requestCode == 10 && resultCode == 11) {
            AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
            build.setMessage(R.string.try_another_application);
            build.setPositiveButton(R.string.yes, null);
            build.show();
        }

    }
}
