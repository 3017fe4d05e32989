/*
 * Finds the device's address with the Baidu location client and, when the address row is tapped,
 * hands that address and its coordinates back to the caller. onCreate sets up and starts the
 * client. The listener keeps the latest fix and shows its address. onClick returns the kept fix,
 * and onDestroy detaches the listener and stops the client.
 */
package com.pelrotia.vantop.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarActivity;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Locates the device and shows its address; a tap on it returns RESULT_OK with "address" and
 * "latlng" ("latitude,longitude").
 */
@ContentView(R.layout.location)
public class LocationActivity extends ActionBarActivity {
    @InjectView(R.id.now_address)
    View nowAddressView;
    @InjectView(R.id.tv_address)
    TextView addressView;

    private LocationClient client;
    /**
     * The latest fix that had an address; null until one arrives, and while it is null a tap on
     * the row does nothing.
     */
    private BDLocation location;

    private final BDLocationListener listener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation fix) {
            // Fixes without an address are ignored, so the address shown and the one returned
            // always come from the same fix.
            if (fix != null && fix.getAddrStr() != null) {
                location = fix;
                addressView.setText(fix.getAddrStr());
            }
        }

        @Override
        public void onReceivePoi(BDLocation fix) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.location);
        addressView.setText(R.string.loading);
        nowAddressView.setOnClickListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Coordinates come in Baidu's bd09ll system, so the returned latlng is in that system too.
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        // Asks for a new fix every 5000 ms, so the address keeps updating while the screen is
        // open.
        option.setScanSpan(5000);
        client = new LocationClient(this);
        client.setLocOption(option);
        client.registerLocationListener(listener);
        client.start();
        client.requestLocation();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == nowAddressView && location != null) {
            Intent data = new Intent();
            data.putExtra("address", location.getAddrStr());
            data.putExtra("latlng", location.getLatitude() + "," + location.getLongitude());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the client stops, so no later fix reaches this finished
        // activity.
        client.unRegisterLocationListener(listener);
        client.stop();
        super.onDestroy();
    }
}
