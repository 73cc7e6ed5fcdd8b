/*
 * Estimates the server's clock as a singleton. It pairs a server timestamp with the
 * elapsedRealtime reading taken with it and extrapolates by the boot-clock time since then. Until
 * the server answers, the pair is the local wall clock at creation. Each getAsyncServerTime call
 * starts a new request if no answer has arrived yet and none is pending.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class ServerTimeManager implements ITMRequest{

	private static ServerTimeManager instance = null;
	private long _serverTime = -1;
	private long _timeSinceLastBoot = -1;
	private boolean _updatedServerTime = false;
	private long _serverOffset = -1;
	private TMRequest serverTimeRequest;
	private Context _context;
	
	
	private ServerTimeManager()
	{	
		
	}
	
	private ServerTimeManager(Context context)
	{
		serverTimeRequest = TMNetworkManager.getInstance().getCurrentTimeRequest(context, this);
		_timeSinceLastBoot = SystemClock.elapsedRealtime();
		_serverTime = System.currentTimeMillis();
		_context = context; 
	}
	
	public static synchronized ServerTimeManager get(Context context)
	{
		if(instance == null)
		{
			// Only the first caller's context is kept; later calls ignore theirs.
			instance = new ServerTimeManager(context);
		}
		return instance;
	}

	@Override
	public void onSuccess(TMRequest request, Object res) 
	{
		try
		{
			serverTimeRequest = null;
			// The result is read as Long[], with [0] as the boot-elapsed time and [1] as the
			// server time. Any other shape is caught and leaves the old pair unchanged, and
			// because the request is already null, the next read retries.
			Long[] times = (Long[])res;
			_serverTime = times[1];
			_timeSinceLastBoot = times[0];
			_updatedServerTime = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void onFailure(TMRequest request, Object res) 
	{
		// Clearing the request lets the next getAsyncServerTime call retry.
		serverTimeRequest = null;
	}
	
	public long getAsyncServerTime()
	{
		if(!_updatedServerTime && serverTimeRequest == null)
		{
			serverTimeRequest = TMNetworkManager.getInstance().getCurrentTimeRequest(_context, this);
		}
		
		// Example: a server time of 1,000,000 recorded at elapsed 5,000, read at elapsed 8,000,
		// gives 1,003,000.
		return _serverTime + (SystemClock.elapsedRealtime() - _timeSinceLastBoot);
	}
	
	public long getServerOffsetTime()
	{
		// Positive when the estimated server clock is ahead of the device's wall clock.
		return  getAsyncServerTime() - System.currentTimeMillis();
	}

}
