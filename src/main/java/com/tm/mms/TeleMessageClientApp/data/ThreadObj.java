/*
 * Holds the per-conversation settings of one message thread: its ids, lock, notification sound,
 * mute, hide, block flags and phone number. It is a plain data holder; the constructor fills most
 * fields, and individual setters change them later. getSound is the only accessor that alters a
 * value on the way out.
 */
package com.tm.mms.TeleMessageClientApp.data;

public class ThreadObj {


	private long _threadId;
	private long _id;
	private long _nativeThreadId;

	/**
	 * The initializer is overwritten, because the constructor always assigns mLocked.
	 */
	private long mLocked = 0;
	private String mSound;
	private long mhide;
	private long mMute;
    private long mBlock;

    private String mPhoneNumber;
	
	/**
	 * The argument order differs from the field order (id and block come last), so callers must
	 * match this signature exactly.
	 */
	public ThreadObj(long threadId, long nativeThreadId, long locked, String sound, long mute,  String phoneNumber, long id, long block)
	{
		_threadId = threadId;
		_nativeThreadId = nativeThreadId;
		mLocked = locked;
		mSound = sound;
		mMute = mute;
		mPhoneNumber = phoneNumber;
		// Hide is not a constructor parameter and always starts at 0 until setHide is called.
		mhide = 0;
		_id = id;
        mBlock = block;
	}
	
	public long getThreadId() 
	{
		return _threadId;
	}

	public long getNativeThreadId() 
	{
		return _nativeThreadId;
	}

	public long getLocked() 
	{
		return mLocked;
	}

	public String getSound() 
	{
		// A null sound falls back to the system notification-sound URI, so callers always get a
		// non-null string.
		return mSound == null ? "content://settings/system/notification_sound" : mSound;
	}

	public long getMute() 
	{
		return mMute;
	}



	public void setMute(long l) 
	{
		
	    mMute = l;
	}

	public String getPhoneNumber() 
	{
		return mPhoneNumber;
	}

	public void setPhoneNumber(String s) 
	{
		
	    mPhoneNumber = s;
	}

	public void set_threadId(long _threadId) {
		this._threadId = _threadId;
	}

	public void setNativeThreadId(long _nativeThreadId) {
		this._nativeThreadId = _nativeThreadId;
	}

	public void setmLocked(long mLocked) {
		this.mLocked = mLocked;
	}

	public void setmSound(String mSound) {
		this.mSound = mSound;
	}
	
	
	public long getHide() 
	{
		return mhide;
	}

	public void setHide(long hide) 
	{
		
	    mhide = hide;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

    public long getBlock() {
        return mBlock;
    }

    public void setBlock(long blockCalls) {
        mBlock = blockCalls;
    }
}
