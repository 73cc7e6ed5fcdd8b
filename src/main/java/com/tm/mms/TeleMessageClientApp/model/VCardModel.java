/*
 * Holds a vCard attachment and turns it into display rows. The constructor that takes a content
 * type and uri copies the vCard's bytes from the content resolver into a file in the app's files
 * directory and picks a MIME type. The other constructors pass straight to the superclass. Name
 * and rows are parsed lazily: getVcardName triggers setContactInfo, which reads the uri again,
 * parses it with VCardParser and builds one VCardContact per known property. getContactInfo
 * returns null until that parse has run.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.vcard.PropertyNode;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardException;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardParser;
import com.tm.mms.TeleMessageClientApp.data.vcard.VDataBuilder;
import com.tm.mms.TeleMessageClientApp.data.vcard.VNode;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VCardModel extends MediaModel {

	/**
	 * Parsed rows, null until setContactInfo runs; it stays null if parsing fails before the list
	 * is created, so a later call retries.
	 */
	private List<VCardContact> _contactInfo;
	/**
	 * Value of the last FN property seen; stays null when the vCard has no FN.
	 */
	private String _contactName;

	public VCardModel(Context context, Uri uri) throws MmsException {
		this(context, null, uri);
	}
	public VCardModel (Context context, String contentType, Uri uri) throws MmsException {
		super(context, "vcard", contentType, uri);

		// Only this constructor copies the content to local storage; the four-argument constructor
		// below skips that step.
		initModelFromUri(uri);
	}

	public VCardModel (Context context, String contentType, String src, Uri uri) throws MmsException {
		super(context, "vcard", contentType, src, uri);
	}
	public String getVcardName() {
		if(_contactName == null) {
			// setContactInfo does nothing once _contactInfo is set, so a vCard without FN is not
			// parsed again; it still returns null.
			setContactInfo();
		}
		return _contactName;
	}
	public List<VCardContact> getContactInfo() {
		return _contactInfo;
	}
	@Override
	public void handleEvent(Event evt) {
	}
	/**
	 * Copies the vCard behind the given uri into the app's files directory
	 * and sets the content type from the file name.
	 */
	private void initModelFromUri(Uri uri) {
		// Fallback file name, used when the cursor gives no usable display name.
		String name = "contact.vcard";

		Cursor c = null;
		InputStream is = null; 
		OutputStreamWriter tempFosWriter = null;
		FileOutputStream  tempFos = null;
		try{
			// The cursor is used only to look up a display name; a null cursor keeps the default
			// name.
			c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri, null, null, null, null);
			is = mContext.getContentResolver().openInputStream(uri);
			InputStream dis = UriChooser.getDecipheredInStream(is, mUri);
			byte[] buffer = new byte[1000];
			int len;
			ByteArrayOutputStream vCardString = new ByteArrayOutputStream();
			// Comparing with >= 0 reads until read returns -1, so a read of zero bytes just loops
			// again.
			while( ( len = dis.read( buffer ) ) >= 0 )
			{
				vCardString.write( buffer , 0 , len );
			}

			File _file = mContext.getFilesDir();
			String filePath = _file.getAbsolutePath();
			if(!filePath.endsWith("/")) 
				filePath = filePath+"/";
			// try to get file name
			if (c != null && c.moveToNext()) {


				try {
					name = c.getString(c
							.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
					if (name != null) {
						// Keeps only the last path segment, and the check below rejects empty, "."
						// and "..", so the target stays directly inside the files directory.
						name = new File(name).getName();
					}
					if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)){
						name = "contact.vcard";
					}

				} catch (Exception e) {
				}
			}
			filePath =filePath + name;
			_file = new File(filePath);
			// Any earlier copy with the same name is deleted and recreated, so the new content
			// replaces it.
			if (_file.exists()) { 
				_file.delete();	
			} 
			_file.createNewFile();
			tempFos = new FileOutputStream(filePath);
			tempFosWriter = new OutputStreamWriter(tempFos, "UTF-8");
			// ByteArrayOutputStream.toString decodes with the platform default charset before the
			// text is written back as UTF-8.
			tempFosWriter.write(vCardString.toString());
			tempFosWriter.flush();

			mSrc = filePath;
			try{ 
				String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// With the default name the extension is "vcard"; if MimeTypeMap has no mapping,
				// the check below falls back to text/x-vcard.
				mContentType = mime.getMimeTypeFromExtension(extension);	 
			}
			catch(Exception e) {}
			if(TextUtils.isEmpty(mContentType))
				mContentType = "text/x-vcard";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ioe){
			ioe.printStackTrace();
		} finally{
			if(c != null) c.close();
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(tempFos != null) {
				try {
					tempFos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(tempFosWriter != null){
				try {
					tempFosWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs on every exit, so mSrc always ends as the uri's path, replacing the file path
			// set above.
			mSrc = uri.getPath();
		}
	}
	private void setContactInfo() {
		if(_contactInfo == null) {
			InputStream is = null;
			try
			{	
				is = mContext.getContentResolver().openInputStream(getUri());

				InputStream dis = UriChooser.getDecipheredInStream(is, getUri());
				byte[] buffer = new byte[1024];
				int len;
				ByteArrayOutputStream vCardString = new ByteArrayOutputStream();
				while( ( len = dis.read( buffer ) ) >= 0 )
				{
					vCardString.write( buffer , 0 , len );
				}
				String vCardStr = vCardString.toString();
				System.out.println(vCardStr);

				VCardParser parser = new VCardParser();
				VDataBuilder vDataBuilder = new VDataBuilder();
				// On a false result the VCardException is caught by the outer catch, so
				// _contactInfo stays null and the failure is only printed.
				boolean parsed = parser.parse(vCardStr, "UTF-8", vDataBuilder);
				if (!parsed) {
					throw new VCardException("Could not parse vCard file: ");
				}
				List<VNode> pimContacts = vDataBuilder.vNodeList;
				_contactInfo = new ArrayList<VCardContact>();
				for (VNode contact : pimContacts) {
					ArrayList<PropertyNode> props = contact.propList;
					for (PropertyNode prop : props) {
						// Every property gets its own row; properties outside the names below set
						// addContact to false and are dropped.
						VCardContact contactInfo = new VCardContact();
						boolean addContact = true;
						if("FN".equals(prop.propName))	{
							// If several FN properties occur, the last one wins.
							_contactName = prop.propValue;
							contactInfo.setKey(mContext.getString(R.string.vcard_name));
							contactInfo.setFullName(true);
						} else if("TEL".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_phone));
						} else  if("EMAIL".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_email));
						} else if("URL".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_url));
						} else if("ADR".equals(prop.propName)) {
							// join the non-empty ';'-separated address parts with spaces
							String address = prop.propValue;
							int prevIndex = 0;
							// Example: "a;;b;c" appends "a ", skips the empty part, appends "b ",
							// then appends the tail "c", giving "a b c". A value with no ';' is
							// kept whole. "a;" gives "a " because the tail is empty.
							int currIndex = address.indexOf(';', prevIndex);
							StringBuffer modifiedAddr = new StringBuffer(currIndex == -1 ? address : "");
							while(currIndex != -1){
								String spliced = address.substring(prevIndex, currIndex);
								if(!TextUtils.isEmpty(spliced)) {
									modifiedAddr.append(spliced);
									modifiedAddr.append(" ");
								}
								prevIndex = currIndex + 1;
								if(prevIndex < address.length()) {
									currIndex = address.indexOf(';', prevIndex);
									if(currIndex != -1) {
										continue;
									}
								}

								int length = address.length();
								String spliced1 = address.substring(prevIndex, length);
								modifiedAddr.append(spliced1);
								break;
							}
							// The joined address replaces the property value, so the row below
							// gets the spaced form.
							prop.propValue = modifiedAddr.toString();

							contactInfo.setKey(mContext.getString(R.string.vcard_address));
						} else if("ORG".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_organization));
						} else if("X-NICKNAME".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_nickname));
						} else if("TITLE".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_organization_location));
						} else if("PHOTO".equals(prop.propName))	{
							contactInfo.setImage(true);
							contactInfo.setKey(mContext.getString(R.string.vcard_image));
						} else if("NOTE".equals(prop.propName)) {
							contactInfo.setKey(mContext.getString(R.string.vcard_notes));
						} else {
							addContact = false;
						}
						if (addContact) {
							contactInfo.setValue(prop.propValue);
							String type = null;
							if(prop.paramMap_TYPE != null) {
								Iterator<String> iter = prop.paramMap_TYPE.iterator();
								if(iter.hasNext()){
									type = iter.next();
									// Only the first TYPE is used. If it is "voice" in any case,
									// the next TYPE replaces it, for example VOICE,CELL gives
									// "CELL". A lone VOICE becomes "OTHER".
									if(type.toLowerCase().equals("voice") && iter.hasNext()) 
										type = iter.next();
									else if (type.toLowerCase().equals("voice") && !iter.hasNext())
										type = "OTHER";
									contactInfo.setType(type);
								} else {
									contactInfo.setType(null);
								}
							}
							else {
								contactInfo.setType(null);
							}
							_contactInfo.add(contactInfo);
						}
					}

				}
			}catch(Exception ex){
				// Any failure is printed and swallowed, so rows added before the failure are kept.
				ex.printStackTrace();
			} finally {
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
