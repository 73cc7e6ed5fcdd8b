/*
 * Pairs a country name with its enterprise numbers, and sorts entries by name with the "All
 * Countries" entry first.
 */
package com.tm.mms.TeleMessageClientApp.utils;

public class EnterpriseNumber implements Comparable<EnterpriseNumber> {

    private String        mCountryName;
    private String[]      mEnterpriseNumbers;

    public EnterpriseNumber( String countryName, String[] enterpriseNumbers ) {
        mCountryName        = countryName;
        mEnterpriseNumbers  = enterpriseNumbers;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String[] getEnterpriseNumbers() {
        return mEnterpriseNumbers;
    }

    public int compareTo( EnterpriseNumber another ) {
        // "All Countries" wins as either operand; otherwise names compare case-sensitively, so
        // "Canada" sorts before "France".
        return mCountryName.equals( "All Countries" ) ? -1 : another.getCountryName().equals( "All Countries" ) ? 1 : mCountryName.compareTo( another.getCountryName() );
    }

}
