// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the device's
// position from Android's own LocationManager (so a run or a test sets it the platform's way), with an
// address from Android's Geocoder, or "lat,lng" when it has none.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** Follows the enabled providers, a fix at most every scan span. */
    public void start() {
        if (!started) {
            started = true;
            for (String provider : providers()) {
                // The scan span goes straight to the platform as the minimum time between updates,
                // so a span of 0 asks for every fix, whereas the Baidu SDK treats a span under
                // 1000 ms as a request for a single fix.
                manager.requestLocationUpdates(provider, option.scanSpan, 0, platformListener, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            manager.removeUpdates(platformListener);
        }
    }

    /** Delivers the newest fix the providers have, on the main thread, while started. */
    public void requestLocation() {
        Location best = null;
        for (String provider : providers()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (started && best != null) {
            final Location fix = best;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                    && (option.openGps || !LocationManager.GPS_PROVIDER.equals(provider))) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        String address = "all".equals(option.addrType) ? address(location.getLatitude(), location.getLongitude()) : null;
        // The coordinates pass on exactly as the platform reports them, with none of the
        // conversion to the option's coordinate type that the Baidu SDK makes.
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), address);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(fix);
        }
    }

    private String address(double latitude, double longitude) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                    return found.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                // no geocoder service: the coordinates stand for the address
            }
        }
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }
}
