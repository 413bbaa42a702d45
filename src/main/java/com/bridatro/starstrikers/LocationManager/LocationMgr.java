/*
 * Keeps one shared listener for device location fixes. Each fix is reverse-geocoded into an
 * address, which is announced on the local broadcast bus under kLocationManagerUpdated with the
 * "lastaddress" extra. The first getInstance call builds the object, and its constructor picks a
 * provider and registers for updates. After that, the system drives onLocationChanged and the
 * provider callbacks. The two getters return null until a fix or an address has been processed.
 */
package com.bridatro.starstrikers.LocationManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatro.starstrikers.Application.App;

import java.io.IOException;
import java.util.List;

public class LocationMgr implements LocationListener {

    private static LocationMgr instance;
    //Broadcast constants
    public static final String kLocationManagerUpdated = "locationmanagerupdated";

    private LocationManager mLocationManager;
    private Address lastAddress;
    private Location lastLocation;
    /**
     * Minimum time between updates in milliseconds; it is passed with a minimum distance of 1
     * metre.
     */
    private final int kRefreshPeriod = 6000;

    private LocationMgr() {

        this.mLocationManager = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);
        // The network provider wins whenever the device lists it, and GPS is tried only when it is
        // absent and fine-location permission is granted. If neither path registers anything, both
        // getters stay null.
        if(this.mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            this.requestLocationUpdates(this.mLocationManager, LocationManager.NETWORK_PROVIDER);
        }
        else if(ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && this.mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            this.requestLocationUpdates(this.mLocationManager, LocationManager.GPS_PROVIDER);
        }
    }


    /**
     * Synchronized so that two threads calling at once cannot build two instances and register two
     * listeners.
     */
    public static synchronized LocationMgr getInstance(){
        if (LocationMgr.instance == null){
            LocationMgr.initInstance();
        }
        return LocationMgr.instance;
    }

    private static void initInstance(){
        if (LocationMgr.instance == null){
            LocationMgr.instance = new LocationMgr();
        }
    }

    private void requestLocationUpdates(LocationManager locationManager, String provider) {

        Context context = App.getContext();
        // Either location permission is enough to register; without both, the call returns
        // silently and no updates arrive.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(provider, kRefreshPeriod, 1, this);
            // Processing the cached last-known fix right away gives callers a location and an
            // address before the first live update.
            Location lastLocation = locationManager.getLastKnownLocation(provider);
            if(lastLocation != null) {
                try {
                    processLocation(lastLocation);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void processLocation(Location location) throws IOException {

        if(location != null) {

            this.lastLocation = location;

            Geocoder geocoder = new Geocoder(App.getContext());
            // Asks for at most one address. When none is found, lastLocation is still updated, but
            // lastAddress keeps its previous value and no broadcast is sent.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if(addresses.size() > 0) {
                this.lastAddress = addresses.get(0);

                Intent update = new Intent(kLocationManagerUpdated).putExtra("lastaddress", this.lastAddress);
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(update);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        if(location != null) {
            try {
                processLocation(location);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {

        this.requestLocationUpdates(this.mLocationManager, provider);
    }

    @Override
    public void onProviderDisabled(String provider) {

        // removeUpdates unregisters this listener from every provider, not only the disabled one,
        // so updates resume only when onProviderEnabled registers again.
        this.mLocationManager.removeUpdates(this);
    }


    public Address getLastAddress() {
        return lastAddress;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
