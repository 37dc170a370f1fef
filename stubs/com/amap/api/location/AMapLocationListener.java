// Stand-in for AMap's AMapLocationListener (com.amap.api.location): a LocationListener that also gets AMapLocation results.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	/** The result of a request: a fix with its city, or an error (getAMapException().getErrorCode() != 0). */
	void onLocationChanged(AMapLocation location);
}
