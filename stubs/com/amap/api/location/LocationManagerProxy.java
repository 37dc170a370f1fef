// Stand-in for AMap's LocationManagerProxy (com.amap.api.location): location from the framework's LocationManager (network provider), city from Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Asks the framework's network provider for one fix and hands the listener an AMapLocation on
 * the main thread. Error codes: 0 success; 1 no usable provider; 3 no city for the place.
 * The city comes from the fix's {@link #EXTRA_CITY} extra when present, otherwise from Geocoder.
 */
public class LocationManagerProxy {

	/** Location extra that may carry the city name of a fix (mock / test providers). */
	public static final String EXTRA_CITY = "city";

	private final Context context;
	private final LocationManager locationManager;

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	/** Network positioning only, whatever is asked: the one caller turns GPS off. */
	public void setGpsEnable(boolean enable) {
	}

	/** One fix from the network provider ("lbs"); the caller asks for one only (minTime -1). */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String network = LocationManager.NETWORK_PROVIDER;
		try {
			if (locationManager != null && locationManager.isProviderEnabled(network)) {
				locationManager.requestLocationUpdates(network, 0, 0, new LocationListener() {
					@Override
					public void onLocationChanged(Location fix) {
						locationManager.removeUpdates(this);
						listener.onLocationChanged(withCity(fix));
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, Looper.getMainLooper());
				return;
			}
		} catch (SecurityException e) {
			// no location permission: as without a provider
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(new AMapLocation(LocationManager.NETWORK_PROVIDER, 1, "no location provider"));
			}
		});
	}

	private AMapLocation withCity(Location fix) {
		String city = fix.getExtras() != null ? fix.getExtras().getString(EXTRA_CITY) : null;
		if (city == null && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					city = addresses.get(0).getLocality();
				}
			} catch (Exception e) {
				// no answer from the geocoder: no city
			}
		}
		return city == null ? new AMapLocation(fix.getProvider(), 3, "no city for this place") : new AMapLocation(fix, city);
	}
}
