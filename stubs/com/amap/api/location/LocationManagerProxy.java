// Stand-in for AMap's LocationManagerProxy (com.amap.api.location): location from the framework's LocationManager (network provider), city from Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the framework for a fix and hands the listener an AMapLocation on the main thread.
 * Error codes: 0 success; {@link #ERROR_NO_PROVIDER} no usable location provider (missing,
 * disabled or not permitted); {@link #ERROR_NO_FIX} no fix within {@link #FIX_TIMEOUT_MS} and no
 * last known location; {@link #ERROR_NO_CITY} the place could not be turned into a city name.
 * The city comes from the fix's {@link #EXTRA_CITY} extra when present, otherwise from Geocoder
 * (locality, else sub-admin area, else admin area).
 */
public class LocationManagerProxy {

	public static final int ERROR_NO_PROVIDER = 1;
	public static final int ERROR_NO_FIX = 2;
	public static final int ERROR_NO_CITY = 3;
	public static final long FIX_TIMEOUT_MS = 30 * 1000;

	/** Location extra that may carry the city name of a fix (mock / test providers). */
	public static final String EXTRA_CITY = "city";

	/** The provider name callers use for network positioning. */
	private static final String LBS = "lbs";

	private final Context context;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A proxy over this context's LocationManager (a light object; each call gives a new one). */
	public static LocationManagerProxy getInstance(Context context) {
		Context app = context.getApplicationContext();
		return new LocationManagerProxy(app != null ? app : context);
	}

	/** Whether later requests also listen to GPS (off by default: network only). */
	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/**
	 * Requests locations for listener.
	 *
	 * @param provider    "lbs" (network positioning) or a framework provider name
	 * @param minTime     below 0: one fix only, then the request ends; otherwise the minimum time
	 *                    in ms between updates, which go on for as long as the process lives
	 * @param minDistance minimum distance in m between updates (not used for one fix)
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		List<String> providers = new ArrayList<String>();
		providers.add(LBS.equals(provider) || provider == null ? LocationManager.NETWORK_PROVIDER : provider);
		if (gpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		Request request = new Request(listener, minTime < 0, providers);
		request.start(Math.max(0, minTime), Math.max(0, minDistance));
	}

	/** One request: framework updates in, AMapLocations out. */
	private final class Request implements LocationListener {
		private final AMapLocationListener listener;
		private final boolean once;
		private final List<String> providers;
		private boolean done;

		private final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				if (done) {
					return;
				}
				finish();
				Location last = lastKnown();
				if (last != null) {
					resolveCity(last);
				} else {
					deliver(error(ERROR_NO_FIX, "no location fix"));
				}
			}
		};

		Request(AMapLocationListener listener, boolean once, List<String> providers) {
			this.listener = listener;
			this.once = once;
			this.providers = providers;
		}

		void start(long minTime, float minDistance) {
			boolean listening = false;
			if (locationManager != null) {
				for (String p : providers) {
					try {
						if (locationManager.isProviderEnabled(p)) {
							locationManager.requestLocationUpdates(p, minTime, minDistance, this, Looper.getMainLooper());
							listening = true;
						}
					} catch (SecurityException e) {
						// no location permission: treated like a missing provider
					} catch (IllegalArgumentException e) {
						// unknown provider
					}
				}
			}
			if (!listening) {
				done = true;
				final AMapLocation failure = error(ERROR_NO_PROVIDER, "no location provider available");
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLocationChanged(failure);
					}
				});
				return;
			}
			if (once) {
				mainHandler.postDelayed(timeout, FIX_TIMEOUT_MS);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (done || location == null) {
				return;
			}
			if (once) {
				finish();
			}
			resolveCity(location);
		}

		private void finish() {
			done = true;
			mainHandler.removeCallbacks(timeout);
			try {
				locationManager.removeUpdates(this);
			} catch (RuntimeException e) {
				// already gone
			}
		}

		private Location lastKnown() {
			Location best = null;
			for (String p : providers) {
				try {
					Location l = locationManager.getLastKnownLocation(p);
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				} catch (RuntimeException e) {
					// not permitted or unknown provider
				}
			}
			return best;
		}

		private AMapLocation error(int code, String message) {
			return new AMapLocation(providers.get(0), code, message);
		}

		/** Looks up the city of a fix off the main thread, then delivers the result. */
		private void resolveCity(final Location fix) {
			// A fix that already names its city (extra "city", as a mock or test provider may set)
			// needs no lookup.
			String named = fix.getExtras() != null ? firstNonEmpty(fix.getExtras().getString(EXTRA_CITY)) : null;
			if (named != null) {
				deliver(new AMapLocation(fix, named));
				return;
			}
			if (!Geocoder.isPresent()) {
				deliver(error(ERROR_NO_CITY, "no geocoder on this device"));
				return;
			}
			final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			if (Build.VERSION.SDK_INT >= 33) {
				try {
					geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1, new Geocoder.GeocodeListener() {
						@Override
						public void onGeocode(List<Address> addresses) {
							deliver(result(fix, addresses));
						}

						@Override
						public void onError(String errorMessage) {
							deliver(error(ERROR_NO_CITY, "geocoder: " + errorMessage));
						}
					});
				} catch (Exception e) {
					deliver(error(ERROR_NO_CITY, "geocoder: " + e));
				}
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						AMapLocation result;
						try {
							result = result(fix, geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1));
						} catch (Exception e) {
							result = error(ERROR_NO_CITY, "geocoder: " + e);
						}
						deliver(result);
					}
				}, "LocationManagerProxy-geocoder").start();
			}
		}

		private AMapLocation result(Location fix, List<Address> addresses) {
			if (addresses != null) {
				for (Address a : addresses) {
					String city = firstNonEmpty(a.getLocality(), a.getSubAdminArea(), a.getAdminArea());
					if (city != null) {
						return new AMapLocation(fix, city);
					}
				}
			}
			return error(ERROR_NO_CITY, "no city for this place");
		}

		/** Hands the result to the listener on the main thread. */
		private void deliver(final AMapLocation location) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLocationChanged(location);
				}
			});
		}
	}

	private static String firstNonEmpty(String... values) {
		for (String v : values) {
			if (v != null && v.trim().length() > 0) {
				return v.trim();
			}
		}
		return null;
	}
}
