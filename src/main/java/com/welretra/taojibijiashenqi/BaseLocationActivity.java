package com.welretra.taojibijiashenqi;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * Screens that need the device's position: the fix arrives in onReceiveLocation on the main
 * thread; when none can be had, null or a fix whose getLocType is not a GPS, network or offline one.
 */
public abstract class BaseLocationActivity extends BaseActivity implements BDLocationListener {

	private LocationClient mLocationClient;

	protected void onStartLocation() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(this);
		}
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	protected void onStopLocation() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	/**
	 * Asks for a new fix, starting location again after onStopLocation.
	 */
	protected void requestLocation() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else {
			onStartLocation();
		}
	}

	/**
	 * Whether the SDK's report is a fix: by GPS, by network or offline. Any other type has failed
	 * and gives no position.
	 */
	protected static boolean isFix(BDLocation location) {
		return location != null && (location.getLocType() == BDLocation.TypeGpsLocation
				|| location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeOffLineLocation);
	}

	@Override
	public abstract void onReceiveLocation(BDLocation location);
}
