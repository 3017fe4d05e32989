/*
 * In onActivityCreated it titles the bar and the right button from the "title" argument, disables
 * the button, then starts a location client registered to this fragment. Each non-null fix is
 * stored and shown as address plus coordinates, and it enables the button. A tap on the button
 * passes the stored fix to the listener; other clicks go to the base class. The client is stopped
 * and unregistered when the view is destroyed.
 */
package com.pelrotia.vantop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelrotia.vantop.base.ActionBarFragment;

import roboguice.inject.InjectView;

/**
 * Locates the user and hands the address and coordinates to the listener when the right button
 * is tapped. map_view shows where the user is.
 */
public class MapFragment extends ActionBarFragment implements BDLocationListener {

    public interface MapListener {
        void onLocationSelected(String address, double latitude, double longitude);
    }

    @InjectView(R.id.map_view)
    TextView mapView;

    @InjectView(R.id.actionbar_right)
    Button selectButton;

    /**
     * May be null; a tap then does nothing.
     */
    private MapListener listener;
    private LocationClient client;
    /**
     * Latest fix; null until the first one arrives.
     */
    private BDLocation location;

    /**
     * The title travels in the arguments and is read back in onActivityCreated for both the bar
     * title and the button text.
     */
    public static MapFragment newInstance(String title) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.map);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getArguments().getString("title");
        titleView.setText(title);
        selectButton.setText(title);
        selectButton.setVisibility(View.VISIBLE);
        // Stays disabled until a fix is stored, so a tap always finds a location.
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        client = new LocationClient(getActivity());
        client.setLocOption(option);
        // Registered before start so the first fix reaches this fragment; requestLocation then
        // asks for a fix at once.
        client.registerLocationListener(this);
        client.start();
        client.requestLocation();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null fix is ignored and the previous one, if any, is kept.
        if (location != null) {
            this.location = location;
            mapView.setText(location.getAddrStr() + "\n" + location.getLatitude() + ", " + location.getLongitude());
            selectButton.setEnabled(true);
        }
    }

    @Override
    public void onReceivePoi(BDLocation location) {
    }

    @Override
    public void onClick(View view) {
        if (view == selectButton) {
            if (listener != null) {
                // Sends the latest stored fix, not a new one.
                listener.onLocationSelected(location.getAddrStr(), location.getLatitude(), location.getLongitude());
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops and unregisters before the view goes, so no later fix writes to mapView.
        client.stop();
        client.unRegisterLocationListener(this);
        super.onDestroyView();
    }
}
