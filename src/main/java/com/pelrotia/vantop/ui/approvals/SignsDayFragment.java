/*
 * Shows one day's sign records, given as a date string, in a list. A long press asks for
 * confirmation and then deletes the record on the server. The action-bar button opens MapFragment,
 * and onLocationSelected sends a sign-in, reloads the list and goes back. The list and
 * SimpleAdapter share the signs list, so every change is made in place and followed by
 * notifyDataSetChanged.
 */
package com.pelrotia.vantop.ui.approvals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelrotia.vantop.MapFragment;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class SignsDayFragment extends ActionBarFragment implements MapFragment.MapListener {
    @InjectView(R.id.listView)
    ListView listView;

    @InjectView(R.id.actionbar_right)
    Button signButton;

    private String date;
    private SimpleAdapter adapter;
    /**
     * SimpleAdapter holds this same list object, so it must be changed in place with clear, addAll
     * and remove; assigning a new list would leave the adapter showing the old one.
     */
    private List<Map<String, Object>> signs = new ArrayList<>();

    /**
     * The date is stored with putSerializable; onCreate reads it back with getString, which works
     * because the value is a String.
     */
    public static SignsDayFragment create(String date) {
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        SignsDayFragment fragment = new SignsDayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date read here names the day for both loading and deleting records.
        date = getArguments().getString("date");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.signs_day);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.my_attendance);
        controller.textViewRightDrawable(signButton, R.drawable.map_pin_btn);
        signButton.setOnClickListener(this);
        signButton.setVisibility(View.VISIBLE);


        // Binds each map's "location" and "displayTime" values to the two text views; loadData
        // derives displayTime, and a map without it shows a blank time.
        adapter = new SimpleAdapter(getActivity(), signs, R.layout.signs_day_item, new String[]{"location", "displayTime"}, new int[]{R.id.locTextView, R.id.timeTextView});
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes signs directly, which works because this plain ListView
                // adds no header rows.
                final Map<String, Object> sign = signs.get(position);
                // The raw time value, together with date, identifies the record to delete.
                final String time = (String) sign.get("time");
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.confirm_delete))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();

                                new NetMapAsyncTask<Map>(getActivity()) {
                                    @Override
                                    protected void showProgress() {
                                        showProgress(getString(R.string.sending));
                                    }

                                    @Override
                                    protected void success(Map map) throws Exception {
                                        // Runs only when the delete call succeeds; remove drops
                                        // the first entry equal to the long-pressed map.
                                        signs.remove(sign);
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public Map doInBackground() throws Exception {
                                        return net().signDelete(date, time);
                                    }

                                }.execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                return true;
            }
        });
        loadData();
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected void success(Map map) throws Exception {
                // Cleared and refilled in place because the adapter holds this same list.
                signs.clear();
                signs.addAll((List<Map<String, Object>>) map.get("list"));

                // "time" comes as HHmm...; show it as HH:mm
                for (Map<String, Object> sign : signs) {
                    String time = (String) sign.get("time");
                    // For example, "0835" shows as "08:35"; a time shorter than four characters
                    // gets no displayTime, so its time view is blank.
                    if (time != null && time.length() >= 4)
                        sign.put("displayTime", time.substring(0, 2) + ":" + time.substring(2, 4));
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().signsDay(date);
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        if (view == signButton) {
            // Opens the map with the sign-in title, and this fragment receives the chosen location
            // through onLocationSelected.
            MapFragment fragment = MapFragment.newInstance(getString(R.string.sign_in));
            fragment.setListener(this);
            controller.pushFragment(fragment);
        } else
            super.onClick(view);
    }

    @Override
    public void onLocationSelected(final String address, final double latitude, final double longitude) {
        // The sign-in request takes longitude before latitude, which is the reverse of the order
        // this callback receives them in.
        new NetEntityAsyncTask<Entity>(getActivity()) {
            @Override
            protected void success(Entity entity) throws Exception {
                // Shows the server's message, starts a reload of today's records, then goes back
                // to close the map screen.
                Toast.makeText(getActivity(), entity._msg, Toast.LENGTH_SHORT).show();
                loadData();
                getActivity().onBackPressed();
            }

            @Override
            protected Entity doInBackground() throws Exception {
                return net().signIn(longitude, latitude, address);
            }
        }.execute();
    }

}
