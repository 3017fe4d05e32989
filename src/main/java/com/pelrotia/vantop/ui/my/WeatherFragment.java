package com.pelrotia.vantop.ui.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.UserAccount;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The header of the settings list: the user's avatar, name and staff number. It shows the stored
 * account each time it resumes, so a changed avatar or name shows on return.
 */
public class WeatherFragment extends RoboFragment {

    @Inject
    Controller controller;
    @InjectView(R.id.avatarView)
    ImageView avatarView;
    @InjectView(R.id.nickTextView)
    TextView nickTextView;
    @InjectView(R.id.uidTextView)
    TextView uidTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.weather, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserAccount account = controller.account();
        AvatarController.setAvatarView(account.avatar, avatarView);
        nickTextView.setText(account.nick());
        uidTextView.setText(account.uid);
    }
}
