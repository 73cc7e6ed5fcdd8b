/*
 * Handles message bodies in which "~~" marks an answer choice to the end of its line. One method
 * numbers the choices in the text; the other extracts their texts as a list.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiChoiceParser {
    private static MultiChoiceParser sInstance = null;

    private MultiChoiceParser() {
    }

    /**
     * Created on the first call and reused after that.
     */
    public static MultiChoiceParser getInstance() {
        if( sInstance == null ) {
            sInstance = new MultiChoiceParser();
        }

        return sInstance;
    }

    /**
     * For each "~~" line found in the original body, the first remaining "~~" is replaced with a
     * running number and colon. For example, "Q\n~~Yes\n~~No" becomes "Q\n1:Yes\n2:No".
     */
    public String getMultiChoiceString( String theMessageBody ) {
        Pattern aPattern = Pattern.compile( "~~.*$", Pattern.MULTILINE );
        Matcher aMatcher = aPattern.matcher( theMessageBody );

        final Pattern oParsPattern = Pattern.compile( "~~" );
        Matcher oMatcher;
        int aCount = 1;

        while( aMatcher.find() ) {
            final String pReplace = String.format( "%d:", aCount );

            // Rescans the updated body, because the earlier markers have already been replaced, so
            // the first match is always the next unnumbered one.
            oMatcher = oParsPattern.matcher( theMessageBody );
            oMatcher.find();
            theMessageBody = oMatcher.replaceFirst( pReplace );

            aCount++;
        }

        return theMessageBody;
    }

    /**
     * Returns the text after the first "~~" to the end of each line that has one; for example,
     * "~~Yes" gives "Yes". A null body gives an empty list.
     */
    public ArrayList<String> getMultiChoiceOptions( String theMessageBody ) {
        final ArrayList<String> oArrayList = new ArrayList<String>();

        if( theMessageBody != null ) {
            final Pattern oPattern = Pattern.compile( "~~.*$", Pattern.MULTILINE );
            Matcher oMatcher = oPattern.matcher( theMessageBody );
            String pSuspect;

            while( oMatcher.find() ) {
                pSuspect = oMatcher.group();
                pSuspect = pSuspect.replaceFirst( "~~", "" );

                oArrayList.add( pSuspect );
            }
        }

        return oArrayList;
    }

}
