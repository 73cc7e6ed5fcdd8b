/*
 * Gets a device location from the enabled providers and pushes it to registered IlocationNotified
 * listeners. startGettingLocation subscribes to GPS at once and to every other enabled provider
 * after a delay, unless a fix has already arrived by then. The first onLocationChanged marks
 * further provider requests unneeded, but updates keep flowing until stopGettingLocation removes
 * them. Listeners sit in a CopyOnWriteArrayList, so they can register or unregister while a
 * notification loop is running.
 */
package com.tm.mms.TeleMessageClientApp.utils.locationutils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationFetcher implements LocationListener {
    /**
     * Milliseconds that GPS gets alone before the other providers are also asked for updates.
     */
    private static final int GPS_DELAY = 10000;
    
    private Context _context;
    private LocationManager _locationManager;
    private List<String> _providers;
    private CopyOnWriteArrayList<IlocationNotified> _notifyLocationTo;
    /**
     * Set by the first fix or by stopGettingLocation; the delayed runnable checks it to skip
     * subscribing to the remaining providers.
     */
    private boolean _locationIsNotNeeded;

	public LocationFetcher(Context context) {
		_context = context;
		_notifyLocationTo = new CopyOnWriteArrayList<IlocationNotified>();
		_locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed; the passive provider is dropped since it only relays
		// fixes other requests produce.
		_providers = _locationManager.getProviders(true );
		if (_providers.contains(LocationManager.PASSIVE_PROVIDER)) {
			_providers.remove(LocationManager.PASSIVE_PROVIDER);
		}
		_locationIsNotNeeded = false;
	}
	
	public void registerLocationNotify(IlocationNotified location) {
		_notifyLocationTo.add(location);
	}
	
	public void unregisterLocationNotify(IlocationNotified location) {
		_notifyLocationTo.remove(location);
	}
	
	public List<String> getAllAvailableProviders() {
		_providers = _locationManager.getProviders(true);
		if (_providers.contains(LocationManager.PASSIVE_PROVIDER)) {
			_providers.remove(LocationManager.PASSIVE_PROVIDER);
		}
		return _providers;
	}
	
	public int getNumberOfAvailableProviders() {
		getAllAvailableProviders();
		return _providers != null ? _providers.size() : 0;
	}
	
	public void startGettingLocation() {
		// Stays 0 when GPS is not enabled, so the other providers are requested on the next pass
		// of this thread's looper instead of after 10000 ms.
		long delay = 0;
		_locationIsNotNeeded = false;
		getAllAvailableProviders();
		if (_providers.contains(LocationManager.GPS_PROVIDER)) {
			_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			delay = GPS_DELAY;
		}
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!_locationIsNotNeeded) {
					// Reads the _providers field when the runnable fires, so it sees the list
					// refreshed at the end of this method rather than the one captured here.
					for (String provider : _providers) {
						if (!provider.equals(LocationManager.GPS_PROVIDER)) {
							_locationManager.requestLocationUpdates(provider, 0, 0, LocationFetcher.this);
						}
					}
				}
			}
		}, delay);
		getAllAvailableProviders();
	}

	public boolean startGettingLocationFromSpecificProvider(String provider) {
		boolean succeeded = false;
		getAllAvailableProviders();
		if (_providers.contains(provider)) {
			_locationManager.requestLocationUpdates(provider, 0, 0, LocationFetcher.this);
			succeeded = true;
		}
		return succeeded;
	}

	public void stopGettingLocation() {
		_locationIsNotNeeded = true;
		_locationManager.removeUpdates(this);
	}
	
	public Location getLastKnownLocation() {
		// -1 marks a provider with no cached fix, because a real accuracy value is never negative.
		float gpsAccuracy = -1;
		float networkAccuracy = -1;
		Location gpsLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if(gpsLocation != null) {
			gpsAccuracy = gpsLocation.getAccuracy();
		}
		if(networkLocation != null) {
			networkAccuracy = networkLocation.getAccuracy();
		}
		
		if(gpsAccuracy != -1 && networkAccuracy == -1) {
			return gpsLocation;
		}
		else if(networkAccuracy != -1 && gpsAccuracy == -1) {
			return networkLocation;
		}
		else if(networkAccuracy == -1 && gpsAccuracy == -1) {
			return null;
		}
		else {
			// A smaller accuracy radius wins, e.g. GPS at 5 m against network at 30 m returns the
			// GPS fix. A fix reporting accuracy 0 counts as present and beats any positive value.
			return gpsAccuracy < networkAccuracy ? gpsLocation : networkLocation;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		_locationIsNotNeeded = true;
		for (IlocationNotified locationListener : _notifyLocationTo) {
			locationListener.notifyLocationChanged(location);
		}	
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		getAllAvailableProviders();
		// The passive provider is never counted, so listeners hear that all providers are disabled
		// once GPS, network and the others are all off.
		if (getNumberOfAvailableProviders() == 0) {
			for (IlocationNotified locationListener : _notifyLocationTo) {
				locationListener.notifyAllProvidersAreDisabled();
			}
		}
	}
}
