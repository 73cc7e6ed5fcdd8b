/*
 * Parses the data of a received SMS intent into a callback number, a priority and, for message
 * type 1, a CMASObject. getData takes the first PDU from the intent and passes it to
 * extractDataFromPdu, which reads a fixed envelope header with DataInputStream and pulls out a
 * length-prefixed bearer data block. decode then walks that block as a bit stream of
 * subparameters, each an 8-bit id followed by an 8-bit length in bytes, and hands each one to its
 * own decoder; most decoders only consume and discard their fields. Results come back as a
 * three-slot Object array indexed by CALLBACK_INDEX, PRIORITY_INDEX and CMAS_INDEX, or null when
 * parsing fails. decodeMessageId fills two static fields that getCMASData and
 * decodeUserDataPayload read later, so the message identifier subparameter has to come before user
 * data in the stream for its values to apply; otherwise the values left from an earlier message
 * are used.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Intent;
import android.os.Build;

import com.android.internal.util.BitwiseInputStream;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.SmsEnvelope;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASManager;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;
import com.tm.mms.TeleMessageClientApp.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Parses a received MCA binary SMS user data buffer.
 */
public class SMSPduDataManager
{
	private static String TAG = "SMSPduDataManager";
	
    /**
     * Values of the 5-bit encoding field read by decodeUserData and by CMAS alert text records;
     * decodeUserDataPayload switches on them to pick a text decoder.
     */
    public static final int ENCODING_OCTET = 0x00;               /** octet (8-bit binary) encoding */
    public static final int ENCODING_IS91_EXTENDED_PROTOCOL = 0x01;  /** related to IS-91 extended protocol (not supported) */
    public static final int ENCODING_7BIT_ASCII = 0x02;          /** 7-bit ASCII code */
    public static final int ENCODING_IA5 = 0x03;                 /** IA5 (CCITT T.50) encoding */
    public static final int ENCODING_UNICODE_16 = 0x04;          /** UNICODE encoding */
    public static final int ENCODING_LATIN = 0x08;               /** ISO-8859-1 (Latin) encoding */
    public static final int ENCODING_GSM_7BIT_ALPHABET = 0x09;   /** GSM 7-bit default alphabet encoding */
    public static final int ENCODING_GSM_DCS = 0x0a;             /** GSM data-coding-scheme encoding */
                
     // Index values in the returned data array
    public static final int CALLBACK_INDEX = 0;
    public static final int PRIORITY_INDEX = 1;
    /**
     * The CMAS slot is filled only when extractDataFromPdu sees message type 1 and getCMASData
     * finishes without an exception; otherwise it is null.
     */
    public static final int CMAS_INDEX = 2;
    
    /**
     * In decodeCallbackNumber, digit mode 1 means a number type and plan follow and each field is
     * an 8-bit character; any other mode means each field is a 4-bit DTMF code.
     */
    private static final int DIGIT_MODE_8BIT_CHAR = 1;    // 8-bit Digit/Character mode
    
    /* SMS Subparameter Constants */
    private static final byte SUBPARAM_MESSAGE_IDENTIFIER                       = 0;
    /**
     * Ids matched by decode's switch; an id not listed here, such as 16, 18 or 19, makes decode
     * return null for the whole message.
     */
    private static final byte SUBPARAM_USER_DATA                                = 1;
    private static final byte SUBPARAM_USER_REPONSE_CODE                        = 2;
    private static final byte SUBPARAM_MESSAGE_CENTER_TIME_STAMP                = 3;
    private static final byte SUBPARAM_VALIDITY_PERIOD_ABSOLUTE                 = 4;
    private static final byte SUBPARAM_VALIDITY_PERIOD_RELATIVE                 = 5;
    private static final byte SUBPARAM_DEFERRED_DELIVERY_TIME_ABSOLUTE          = 6;
    private static final byte SUBPARAM_DEFERRED_DELIVERY_TIME_RELATIVE          = 7;
    private static final byte SUBPARAM_PRIORITY_INDICATOR                       = 8;
    private static final byte SUBPARAM_PRIVACY_INDICATOR                        = 9;
    private static final byte SUBPARAM_REPLY_OPTION                             = 10;
    private static final byte SUBPARAM_NUMBER_OF_MESSAGES                       = 11;
    private static final byte SUBPARAM_ALERT_ON_MESSAGE_DELIVERY                = 12;
    private static final byte SUBPARAM_LANGUAGE_INDICATOR                       = 13;
    private static final byte SUBPARAM_CALLBACK_NUMBER                          = 14;
    private static final byte SUBPARAM_MESSAGE_DISPLAY_MODE                     = 15;
    private static final byte SUBPARAM_MESSAGE_DEPOSIT_INDEX                    = 17;
    private static final byte SUBPARAM_MESSAGE_STATUS                           = 20;
 	/**
 	 * Set by decodeMessageId from the 16-bit id field and copied into the CMASObject at the end of
 	 * getCMASData; being static, it keeps its value from one message to the next.
 	 */
 	private static int _messageId;
	/**
	 * Set by decodeMessageId; when true, decodeUserDataPayload reads the first text byte as a
	 * header length and starts decoding after that header.
	 */
	private static  boolean _hasUserDataHeader;
	
	
	/**
	 * Loops while at least one full byte remains, reading an 8-bit subparameter id and dispatching
	 * to the matching decoder, which reads that subparameter's own length byte and leaves the
	 * stream at the next id. Returns {callback, priority, cmasObj}, or null on an unknown id or on
	 * any exception from the stream.
	 */
	private static Object[] decode(byte[] data, boolean isCmas)
	  {
		  String callback = null;
		  String priority = null;
		  CMASObject cmasObj = null;
	     try{
	            BitwiseInputStream inStream = new BitwiseInputStream(data);
	            // Holds one bit per subparameter id that decoded successfully, so a repeated id is
	            // skipped by its length instead of being parsed again.
	            int foundSubparamMask = 0;
	            
	            while (inStream.available() >= 8) 
	            {
	                int subparamId = inStream.read(8);
	                // Java uses only the low five bits of an int shift count, so an id of 32 or
	                // more would wrap onto a lower bit; the id < 32 test below keeps such ids out
	                // of the duplicate check.
	                int subparamIdBit = 1 << subparamId;
	                
	                if (subparamId < 32 && (foundSubparamMask & subparamIdBit) != 0) 
	                {
	                    // Skips the duplicate by its byte length times 8; for example, a length
	                    // byte of 3 skips 24 bits and leaves the stream at the next id.
	                    inStream.skip(inStream.read(8) * 8);
	                    continue;   // Skip duplicates.
	                }
	                
	                boolean decodeSuccess = false;
	                
	                switch (subparamId) 
	                {
				                    case SUBPARAM_MESSAGE_IDENTIFIER:
				                        decodeSuccess = decodeMessageId(inStream);
				                        break;
				                    case SUBPARAM_USER_DATA:
				                        
				                    	// User data is marked as found even when decodeUserData
				                    	// returns null, so a second user data subparameter is
				                    	// skipped as a duplicate.
				                    	cmasObj = decodeUserData(inStream, isCmas);
				                    	decodeSuccess = true;
				                        break;
				                    case SUBPARAM_USER_REPONSE_CODE:
				                        decodeSuccess = decodeUserResponseCode(inStream);
				                        break;
				                    case SUBPARAM_MESSAGE_CENTER_TIME_STAMP:
				                        decodeSuccess = decodeMsgCenterTimeStamp(inStream);
				                        break;
				                    case SUBPARAM_VALIDITY_PERIOD_ABSOLUTE:
				                        decodeSuccess = decodeValidityAbs(inStream);
				                        break;
				                    case SUBPARAM_VALIDITY_PERIOD_RELATIVE:
				                        decodeSuccess = decodeValidityRel(inStream);
				                        break;
				                    case SUBPARAM_DEFERRED_DELIVERY_TIME_ABSOLUTE:
				                        decodeSuccess = decodeDeferredDeliveryAbs(inStream);
				                        break;
				                    case SUBPARAM_DEFERRED_DELIVERY_TIME_RELATIVE:
				                        decodeSuccess = decodeDeferredDeliveryRel(inStream);
				                        break;
				                    case SUBPARAM_PRIORITY_INDICATOR:
				                    	
				                    	// Priority is likewise marked as found whatever
				                    	// decodePriorityIndicator returns.
				                    	priority = decodePriorityIndicator(inStream);
				                    	decodeSuccess = true;
				                        break;
				                    case SUBPARAM_PRIVACY_INDICATOR:
				                        decodeSuccess = decodePrivacyIndicator(inStream);
				                        break;
				                    case SUBPARAM_REPLY_OPTION:
				                        decodeSuccess = decodeReplyOption(inStream);
				                        break;
				                    case SUBPARAM_NUMBER_OF_MESSAGES:
				                        decodeSuccess = decodeMsgCount(inStream);
				                        break;
				                    case SUBPARAM_ALERT_ON_MESSAGE_DELIVERY:
				                        decodeSuccess = decodeMsgDeliveryAlert(inStream);
				                        break;
				                    case SUBPARAM_LANGUAGE_INDICATOR:
				                        decodeSuccess = decodeLanguageIndicator(inStream);
				                        break;
				                    case SUBPARAM_CALLBACK_NUMBER:
				                    	
				                    	// The device maker picks the parser. On Samsung builds the
				                    	// number type and plan bits are always read, whatever the
				                    	// digit mode bit says.
				                    	if(Build.MANUFACTURER.toLowerCase().contains("samsung"))
				                    		callback = decodeSamsungCallbackNumber(inStream);		
				                    	else callback = decodeCallbackNumber(inStream);
				                    	
				                        // The callback is marked as found even when the parser
				                        // returned null, so a later callback subparameter cannot
				                        // replace it.
				                        decodeSuccess = true;				                    	 				                    
				                    	
				                        break;
				                    case SUBPARAM_MESSAGE_DISPLAY_MODE:
				                        decodeSuccess = decodeDisplayMode(inStream);
				                        break;
				                    case SUBPARAM_MESSAGE_DEPOSIT_INDEX:
				                        decodeSuccess = decodeDepositIndex(inStream);
				                        break;
				                    case SUBPARAM_MESSAGE_STATUS:
				                        decodeSuccess = decodeMsgStatus(inStream);
				                        break;
				                    default:
			                        // Whatever was decoded so far is discarded; the caller gets
			                        // null rather than a partial result.
			                        Log.w(TAG, "Encountered an unhandled case in decode, last subparamId is " +
			                         subparamId + ", returning null");
			                        return null;
	                }
	                
	                // Decoders return false when the declared length is too short for their
	                // fields, and those ids stay unmarked, so a later copy of the same id is still
	                // parsed.
	                if (decodeSuccess) 
	                {
	                    foundSubparamMask |= subparamIdBit;
	                }
	            }
	        } 
	        catch (BitwiseInputStream.AccessException ex) 
	        {
	            // Reading past the end of the bearer data ends up here, and the whole decode is
	            // abandoned.
	            Log.e(TAG, "BitwiseInputStream.AccessException exception in decode: " + ex.getMessage() +
	             ", returning null");
	            return null;
	        }
	        catch (Exception ex) 
	        {
	            Log.e(TAG, "Exception in decode: " + ex.getMessage() + ", returning null");
	            return null;
	        }
			
	        // The order must match CALLBACK_INDEX, PRIORITY_INDEX and CMAS_INDEX.
	        return new Object[]{callback, priority, cmasObj};
	        
	  }


	  /**
	   * Reads the "pdus" serializable extra as an array of byte arrays and parses only its first
	   * element. A missing extra or an empty array throws instead of returning null, because the
	   * length and the first element are used without checks.
	   */
	  public static  Object[] getData(Intent intent)
	  {
		
		 Object[] messages = (Object[]) intent.getSerializableExtra("pdus");

	      byte[][] pduObjs = new byte[messages.length][];

	      for(int i = 0; i < messages.length; i++)
	      {
	    	  // Each element is cast to byte[]; an element of any other type throws
	    	  // ClassCastException here.
	    	  pduObjs[i] = (byte[]) messages[i];
	      }

	      // Only the array references are copied; the PDU bytes themselves are shared with the
	      // intent's data.
	      byte[][] pdus = new byte[pduObjs.length][];
	      int pduCount = pdus.length;
	      for (int i = 0; i < pduCount; i++) {
	          pdus[i] = pduObjs[i];
	      }
		
	        // Any further PDUs in a multipart delivery are not read.
	        return extractDataFromPdu(pdus[0]);
	  }



/**
 * Reads the envelope in DataInputStream's big-endian order: three ints, four skipped bytes, a
 * one-byte address length and that many address bytes, an int bearer reply, three single bytes,
 * and an int bearer data length followed by the bearer data. Any read past the end of userData
 * throws, and the method returns null.
 */
public static Object[] extractDataFromPdu(byte[] userData) {
	  
    ByteArrayInputStream bais = new ByteArrayInputStream (userData);
    DataInputStream dis = new DataInputStream(bais);
    SmsEnvelope env = new SmsEnvelope();

    try{
	    env.messageType = dis.readInt();
	    env.teleService = dis.readInt();
	    env.serviceCategory = dis.readInt();

	    // skip the four address header bytes
	    dis.readByte();
	    dis.readByte();
	    dis.readByte();
	    dis.readByte();
	    
		// A signed byte: a length byte of 0x80 or more reads as negative, so the allocation below
		// throws and the method returns null.
		byte addrLength = dis.readByte();
		
		byte[] origBytes = new byte[addrLength];
		// The address bytes are read only to move the stream past them; they are not stored in the
		// envelope.
		dis.read(origBytes, 0, addrLength);
	    
	    env.bearerReply = dis.readInt(); 
	    env.replySeqNo = dis.readByte();
	    
	    env.errorClass = dis.readByte();
	    env.causeCode = dis.readByte();
	    
	    int bearerDataLength = dis.readInt();
	    
	    // A corrupt length can be huge, and the resulting OutOfMemoryError is an Error, not an
	    // Exception, so it has its own catch block below.
	    env.bearerData = new byte[bearerDataLength];

	    dis.read(env.bearerData, 0, bearerDataLength);
	  
	    dis.close();
    }
    catch(OutOfMemoryError ex)
    {
    	Log.e(TAG, "Exception in extractDataFromPdu: " + ex.getMessage() +
                ", returning null", ex);
        return null;

    }
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in extractDataFromPdu: " + ex.getMessage() +
         ", returning null", ex);
        ex.printStackTrace();
        return null;
    }

    Object[] obj;
    
    // Only message type 1 routes user data through the CMAS record parser; every other type skips
    // the user data bits.
    if(env.messageType == 1){
    	obj = decode(env.bearerData, true);
    	
    	// obj[2] is the CMAS_INDEX slot, which stays null when the user data could not be parsed.
    	if(obj != null && obj[2] != null){
    		
    		CMASObject cmasObj = (CMASObject)obj[2]; 
    		
    		// The class name is looked up from the envelope's service category, using the
    		// application context for the lookup.
    		String className = CMASManager.getClassNameByType(env.serviceCategory, TeleMessageAppBase.getTeleMessageAppContext());
    		
    		// This overrides any class type that getCMASData set from a type 2 record, so the
    		// envelope's category wins.
    		cmasObj.setClassType(env.serviceCategory);
    		cmasObj.setClassName(className);
    	}
    }
    else obj = decode(env.bearerData, false);
    
	return obj;
 }

	/**
	 * Reads the callback subparameter on the assumption that the number type and plan are always
	 * present and each field is 8 bits. When the declared field count does not fit in the
	 * parameter length, it steps back and lets decodeCallbackNumber parse the parameter instead.
	 * Returns null on any exception.
	 */
	private static String decodeSamsungCallbackNumber(
			BitwiseInputStream inStream) 
	{		
		String ret = null;
		 final int SHIFT_4BIT = 4;
	    try {
	        int paramBits = (inStream.read(8) * 8);

	        int digitMode = inStream.read(1);
	        inStream.read(3); // numberType
	        inStream.read(SHIFT_4BIT); // numberPlan

	        byte fieldBits = 8;
	        // Counts the digit mode, number type and plan bits read above; the field count byte
	        // raises it to 16.
	        byte consumedBits = 8;
	    	
	        int numFields = inStream.read(8);
	        consumedBits += 8;
	        // Example: a length byte of 10 gives 80 bits, and 80 - 16 leaves 64; 7 fields take 56
	        // bits, so 8 padding bits are skipped after the data.
	        int remainingBits = paramBits - consumedBits;

	        int dataBits = numFields * fieldBits;
	        
	        int paddingBits = remainingBits - dataBits;
	        
	        if (remainingBits < dataBits)
	        {
	            // rewind to the parameter length and decode it the standard way
	            inStream.skip(-24);
	           
	            // The 24 bits stepped back are the length byte, the 8 bits of mode, type and plan,
	            // and the field count byte, which puts the stream back at the parameter length
	            // that decodeCallbackNumber reads first.
	            ret = decodeCallbackNumber(inStream);
	        }

	        else
	        {

	            // Reads exactly the field bits; the padding skip after it leaves the stream at the
	            // end of the parameter, so decode's next read is an id.
	            byte[] origBytes = inStream.readByteArray(dataBits);
	            inStream.skip(paddingBits);
	            String result = new String(origBytes, 0, origBytes.length, "US-ASCII");
	            
	            
	            if(digitMode == 1 || Build.MANUFACTURER.toLowerCase().contains("samsung")){
	            	ret = new String(origBytes, 0, origBytes.length, "US-ASCII");
	            }
	            else{   
	            	ret = decodeDtmfSmsAddress(origBytes, numFields);
	            }
	            
	        }
	    }
	    catch (Exception ex)
	    {
	        // A null return leaves the callback slot empty, but decode still marks the id as
	        // found.
	        Log.e(TAG, "Exception in decodeCallbackNumber: " + ex.getMessage() + ", returning null");
	    	return null;
	    }
		
		return ret;
	}


	/**
	 * Reads the length byte and a 1-bit digit mode. Mode 1 adds a 3-bit type and a 4-bit plan and
	 * uses 8-bit characters read as US-ASCII; otherwise each field is a 4-bit DTMF code. Returns
	 * null when the fields do not fit or the digits are invalid.
	 */
	private static String decodeCallbackNumber(BitwiseInputStream inStream) 
	{
		
		String ret = null;
		 final int SHIFT_4BIT = 4;
	    try {
	        int paramBits = (inStream.read(8) * 8);
	        
	        int digitMode = inStream.read(1);
	        byte fieldBits = 4;
	        // Counts the bits used after the length byte: just the mode bit, or 8 once the type
	        // and plan are read.
	        byte consumedBits = 1;
	        if (digitMode == DIGIT_MODE_8BIT_CHAR) {
	            
	            inStream.read(3); // numberType
	            inStream.read(SHIFT_4BIT);  // numberPlan
	            fieldBits = 8;
	            consumedBits = 8;
	        }

	        int numFields = inStream.read(8);
	        consumedBits += 8;
	        // Example in DTMF mode: a length byte of 4 gives 32 bits, and 32 - 9 leaves 23; 5
	        // fields take 20 bits, so 3 padding bits follow.
	        int remainingBits = paramBits - consumedBits;

	        int dataBits = numFields * fieldBits;
	        
	        int paddingBits = remainingBits - dataBits;
	        // When the count overflows the parameter, only the remaining bits are skipped and ret
	        // stays null, so decode stays aligned on the next subparameter.
	        if (remainingBits < dataBits && remainingBits > 0)
	            inStream.skip(remainingBits);
	        if (remainingBits >= dataBits) 
	        {
	            byte[] origBytes = inStream.readByteArray(dataBits);
	            inStream.skip(paddingBits);
	            String result = new String(origBytes, 0, origBytes.length, "US-ASCII");
	            
	            
	            if(digitMode == 1){
	            	ret = new String(origBytes, 0, origBytes.length, "US-ASCII");
	            }
	            else{   
	            	ret = decodeDtmfSmsAddress(origBytes, numFields);
	            }
	            
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e(TAG, "Exception in decodeCallbackNumber: " + ex.getMessage() + ", returning null");
	    	return null;
	    }
		
		return ret;
	}



	/**
	 * Unpacks 4-bit codes high nibble first: field i comes from byte i/2, shifted right by 4 when
	 * i is even and by 0 when it is odd. The mask after the shift drops the sign extension of
	 * negative bytes. Codes 1 to 9 are the digits themselves, 10 is '0', 11 '*' and 12 '#'; any
	 * other code makes the whole result null. Example: byte 0x1A with numFields 2 gives "10".
	 */
	private static String decodeDtmfSmsAddress(byte[] rawData, int numFields) {

	    StringBuffer strBuf = new StringBuffer(numFields);
	    int b;
	    
	    for (int i = 0; i < numFields; i++) {
	        b = rawData[i/2] >>> (4 - 4*(i%2)) & 0x0F;
	        if (b >= 1 && b <= 9) {
	            strBuf.append(Integer.toString(b, 10));
	        } else if (b == 10) {
	            strBuf.append('0');
	        } else if (b == 11) {
	            strBuf.append('*');
	        } else if (b == 12) {
	            strBuf.append('#');
	        } else {
	            return null;
	        }
	    }

	    return strBuf.toString();
	}


/**
 * Reads the length byte, a 5-bit encoding, an optional 8-bit message type and an 8-bit field
 * count. It then hands the stream to getCMASData or reads and drops the rest of the payload.
 * Returns null for non-CMAS data and on errors.
 */
private static CMASObject decodeUserData(BitwiseInputStream inStream, boolean isCmas) 
{
	 CMASObject cmasObj = null;
	try
	{
		int paramBits = (inStream.read(8) * 8);

        int encoding = inStream.read(5);
        
        // Starts with the 5 encoding bits; the message type and field count bytes are added as
        // they are read.
        int infoRecordsData = 5;

        if ((encoding == ENCODING_IS91_EXTENDED_PROTOCOL) || (encoding == ENCODING_GSM_DCS)) {
            /**
             * IS-91 extended protocol and GSM data coding scheme encodings carry an extra 8-bit message type.
             */
            int msgType = inStream.read(8);
            infoRecordsData += 8;
        }

        int numFields = inStream.read(8);
        infoRecordsData += 8;
        // Example: a length byte of 20 gives 160 bits, and octet encoding uses 5 + 8 header bits,
        // leaving 147 bits of payload.
        paramBits -= infoRecordsData;

        if (paramBits >= 0) 
        {
        	if(isCmas){
        	
	            // getCMASData reads records until fewer than 8 bits remain in the whole bearer
	            // data, not only in this parameter, so decode's loop sees nothing after the user
	            // data.
	            cmasObj = getCMASData(inStream);
        	}
        	else{
        		inStream.readByteArray(paramBits);
        	}
        }
	}
	catch (Exception ex) 
	{
        // The exception is logged and cmasObj stays null; decode still treats the user data as
        // found.
        Log.e(TAG, "Exception in decodeUserData: " + ex.getMessage() + ", returning null");
    }
	
	return cmasObj;
}

/**
 * Needs 24 bits: a 4-bit message type, a 16-bit id, a 1-bit user data header flag and 3 reserved
 * bits. A shorter parameter is skipped whole, returns false and leaves both static fields
 * unchanged.
 */
private static boolean decodeMessageId(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    int paramBits;
    try {
        paramBits = (inStream.read(8) * 8);
        if (paramBits >= 24) 
        {
            paramBits -= 24;
            decodeSuccess = true;

            inStream.read(4);                                           // message type
            // The id is built big-endian; for example, bytes 0x12 and 0x34 give 0x1234.
            SMSPduDataManager._messageId = inStream.read(8) << 8;       // message id, high byte
            SMSPduDataManager._messageId |= inStream.read(8);           // message id, low byte
            SMSPduDataManager._hasUserDataHeader = (inStream.read(1) == 1);  // user data header indicator
            inStream.skip(3);                                           // reserved
        }

        // Skips any bits the parameter declares beyond the 24 that were parsed, and the whole
        // parameter when it is shorter.
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeMessageId: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Reads one 8-bit field, then records of an 8-bit type and an 8-bit length in bytes. Record types
 * 0, 1 and 2 are parsed. For other types only the type byte is consumed. The alert text's
 * character count comes from its record's own length, less the 5-bit charset.
 */
private static CMASObject getCMASData(BitwiseInputStream inStream){
	
    CMASObject cmasObj = null;

	try{
		
		cmasObj = new CMASObject();

		inStream.read(8);
		
		// Runs until fewer than 8 bits remain in the stream, so record parsing ends at the end of
		// the bearer data.
		while (inStream.available() >= 8)
		{
			
			int recordType = inStream.read(8);
			
			switch(recordType){
			
			case 0:
				
				// alert text record
				if(inStream.available() >= 8)
				{
					int mLength = inStream.read(8) * 8;
					
					// A zero length, or a record longer than what remains, reads nothing more, and
					// the next loop pass takes the following byte as a record type.
					if(mLength > 0 && inStream.available() >= mLength)
					{
						
						int charset = inStream.read(5);
						// The 5-bit charset comes out of the record, so a 10-byte record leaves 75
						// bits of text: 9 characters of 8 bits, 10 of 7 bits or 4 of 16 bits.
						mLength = mLength - 5;
						int charBits = charset == ENCODING_UNICODE_16 ? 16 : (charset == ENCODING_7BIT_ASCII
								|| charset == ENCODING_IA5 || charset == ENCODING_GSM_7BIT_ALPHABET) ? 7 : 8;

						// The character count passed on is mLength / charBits rounded down. For
						// UNICODE_16, decodeUserDataPayload doubles that count to get the byte
						// length.
						byte[] textBytes = inStream.readByteArray(mLength);
						String text = 
					    decodeUserDataPayload(textBytes, charset, mLength / charBits);
						
						cmasObj.setAlertText(text);
						System.out.println(text != null ? text : "");
						
					}
				}
				
				break;
				
			case 1:
				
				// alert type record
				if(inStream.available() >= 8)
				{
					int mLength = inStream.read(8);
					mLength = (mLength * 8);
					
					// Needs at least 28 bits: 8 category, 8 response type, 4 severity, 4 urgency
					// and 4 certainty. Example: a length byte of 4 gives 32 bits, and the last 4
					// are skipped.
					if(mLength >= 28 && inStream.available() >= mLength)
					{
						int category = inStream.read(8);					
						mLength = mLength - 8;
						
						// Each code is turned into display text through CMASManager, which is
						// given the application context.
						String categoryStr = CMASManager.getCategoreyByType(category, TeleMessageAppBase.getTeleMessageAppContext());
						cmasObj.setServiceCategory(categoryStr);					
	
						int responseType = inStream.read(8);
						mLength = mLength - 8;
						
						String responseTypeStr = CMASManager.getResponseByType(responseType, TeleMessageAppBase.getTeleMessageAppContext());					
						cmasObj.setResponseType(responseTypeStr);								
	
						
						int severity = inStream.read(4);
						mLength = mLength - 4;
						
						String severityStr = CMASManager.getSeverityByType(severity, TeleMessageAppBase.getTeleMessageAppContext());
						cmasObj.setSeverity(severityStr);								
	
						
						int urgency = inStream.read(4);
						mLength = mLength - 4;
						
						
						String urgencyStr = CMASManager.getUrgencyByType(urgency, TeleMessageAppBase.getTeleMessageAppContext());
						cmasObj.setUrgency(urgencyStr);								
	
						
	
						int certainty = inStream.read(4);
						mLength = mLength - 4;
						
						String certaintyStr = CMASManager.getCertaintyByType(certainty, TeleMessageAppBase.getTeleMessageAppContext());
						cmasObj.setCertinty(certaintyStr);								
	
				
						// Bits the record declares beyond the 28 parsed ones are skipped, so the
						// next read is a record type.
						if(mLength > 0)
							inStream.skip(mLength);
					}
					
				}
				
				break;
				
			case 2:
				
				// identifier, class and expiration record
				if(inStream.available() >= 8)
				{
					int mLength = inStream.read(8);
					
					mLength = (mLength * 8);
					// Needs at least 80 bits: 16 identifier, 8 class, six 8-bit date and time
					// fields and 8 language; any bits past the 80 are skipped after the language.
					if(mLength >= 80 && inStream.available() >= mLength)
					{
						byte[] identifier = inStream.readByteArray(16);
						decodeUserDataPayload(identifier, 2, identifier.length);

						int classType = inStream.read(8);							
						cmasObj.setClassType(classType);
						
						// The year byte counts from 2000, and the month is made zero-based because
						// GregorianCalendar uses 0 for January.
						int year = inStream.read(8) + 2000;
						
						int month = inStream.read(8) - 1;
						
						int day = inStream.read(8);
						
						int hours = inStream.read(8);
						
						int minutes = inStream.read(8);
						
						int seconds = inStream.read(8);
						
						// Built in the device's default time zone, so expireTS is the epoch time
						// of that local moment.
						GregorianCalendar calendar = new GregorianCalendar(year, month, day, hours, minutes, seconds);
						
						long expireTS = calendar.getTimeInMillis();
								
						Date d = calendar.getTime();
						// Date.toLocaleString formats the time using the device locale.
						String expireDat = d.toLocaleString();
						cmasObj.setExpirationTS(expireTS);
						cmasObj.setExpirationDate(expireDat);
						
						
	
						int language = inStream.read(8);
						inStream.skip(mLength - 80);
						
						
						System.out.println(language);
						
					}
				}
				
				break;
				
				default:
					break;
			}
		}
		
		// Takes the id from whichever message identifier was decoded last, whether in this message
		// or an earlier one.
		cmasObj.setCmasMessageId(_messageId);
		
	}
	catch(Exception e){
		Log.e(TAG, "Exception in getCMASData: " + e.getMessage());
		// Any exception throws away the partly filled object, so the CMAS slot ends up null.
		cmasObj = null;
		
	}
	
	
	return cmasObj;
}


/**
 * Consumes the subparameter and returns true only if its length covers the 8-bit response code;
 * the code is read and dropped.
 */
private static boolean decodeUserResponseCode(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;
            int userResponseCode = inStream.read(8);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeUserResponseCode: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Needs one byte: four 1-bit acknowledgement and report flags, then 4 reserved bits. The flags are
 * read but not kept.
 */
private static boolean decodeReplyOption(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;

            boolean userAck = (inStream.read(1) == 1);

            boolean deliveryAck = (inStream.read(1) == 1);
            

            boolean readAck = (inStream.read(1) == 1);
            

            boolean reportReq = (inStream.read(1) == 1);
           

            inStream.skip(4);    // reserved
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeReplyOption: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * The 8-bit count is BCD-decoded and dropped; only the success flag reaches decode.
 */
private static boolean decodeMsgCount(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;

            int numMsgs = cdmaBcdByteToInt((byte)inStream.read(8));
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeMsgCount: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Converts a two-digit packed BCD byte, tens in the high nibble; a nibble above 9 adds nothing.
 * Examples: 0x42 gives 42, 0x4F gives 40 and 0xA5 gives 5. Masking first keeps a negative byte's
 * sign extension out.
 */
public static int cdmaBcdByteToInt(byte b) {
    int ret = 0;
    
    if ((b & 0xF0) <= 0x90) {
        ret = ((b >> 4) & 0x000F) * 10;
    }
    if ((b & 0x0F) <= 0x09) {
        ret += (b & 0x0F);
    }        
    return ret;
}

/**
 * The byte splits into a 2-bit error class and a 6-bit status, both read and dropped.
 */
private static boolean decodeMsgStatus(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;

            int errClass = inStream.read(2);
            int msgStatus = inStream.read(6);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeMsgStatus: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * The time stamp is six bytes, 48 bits, read and discarded; shorter parameters are skipped and
 * return false.
 */
private static boolean decodeMsgCenterTimeStamp(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 48) 
        {
            paramBits -= 48;
            decodeSuccess = true;
            byte[] timestampBytes = inStream.readByteArray(48);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeMsgCenterTimeStamp: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Same layout and handling as the time stamp: 48 bits read when the length allows, then any extra
 * bits skipped.
 */
private static boolean decodeValidityAbs(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 48) 
        {
            paramBits -= 48;
            decodeSuccess = true;
            byte[] validityAbsBytes = inStream.readByteArray(48);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeValidityAbs: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}


/**
 * One byte of relative validity is read and dropped.
 */
private static boolean decodeValidityRel(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;
            int validityRelSec = inStream.read(8);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeValidityRel: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Another 48-bit absolute time, read and discarded.
 */
private static boolean decodeDeferredDeliveryAbs(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 48) 
        {
            paramBits -= 48;
            decodeSuccess = true;
            byte[] timestampBytes = inStream.readByteArray(48);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeDeferredDeliveryAbs: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * One byte of relative deferral is read and dropped.
 */
private static boolean decodeDeferredDeliveryRel(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;
            int deferredDeliveryRelSec = inStream.read(8);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeDeferredDeliveryRel: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}


/**
 * The 2-bit privacy value and 6 filler bits use up the byte; nothing is kept.
 */
private static boolean decodePrivacyIndicator(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;
            int privacy = inStream.read(2);
 
            inStream.skip(6);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodePrivacyIndicator: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * The 8-bit language code is read and dropped.
 */
private static boolean decodeLanguageIndicator(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;
            int language = inStream.read(8);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeLanguageIndicator: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * A 2-bit display mode and 6 reserved bits, read and dropped.
 */
private static boolean decodeDisplayMode(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;

            int displayMode = inStream.read(2);

            inStream.skip(6);       // reserved
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeDisplayMode: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Returns the 2-bit priority as a decimal string from "0" to "3". A length under one byte yields
 * "0", because i keeps its initial value; an exception yields null.
 */
private static String decodePriorityIndicator(BitwiseInputStream inStream) 
{
	String priority = null;
    try 
    {
        int paramBits = (inStream.read(8) * 8);
        int i = 0;
        if (paramBits >= 8) 
        {
            paramBits -= 8;
            i = inStream.read(2);
 
            inStream.skip(6);
        }
        inStream.skip(paramBits);
        
        priority = "" + i;
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodePriorityIndicator: " + ex.getMessage() + ", returning null");
    }
    return priority;
}


/**
 * A 2-bit alert priority plus 6 reserved bits, read and dropped.
 */
private static boolean decodeMsgDeliveryAlert(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 8) 
        {
            paramBits -= 8;
            decodeSuccess = true;
            int alertPriority = inStream.read(2);
 
            inStream.skip(6);       // reserved
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeMsgDeliveryAlert: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}

/**
 * Needs 16 bits; the big-endian index is built and dropped.
 */
private static boolean decodeDepositIndex(BitwiseInputStream inStream) 
{
    boolean decodeSuccess = false;
    try 
    {
        int paramBits = (inStream.read(8) * 8);

        if (paramBits >= 16) 
        {
            paramBits -= 16;
            decodeSuccess = true;
            int depositIndex = inStream.read(8) << 8;
            depositIndex |= inStream.read(8);
        }
        inStream.skip(paramBits);
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeDepositIndex: " + ex.getMessage() + ", returning false");
        decodeSuccess = false;
    }
    return decodeSuccess;
}
/**
 * Copies the first numFields bytes of userData, or twice that for UNICODE_16, and decodes them
 * with the decoder for the encoding, starting at offset. Encodings without a case here return
 * null.
 */
private static String decodeUserDataPayload(byte[] userData, int encoding, int numFields) 
{
    String decodeResult = null;

    try {
        // if there is a user data header, start decoding after it.
        int offset = 0;
        if (_hasUserDataHeader) 
        {
            int headerLength = userData[0] & 0xFF;
            // The offset skips the length byte plus the header; for example, a header length of 3
            // gives an offset of 4.
            offset += headerLength + 1;
            
            byte[] headerData = new byte[headerLength];
            System.arraycopy(userData, 1, headerData, 0, headerLength);
        }

        byte[] origBytes = new byte[encoding == ENCODING_UNICODE_16 ? numFields * 2 : numFields];
        // The copy is limited to the shorter array. If origBytes is longer than the available bytes, the
        // tail of origBytes stays zero.
        System.arraycopy(userData, 0, origBytes, 0, origBytes.length < userData.length ? origBytes.length : userData.length);
        switch (encoding) 
        {
            case ENCODING_OCTET:
                decodeResult = decodeLatin(origBytes, offset, numFields);
                break;

            case ENCODING_IA5:
            case ENCODING_7BIT_ASCII:
                decodeResult = StringUtils.decode7bitAscii(origBytes, offset, numFields);
                break;

            case ENCODING_UNICODE_16:
                decodeResult = decodeUtf16(origBytes, offset, numFields);
                break;

            case ENCODING_LATIN:
                decodeResult = decodeLatin(origBytes, offset, numFields);
                break;

            case ENCODING_GSM_7BIT_ALPHABET:
                decodeResult = decode7bitGsm(origBytes, offset, numFields);
                break;
        }
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeUserDataPayload: " + ex.getMessage() + ", returning null");
        decodeResult = null;
    }
    
    return decodeResult;
}
private static String decodeLatin(byte[] data, int offset, int numFields) 
{
    String decodeResult;
    try 
    {
        // Decodes numFields - offset bytes from offset; for example, 10 fields with an offset of 4
        // give 6 characters. An offset past numFields throws and gives null.
        decodeResult = new String(data, offset, numFields - offset, "ISO-8859-1");
    } 
    catch (UnsupportedEncodingException ex) 
    {
        Log.e(TAG, "java.io.UnsupportedEncodingException exception in decodeLatin: " + ex.getMessage() +
         ", returning null");
        decodeResult = null;
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeLatin: " + ex.getMessage() + ", returning null");
        decodeResult = null;
    }
    return decodeResult;
}
private static String decodeUtf16(byte[] data, int offset, int numFields) 
{
    String decodeResult;
    try 
    {
        // An odd offset is rounded up to whole 16-bit words before subtracting. Example: 5 fields
        // with an offset of 3 gives padding 1 and 3 words, so 6 bytes are decoded starting at
        // index 3.
        int padding = offset % 2; // correct for 16 bit starting alignment
        numFields -= (offset + padding) / 2; // num 16 bit words
    
        decodeResult = new String(data, offset, numFields * 2, "utf-16be");
    } 
    catch (UnsupportedEncodingException ex) 
    {
        Log.e(TAG, "java.io.UnsupportedEncodingException exception in decodeUtf16: " +
         ex.getMessage() + ", returning null"); ex.printStackTrace();
        decodeResult = null;
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeUtf16: " + ex.getMessage() + ", returning null"); ex.printStackTrace();
        decodeResult = null;
    }
    return decodeResult;
}

private static String decode7bitGsm(byte[] data, int offset, int numFields) 
{
	return null;
}

/**
 * Decodes numFields bytes from offset as UTF-8, or returns null if they lie outside data.
 */
private static String decodeUtf8(byte[] data, int offset, int numFields) 
{
    String decodeResult;
    try 
    {
        decodeResult = new String(data, offset, numFields, "UTF-8");
    } 
    catch (UnsupportedEncodingException ex) 
    {
        Log.e(TAG, "java.io.UnsupportedEncodingException exception in decodeUtf8: " + ex.getMessage() +
         ", returning null"); ex.printStackTrace();
        decodeResult = null;
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "Exception in decodeUtf8: " + ex.getMessage() + ", returning null"); ex.printStackTrace();
        decodeResult = null;
    }
    return decodeResult;
}

}
