/*
 * Holds only an empty nested PhoneNumber class, with no members.
 */
package com.android.internal.util;

public class Phonenumber {

    public static class PhoneNumber {
    }

}
