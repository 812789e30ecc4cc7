/*
 * Picks a location provider once when constructed, preferring GPS over network. It stores the last
 * known fix in Current and keeps it updated through a listener until destroy is called. Distance
 * and bounding-box helpers use Current when no location is given, and fall back to
 * Double.MAX_VALUE or the whole globe while no fix exists. Type and ErrorMessage report which
 * provider was chosen, or that none was enabled.
 */
package com.bravorix.PasswordManager.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.bravorix.PasswordManager.Rectangle;

import java.util.List;

public class LocationHelper {
	private static final double EARTH_RADIUS = 6378137.0;

	public int Type = 0;// 0 未定义,1 GPS,2 NETWORK
	public String ErrorMessage = "";
	public Location Current = null;
	private String locationProvider;
	private LocationManager locationManager;

	public LocationHelper(Context context, int time) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			locationProvider = LocationManager.GPS_PROVIDER;// 高精度
			this.Type = 1;
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			locationProvider = LocationManager.NETWORK_PROVIDER;// 低精度
			this.Type = 2;
		} else {
			this.Type = 0;
			this.ErrorMessage = "没有可用的位置提供器";
			return;
		}
		// May be null if the provider has no earlier fix; Current then stays null until the first
		// update arrives.
		this.Current = locationManager.getLastKnownLocation(locationProvider);
		// A time of 0 means 3000 ms; updates also need at least 1 metre of movement.
		locationManager.requestLocationUpdates(locationProvider,
				time == 0 ? 3000 : time, 1, locationListener);
	}

	/**
	 * Haversine distance in metres, taking longitude before latitude and rounding to four
	 * decimals. Two equator points one degree of longitude apart give an angle of 0.0174533 rad,
	 * times 6378137, which is about 111319.49 m.
	 */
	public double getDistance(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		double radLat1 = rad(latitude1);
		double radLat2 = rad(latitude2);
		double latitudeDiff = radLat1 - radLat2;
		double longitudeDiff = rad(longitude1) - rad(longitude2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latitudeDiff / 2),
				2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(longitudeDiff / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	public double getDistance(double longitude1, double latitude1) {
		return this.Current != null ? this.getDistance(longitude1, latitude1,
				this.Current.getLongitude(), this.Current.getLatitude())
				: Double.MAX_VALUE;
	}

	public Rectangle getNearRect(Location location, int meter) {
		Rectangle rectangle = new Rectangle();
		// The same degree offset is applied to both longitude and latitude: 1000 m gives
		// 1000/30.887/3600, about 0.008993 degrees each way.
		double _degrees = meter / 30.887 / 3600;
		rectangle.lonFrom = location.getLongitude() - _degrees;
		rectangle.lonTo = location.getLongitude() + _degrees;
		rectangle.latFrom = location.getLatitude() - _degrees;
		rectangle.latTo = location.getLatitude() + _degrees;
		return rectangle;
	}

	public Rectangle getNearRect(int meter) {
		Rectangle rectangle;
		if (this.Current != null)
			rectangle = getNearRect(this.Current, meter);
		else {
			// With no fix yet, the box covers every valid longitude and latitude, so nothing is
			// filtered out.
			rectangle = new Rectangle();
			rectangle.lonFrom = -180;
			rectangle.lonTo = 180;
			rectangle.latFrom = -90;
			rectangle.latTo = 90;
		}
		return rectangle;
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Each update replaces Current, which both getDistance and getNearRect read.
			Current = location;
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle arg2) {

		}
	};

	/**
	 * Stops the updates registered in the constructor; after this Current no longer changes.
	 */
	public void destroy() {
		if (this.locationManager != null)
			this.locationManager.removeUpdates(this.locationListener);
	}
}
