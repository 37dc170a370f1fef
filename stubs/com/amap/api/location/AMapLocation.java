// Stand-in for AMap's AMapLocation (com.amap.api.location): a Location with its city and an outcome code.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/**
 * On success the coordinates of the fix, the city name (e.g. "杭州市") and error code 0; on failure
 * no coordinates, a null city and a nonzero error code.
 */
public class AMapLocation extends Location {

	private final String city;
	private final AMapLocException exception;

	AMapLocation(Location fix, String city) {
		super(fix);
		this.city = city;
		this.exception = new AMapLocException(0, "success");
	}

	AMapLocation(String provider, int errorCode, String errorMessage) {
		super(provider);
		this.city = null;
		this.exception = new AMapLocException(errorCode, errorMessage);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public String getCity() {
		return city;
	}
}
