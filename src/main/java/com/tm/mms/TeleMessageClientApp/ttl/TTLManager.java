/*
 * Records a message's expiry data in the settings content provider and tracks, in memory, which
 * recorded entry expires first. insertTTL does its work on a new thread: it computes the expiry as
 * receive time plus the configured TTL, inserts a row, then under a shared static lock replaces
 * the static earliest entry if the new one expires sooner. getCount and deleteNextTTL return 0,
 * getNextTTL returns null and updateTTL does nothing, so nextTTLData is only ever written by
 * insertTTL.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.ContentValues;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class TTLManager {

    /**
     * Holds the four values of one entry; the fields are set only by the constructor and read
     * through getters.
     */
    private class TTLData
    {
        private String messageID;
        private long timeReceived;
        private long TTL;
        private long expirationDate;

        public String getMessageID()
        {
            return messageID;
        }

        public long getTimeReceived()
        {
            return timeReceived;
        }

        public long getTTL()
        {
            return TTL;
        }

        public long getExpirationDate()
        {
            return expirationDate;
        }

        public TTLData(String messageID, long timeReceived, long TTL, long expirationDate)
        {
            this.messageID = messageID;
            this.timeReceived = timeReceived;
            this.TTL = TTL;
            this.expirationDate = expirationDate;
        }
    }

    //the entry that expires first (its expirationDate is the closest).
    private static TTLData nextTTLData = null;

    /**
     * Static so every TTLManager instance guards the same static nextTTLData.
     */
    private final static Object lockObj = new Object();

    private int getCount(Context context) {
        return 0;
    }

    public void insertTTL(final Context context, final String messageID)
    {
        // Each call starts its own thread, so the caller does not wait on settings or the
        // provider, and concurrent inserts may finish in any order.
        new Thread(new Runnable() {
            public void run() {
                long receivedServerTime = 0;//todo: get it.
                long ttlMS = ServerSettings.getInstance(context).getTTLMs();
                // receivedServerTime is 0, so the expiry equals the TTL itself: a TTL of 60,000 ms
                // gives a ttd_date of 60,000.
                long expirationDate = receivedServerTime + ttlMS;

                ContentValues cVals = new ContentValues();
                cVals.put("message_id", messageID);
                cVals.put("received_date", receivedServerTime);
                cVals.put("ttl", ttlMS);
                cVals.put("ttd_date", expirationDate);

                SqliteWrapper.insert(context, context.getContentResolver(), TMContentProvider.SETTINGS_CONTENT_URI , cVals);
                // Read and replace happen under one lock so two threads cannot both compare
                // against the old minimum; a tie keeps the existing entry because the test is
                // strict.
                synchronized(lockObj){
                    if (nextTTLData == null || expirationDate < nextTTLData.getExpirationDate())
                    {
                        nextTTLData = new TTLData(messageID,receivedServerTime,ttlMS,expirationDate);
                    }
                }


            }
        }).start();
    }

    public static int deleteNextTTL()
    {
        return 0;
    }

    public static void updateTTL()
    {

    }

    private TTLData getNextTTL()
    {
        return null;
    }
}
