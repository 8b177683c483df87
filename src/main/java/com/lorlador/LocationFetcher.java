/*
 * Runs once on its own thread to find a usable location provider, trying coarse accuracy and then
 * fine accuracy. It caches the provider's last known fix in a static field. It then registers a
 * listener on the main looper that replaces that field with each new fix. getLocationString reads
 * the field as "latitude,longitude", or returns an empty string while no fix is cached.
 */
package com.lorlador;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class LocationFetcher extends Thread {

    Context context;
    /**
     * Shared by every instance and by the listener: it is written on the fetcher thread and on the
     * main looper, and read by getLocationString.
     */
    private static Location lastLocation;
    
    LocationFetcher(Context context) {
        this.context = context;
    }

    public void run() {
        LocationManager lm = null;
        String provider = null;
        //find coarse location provider
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria cri = new Criteria();
            cri.setAccuracy(Criteria.ACCURACY_COARSE);
            cri.setAltitudeRequired(false);
            cri.setBearingRequired(false);
            cri.setCostAllowed(true);
            // With enabledOnly set to true, getBestProvider returns only an enabled provider, or
            // null when none fits; a null result lets the fine-accuracy attempt below run.
            provider = lm.getBestProvider(cri, true);
        }

        //try find fine location provider
        if (
                provider == null &&
                        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria cri = new Criteria();
            cri.setAccuracy(Criteria.ACCURACY_FINE);
            cri.setAltitudeRequired(false);
            cri.setBearingRequired(false);
            cri.setCostAllowed(true);
            provider = lm.getBestProvider(cri, true);
        }

        // lm is non-null whenever provider is, because both branches assign lm before they pick a
        // provider.
        if (provider != null) {
            // getLastKnownLocation may return null, and getLocationString then reports no fix.
            LocationFetcher.setLastLocation(lm.getLastKnownLocation(provider));
            // The minimum interval is 15 * 60 * 1000 = 900000 ms and the minimum distance is 700
            // metres; passing the main looper delivers callbacks there, so this thread can end
            // right after registering.
            lm.requestLocationUpdates(provider, 15 * 60 * 1000, 700, new LocationUpdateListener(), context.getMainLooper());
        }
    }

    static String getLocationString() {
        if (lastLocation != null) {
            // Uses the default string form of each double, so latitude 1.5 and longitude 2.25 give
            // "1.5,2.25".
            return lastLocation.getLatitude() + "," + lastLocation.getLongitude();
        } else {
            return "";
        }
    }

    static void setLastLocation(Location loc) {
        lastLocation = loc;
    }

    final class LocationUpdateListener implements LocationListener {

        public void onLocationChanged(Location loc) {
            LocationFetcher.setLastLocation(loc);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
