/*
 * Loads a vCard attachment from a content URI, saves a copy in the app's private files directory
 * and turns the card's properties into display rows. The constructor calls initModelFromUri first.
 * That method reads the deciphered stream, writes it to a file named from the provider's display
 * name and picks a MIME type from the file's extension. setContactInfo then opens the URI again,
 * parses the text and builds the VCardContact list that getContactInfo returns. setContactInfo
 * catches every exception, so the constructor can finish with that list null or only partly
 * filled.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

/**
 * VCard attachment class
 */
public class VCardAttachmentModel {
    
    /**
     * Set from the saved file's extension, falling back to "text/x-vcard"; it stays null if an I/O
     * error stops initModelFromUri before that step.
     */
    private String mContentType;
    private Context mContext;
    private Uri mUri;
    
    /**
     * Holds one row per recognised property across all cards in the file; null until a parse
     * succeeds.
     */
    private List<VCardContact> _contactInfo;

	public VCardAttachmentModel(Context context, Uri uri) throws MmsException {
	    mContext = context;
        mUri = uri;
		
		// Each of the two steps opens its own stream from the URI, so the content is read twice.
		initModelFromUri(mUri);
		setContactInfo();
	}
	
	public List<VCardContact> getContactInfo(){
	    return _contactInfo;
	}
	
	/**
	 * Returns at once if rows already exist; otherwise it buffers the whole deciphered stream and
	 * converts it to a String with the platform default charset before parsing.
	 */
	private void setContactInfo() {
	
		if (_contactInfo != null)
			return;
		
		InputStream in = null;
		try {
			in = mContext.getContentResolver().openInputStream(mUri);		
			
			InputStream cis = UriChooser.getDecipheredInStream(in, mUri);
			
			byte[] b = new byte[1024];
			int size;
			
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			// read returns -1 only at end of stream; each pass copies up to 1024 bytes.
			while((size = cis.read(b)) >= 0){
				result.write(b, 0, size);
			}
			
			String data = result.toString();
			System.out.println(data);
			
		      VCardParser parser = new VCardParser();
		      VDataBuilder builder = new VDataBuilder();
		      // A false result throws, the catch below swallows it, and _contactInfo stays null
		      // because the list is only created after this check.
		      if(!parser.parse(data, "UTF-8", builder)){
		          throw new VCardException("Could not parse vCard file: ");
		      }
		      List<VNode> pimContacts = builder.vNodeList;
		      
		      _contactInfo = new ArrayList<VCardContact>();
		      
		      // Each VNode is one card, and the properties of all cards are flattened into a
		      // single list with nothing between contacts.
		      for (VNode vnode : pimContacts) {
		          
		          ArrayList<PropertyNode> proNodes = vnode.propList;
		          for (PropertyNode prop : proNodes) {
		              
		              boolean addNode = true;
		              // Every property gets a fresh row; names not matched below, such as N, set
		              // addNode to false and are dropped.
		              VCardContact tempRow = new VCardContact();
		              
		              if ("FN".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_name));
		                  tempRow.setFullName(true);
		              }
		              else if ("TEL".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_phone));
		              }
		              else if ("EMAIL".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_email));
		              }
		              else if ("URL".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_url));
		              }
		              else if ("ADR".equals(prop.propName)) {
		                  
		                  // Join the non-empty ';'-separated address parts with spaces
		                  String str = prop.propValue;
		                  
		                  // Example: ";;12 Main St;Springfield;;12345;US" becomes "12 Main St
		                  // Springfield 12345 US". A value with no ';' is kept as it is, and a
		                  // trailing ';' leaves a trailing space.
		                  int startFrom = 0, endAt;
		                  StringBuffer sb = new StringBuffer(str.indexOf(';') == -1 ? str : "");
		                  
		                  endAt = str.indexOf(';', startFrom);
		                  while (endAt != -1) {
		                      String word = str.substring(startFrom, endAt);
		                      if (!TextUtils.isEmpty(word)) {
		                          sb.append(word);
		                          sb.append(" ");
		                      }
		                      
		                      startFrom = endAt + 1;
		                      
		                      if (startFrom < str.length()) {
		                          endAt = str.indexOf(';', startFrom);
		                          
		                          if (endAt == -1) {
		                              String word2 = str.substring(startFrom, str.length());
		                              sb.append(word2);
		                          }
		                      }
		                      else
		                          break;
		                  }
		                  
		                  // Writes the joined address back into the parsed property, so the shared
		                  // value step below stores the joined form.
		                  prop.propValue = sb.toString();
		                  tempRow.setKey(mContext.getString(R.string.vcard_address));
		              }
		              else if ("ORG".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_organization));
		              }
		              else if ("X-NICKNAME".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_nickname));
		              }
		              else if ("TITLE".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_organization_location));
		              }
		              else if ("PHOTO".equals(prop.propName)) {
		                  // The row carries the property's value exactly as the parser left it,
		                  // flagged as an image.
		                  tempRow.setImage(true);
		                  tempRow.setKey(mContext.getString(R.string.vcard_image));
		              }
		              else if ("NOTE".equals(prop.propName)) {
		                  tempRow.setKey(mContext.getString(R.string.vcard_notes));
		              }
		              else {
		                  addNode = false;
		              }
		              
		              if (addNode) {
		                  String value = prop.propValue;
		                  tempRow.setValue(value);
		                  
		                  // Only the first TYPE parameter, in iteration order, is used unless it
		                  // is "voice" in any case. For example, VOICE,CELL gives "CELL", VOICE
		                  // alone gives "OTHER", and no parameters gives null.
		                  if (prop.paramMap_TYPE != null) {
		                      Iterator<String> temp = prop.paramMap_TYPE.iterator();
		                      if (temp.hasNext()) {
		                          String type = temp.next();
		                          if (type.toLowerCase().equals("voice") && temp.hasNext()) {
		                              type = temp.next();
		                          }
		                          else if (type.toLowerCase().equals("voice") && !temp.hasNext()) {
		                              type = "OTHER";
		                          }
		                          tempRow.setType(type);
		                      }
		                      else
		                          tempRow.setType(null);
		                  }
		                  else
		                      tempRow.setType(null);
		              
		                  _contactInfo.add(tempRow);
		              }
		          }
		      }
		      
			
		} catch (Exception e) {
			// A failure mid-loop keeps the rows already added, and a failure before the list was
			// created leaves it null.
			e.printStackTrace();
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
    
    
    
    /**
     * Copies the attachment into the files directory under a filename taken from the provider and
     * derives mContentType from it; I/O errors are printed, not thrown.
     */
    private void initModelFromUri(Uri uri) {
        Cursor c = null;
		InputStream is = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

		try {		
			// The cursor is used only to read the display name and may be null.
			c = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
					null, null, null, null);
				is = mContext.getContentResolver().openInputStream(uri);
				
				InputStream cis = UriChooser.getDecipheredInStream(is, mUri);
				
				byte[] b = new byte[1000];
				int size;
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				while((size = cis.read(b)) >= 0){
					result.write(b, 0, size);
				}
				
				File feedbackauditPath = mContext.getFilesDir();
                String feedbackauditPathStr = feedbackauditPath.getAbsolutePath();
                // Ensures a separator so the filename can be appended directly.
                if (!feedbackauditPathStr.endsWith("/")) {
                    feedbackauditPathStr = feedbackauditPathStr + "/";
                }
				
                String fileName = "contact.vcard";
                if (c != null && c.moveToNext()) {
                    try {
                        // If the column lookup throws, the default name is kept; a null result is
                        // caught by the emptiness check below.
                        fileName  = c.getString(c.getColumnIndex("_display_name"));
                        // Reducing the name to its last path component, and rejecting "." and
                        // "..", keeps the file directly inside the files directory.
                        if (fileName != null)
                            fileName = new File(fileName).getName();
                        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName))
                            fileName = "contact.vcard";
                    } catch (Exception e) { }
                }
				feedbackauditPathStr = feedbackauditPathStr + fileName;
				File auditFile = new File(feedbackauditPathStr);
                // A previous copy with the same name is replaced, so attachments sharing a display
                // name overwrite each other.
                if(auditFile.exists()){
                	auditFile.delete();
                }
                auditFile.createNewFile();
                
                fos = new FileOutputStream(feedbackauditPathStr);
                // The bytes were decoded with the default charset and are written back out as
                // UTF-8.
                osw = new OutputStreamWriter(fos, "UTF-8");
                osw.write(result.toString());
                osw.flush();
                
                try {
                    // An extension the map does not know gives null, which the check below turns
                    // into "text/x-vcard".
                    String typeExt = MimeTypeMap.getFileExtensionFromUrl(feedbackauditPathStr);
                    MimeTypeMap type = MimeTypeMap.getSingleton();
    	            mContentType = type.getMimeTypeFromExtension(typeExt);
                } catch (Exception e) { }
                
				if (TextUtils.isEmpty(mContentType))
				    mContentType = "text/x-vcard";
				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    finally {
            // Runs on success and failure; the writer was already flushed, so closing the file
            // stream before the writer loses no buffered text.
            if (c != null) {
                c.close();
            }
            
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
