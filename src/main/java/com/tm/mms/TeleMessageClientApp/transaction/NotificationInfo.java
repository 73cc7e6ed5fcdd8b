/*
 * Holds what one notification shows: description, ticker, time in milliseconds, title and thread
 * id, plus a boolean flag read and written through getTtl and setTtl. The time and thread id are
 * fixed by the constructor. The description, ticker, title and flag can be changed afterwards.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

public class NotificationInfo {
    private String mDescription;
    private CharSequence mTicker;
    private long mTimeMillis;
    private String mTitle;
    /**
     * Starts false and is not set by the constructor; only setTtl changes it.
     */
    private boolean ttlCount = false;
    private long threadId;


    public NotificationInfo(String description,
                            CharSequence ticker, long timeMillis, String title, long threadId) {
        mDescription = description;
        mTicker = ticker;
        mTimeMillis = timeMillis;
        mTitle = title;
        this.threadId = threadId;
    }

    public String getDescription() {
        return mDescription;
    }

    public CharSequence getTicker() {
        return mTicker;
    }

    public long getTimeMillis() {
        return mTimeMillis;
    }

    public String getTitle() {
        return mTitle;
    }
    
    public long getThreadId(){
        return threadId;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
    
    public void setTicker(CharSequence ticker) {
        mTicker = ticker;
    }
    
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTtl(boolean ttl) {
        ttlCount = ttl;
    }

    public boolean getTtl() {
        return ttlCount;
    }
}
