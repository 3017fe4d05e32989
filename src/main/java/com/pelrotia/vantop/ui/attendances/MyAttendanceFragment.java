/*
 * Drives the attendance punch screen: it shows the user's name and avatar, a clock taken from the
 * server's HTTP Date header, the current address from the Baidu location client, and a grid of
 * attached photos. initData starts location updates, polls the server time every 20 seconds and
 * loads the card number, terminal number, punch count and allowed-area string. A click on the card
 * text checks the last location fix against those areas and then posts the remark, location and
 * decoded photos. The photo list lives in static Bimp collections shared with ImgGridAdapter and
 * PhotoActivity, and it is cleared after a successful punch and in onDestroy.
 */
package com.pelrotia.vantop.ui.attendances;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.LazyLoadFragment;
import com.pelrotia.vantop.common.pictpicker.ImgGridAdapter;
import com.pelrotia.vantop.common.pictpicker.PhotoActivity;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.Bimp;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.approvals.SignsDayFragment;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.utils.FileCacheUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyAttendanceFragment extends LazyLoadFragment {

    @Inject
    Controller controller;

    private ImageView user_photo;
    private TextView user_name;
    private TextView attend_num;
    private TextView dateView;
    private TextView addressView;
    private TextView cardTxt;
    private ImageView cardImg;
    private EditText sendmessageEdt;
    /**
     * cardNo, termNo and latLngStr start as "" so the "" comparisons work before the server reply
     * arrives. latLngStr is the raw "longlat" value that isSubmit parses.
     */
    private String cardNo = "";
    private String termNo = "";
    /**
     * longitude, latitude and address are written together by inflateMapData, so a non-empty
     * address text means a location fix has been stored.
     */
    private String longitude = "";
    private String latitude = "";
    private String address = "";
    private String times;
    private String latLngStr="";

    public static final int TAKE_PICTURE = 100;
    private GridView noScrollgridview;
    public ImgGridAdapter adapter;

    public static final int FROM_PHOTO = 101;
    public static final int DELETE_PICTURE = 102;
    /**
     * Holds the file the camera was told to write to. The capture result carries no path, so
     * TAKE_PICTURE reads it back from here.
     */
    public String path = "";

    private LocationClient client;
    private Runnable runnable;
    /**
     * Receives the server time in milliseconds under the "ld" key from the getNetTime worker
     * thread. It renders the value on this handler's thread as the date, three spaces, then the
     * hour:minute pattern "kk:mm".
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            long ld = b.getLong("ld");
            dateView.setText(DateFormat.format("yyyy-MM-dd", ld) + "   " + DateFormat.format("kk:mm", ld));
        }
    };

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_myattendances;
    }

    @Override
    protected void initView(View view) {
        dateView = (TextView) view.findViewById(R.id.dateView);
        addressView = (TextView) view.findViewById(R.id.addressView);
        cardTxt = (TextView) view.findViewById(R.id.card_txt);
        user_photo = (ImageView) view.findViewById(R.id.user_photo);
        user_name = (TextView) view.findViewById(R.id.user_name);
        attend_num = (TextView) view.findViewById(R.id.attend_num);
        sendmessageEdt = (EditText) view.findViewById(R.id.edt_sendmessage);
        noScrollgridview = (GridView) view.findViewById(R.id.noScrollgridview);
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        cardImg = (ImageView) view.findViewById(R.id.card_img);
    }

    @Override
    protected void initData() {
        // setFlags replaces every paint flag with the underline flag, so anti-aliasing has to be
        // switched back on after it.
        attend_num.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        attend_num.getPaint().setAntiAlias(true);
        UserAccount account = controller.account();
        user_name.setText(account.nick());
        AvatarController.setAvatarView(account.avatar, user_photo);
        getMapInfo();
        //每隔一段时间重新获取网络时间
        runnable = new Runnable() {
            @Override
            public void run() {
                getNetTime();
                mHandler.postDelayed(this, 20000);
            }
        };
        mHandler.postDelayed(runnable, 100);
        getAttendancesNum();
    }

    private void getAttendancesNum() {
        new NetMapAsyncTask<Map<String, String>>(getActivity()) {
            @Override
            protected void success(Map<String, String> map) throws Exception {
                // A key missing from the reply leaves the field null, replacing the "" default.
                cardNo = map.get("cardNo");
                termNo = map.get("termNo");
                times = map.get("times");
                latLngStr=map.get("longlat");
                attend_num.setText(times);
            }

            @Override
            public Map<String, String> doInBackground() throws Exception {
                return net().attendancesTimes();
            }
        }.execute();
    }

    @Override
    protected void initEvent() {
        cardTxt.setOnClickListener(this);
        attend_num.setOnClickListener(this);
        addressView.setOnClickListener(this);
        adapter = new ImgGridAdapter(getActivity(), cardImg);
        adapter.update();
        noScrollgridview.setAdapter(adapter);
        user_photo.setOnClickListener(this);
        // Keeps the card button greyed out while the address shows the locating placeholder or
        // nothing, and switches it to its active selector once a real address has arrived.
        addressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (getString(R.string.locationing).equals(addressView.getText().toString()) || "".equals(addressView.getText().toString())) {
                    cardTxt.setBackgroundResource(R.drawable.attendance_background_gray);
                } else {
                    cardTxt.setBackgroundResource(R.drawable.attenddance_bg_selector);
                }

            }
        });
        noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A click on the position one past the last bitmap opens the camera. Any other
                // position opens PhotoActivity on that picture, and its removals come back as
                // DELETE_PICTURE.
                if (arg2 == Bimp.bmp.size()) {
                    photo();
                } else {
                    Intent intent = new Intent(getActivity(),
                            PhotoActivity.class);
                    intent.putExtra("ID", arg2);
                    // Started through the parent fragment, so the result is delivered with this
                    // request code to the parent rather than directly here.
                    getParentFragment().startActivityForResult(intent, DELETE_PICTURE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == cardTxt) {
            // With no area string from the server, the punch is sent without any location check.
            // Otherwise nothing happens until an address is shown, and an outside position only
            // produces a toast.
            if("".equals(latLngStr)){
                submitAttendance();
            }else {
                if (!getString(R.string.locationing).equals(addressView.getText().toString()) && !"".equals(addressView.getText().toString())) {
                    if (isSubmit()) {
                        submitAttendance();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.cannot_attendance), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (v == attend_num) {
            AttendancesFragment fragment = (AttendancesFragment) getParentFragment();
            fragment.searchToday();
        } else if (v == addressView) {
            // Opens the sign list for today's local date, for example "2000-01-31" style
            // yyyy-MM-dd.
            controller.pushFragment(SignsDayFragment.create(DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString()));
        } else if (v == user_photo) {
            controller.ftAdd(controller.ftFadeAnimations(), new ProfileFragment(), null).addToBackStack(null).commit();
        }
    }

    /**
     * Parses latLngStr into polygons: areas are separated by '#', vertices by ",," and each vertex
     * is "longitude,latitude". For example "120.1,30.2,,120.3,30.2,,120.3,30.4" gives one triangle
     * whose first vertex is LatLng(30.2, 120.1). It returns true if the current latitude/longitude
     * lies inside any of them.
     */
    private boolean isSubmit() {
        ArrayList<ArrayList<LatLng>> latLngList = new ArrayList<ArrayList<LatLng>>();
        boolean submitable=false;
        if (latLngStr.contains("#")) {
            String[] companys = latLngStr.split("#");
            for (String str : companys) {
                String[] Range = str.split(",,");
                ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
                for (String latandLng : Range) {
                    // LatLng takes latitude first, so index 1 is passed before index 0.
                    LatLng latLng = new LatLng(Double.valueOf(latandLng.split(",")[1]), Double.valueOf(latandLng.split(",")[0]));
                    latLngs.add(latLng);
                }
                latLngList.add(latLngs);
            }

        } else {
            // Without '#' the whole string is treated as a single polygon.
            String[] Range = latLngStr.split(",,");
            ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
            for (String latandLng : Range) {
                LatLng latLng = new LatLng(Double.valueOf(latandLng.split(",")[1]), Double.valueOf(latandLng.split(",")[0]));
                latLngs.add(latLng);
            }
            latLngList.add(latLngs);
        }
        for(ArrayList<LatLng> latLngs:latLngList) {
            // Stops at the first polygon that contains the point, since one match is enough.
            if (SpatialRelationUtil.isPolygonContainsPoint(latLngs, new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)))) {
                submitable=true;
                break;
            }
        }
        return submitable;
    }

    private void submitAttendance() {
        new NetEntityAsyncTask<Entity>(getActivity()) {

            @Override
            protected void showProgress() {
                showProgress(getString(R.string.sending));
            }

            @Override
            protected void success(Entity entity) throws Exception {
                Toast.makeText(getActivity(), getString(R.string.punch_card_success), Toast.LENGTH_SHORT).show();

                // Clears the shared static picture state so the next punch starts with an empty
                // grid, then redraws the adapter.
                Bimp.max = 0;
                Bimp.drr.clear();
                Bimp.bmp.clear();
                adapter.update();
                sendmessageEdt.setText("");
                // Increments the shown count locally instead of reloading it. It is skipped while
                // the count is still empty, for example "3" becomes "4".
                if(!"".equals(attend_num.getText().toString())) {
                    attend_num.setText("" + (Integer.valueOf(attend_num.getText().toString()) + 1));
                }
                AttendancesFragment fragment = (AttendancesFragment) getParentFragment();
                fragment.skipFragment();
            }

            @Override
            public Entity doInBackground() throws Exception {
                String remark = sendmessageEdt.getText().toString();
                ArrayList<Bitmap> pics = new ArrayList<>();
                if (!adapter.getImage().isEmpty()) {
                    for (int i = 0; i < adapter.getImage().size(); i++) {
                        // Each attached image is decoded at full size from its stored path before
                        // upload.
                        Bitmap bmp = BitmapFactory.decodeFile(adapter.getImage().get(i).toString());
                        pics.add(bmp);

                    }
                }
                return net().saveAttendance(cardNo, termNo, longitude, latitude, address, remark, pics);
            }
        }.execute();
    }

    /**
     * Uses the Date header of a plain connection to the account's base URL as the clock, so the
     * shown time does not depend on the device clock. On a malformed URL or an I/O error the stack
     * trace is printed and no message is sent, so the previous time stays on screen.
     */
    private void getNetTime() {
        new Thread() {
            public void run() {
                URL url;
                Message msg = Message.obtain();
                try {
                    url = new URL(controller.account().getUrl(""));
                    HttpURLConnection uc = (HttpURLConnection) url.openConnection();//生成连接对象
                    uc.connect(); //发出连接
                    long ld = uc.getDate();
                    uc.disconnect();
                    Bundle b = new Bundle();
                    b.putLong("ld", ld);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void getMapInfo() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // Asks for coordinates in the bd09ll system and for full address details, so getAddrStr
        // can fill the address view.
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.disableCache(true);
        option.setPriority(2);
        // Repeats a fix every 20000 ms with caching disabled, and requestLocation asks for a first
        // fix right away.
        option.setScanSpan(20000);
        client = new LocationClient(getApplication());
        client.setLocOption(option);
        client.registerLocationListener(bdLocationListener);
        client.start();
        client.requestLocation();
    }

    BDLocationListener bdLocationListener = new BDLocationListener() {

        @Override
        public void onReceivePoi(BDLocation arg0) {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes are ignored, so the previous location and address stay in use.
            if (location != null) {
                // 保存用户定位的位置 Latitude 维度 Longitude 经度
                inflateMapData("" + location.getLongitude(), "" + location.getLatitude(), location.getAddrStr());
            }
        }
    };

    /**
     * Setting the address text also triggers the watcher in initEvent that enables or greys the
     * card button.
     */
    private void inflateMapData(String longitude, String latitude, String address) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
        addressView.setText(address);
    }

    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture file is named by the current millisecond time inside the app's image cache
        // directory, so each shot gets a new file.
        File file = new File(FileCacheUtils.getImageDir(getActivity()), String.valueOf(System.currentTimeMillis()) + ".jpg");
        path = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        getParentFragment().startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    // The path is only added while fewer than ImgGridAdapter.LIMIT pictures are
                    // held; beyond that the shot is not attached.
                    if (Bimp.drr.size() < ImgGridAdapter.LIMIT && resultCode == Activity.RESULT_OK) {
                        Bimp.drr.add(path);
                    }
                    adapter.update();
                    break;
                case DELETE_PICTURE:
                    ArrayList<Integer> removeList = data.getIntegerArrayListExtra("remove");
                    // Positions are first turned into paths and then removed by value, so removing
                    // one entry cannot shift the index of the next one.
                    List<String> removedPaths = new ArrayList<String>();
                    for (int position : removeList) {
                        removedPaths.add(adapter.getImage().get(position));
                    }
                    // Removal only happens when the adapter allows deleting, but the grid is
                    // redrawn either way.
                    if (adapter.isCanDelete()) {
                        adapter.getImage().removeAll(removedPaths);
                    }
                    adapter.update();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 20-second time polling, resets the shared picture lists and detaches and stops
        // the location client started in getMapInfo.
        mHandler.removeCallbacks(runnable);
        Bimp.max = 0;
        Bimp.drr.clear();
        Bimp.bmp.clear();
        client.unRegisterLocationListener(bdLocationListener);
        client.stop();
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }


}
