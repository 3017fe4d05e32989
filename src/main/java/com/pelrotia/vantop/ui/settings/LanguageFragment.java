/*
 * Shows the account's stored locale as one of three checked items and turns a tap on an unchecked
 * item into a new locale. select writes the choice to the account and saves it through the
 * preferences, and only then relaunches, so the fresh start reads the new setting.
 */
package com.pelrotia.vantop.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.UserAccount;

import java.util.Locale;

import roboguice.inject.InjectView;

/**
 * Picks the app's language: the system's, Chinese or English. A change is stored with the account
 * and restarts the app through its launcher (SplashActivity) with the "locale" extra, which brings
 * the user back to the home screen's tab 3.
 */
public class LanguageFragment extends ActionBarFragment {

    @InjectView(R.id.lang_item_auto)
    CheckedTextView autoItem;
    @InjectView(R.id.lang_item_zh)
    CheckedTextView zhItem;
    @InjectView(R.id.lang_item_en)
    CheckedTextView enItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.language);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.language_settings);
        Locale locale = controller.account().locale;
        // A null locale means following the system. A stored locale whose language is neither zh
        // nor en leaves all three items unchecked.
        autoItem.setChecked(locale == null);
        zhItem.setChecked(locale != null && "zh".equals(locale.getLanguage()));
        enItem.setChecked(locale != null && "en".equals(locale.getLanguage()));
        autoItem.setOnClickListener(this);
        zhItem.setOnClickListener(this);
        enItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == autoItem || view == zhItem || view == enItem) {
            // Tapping the item that is already checked does nothing, which avoids a needless
            // restart.
            if (!((CheckedTextView) view).isChecked()) {
                // Auto maps to null, the Chinese item to Locale.SIMPLIFIED_CHINESE and the English
                // item to Locale.ENGLISH.
                select(view == autoItem ? null : view == zhItem ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
            }
        } else {
            super.onClick(view);
        }
    }

    private void select(Locale locale) {
        UserAccount account = controller.account();
        account.locale = locale;
        // Saving comes before the relaunch so the stored locale is already in place when the new
        // launch begins.
        controller.pref().storageAccount(account);
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        intent.putExtra("locale", true);
        // NEW_TASK with CLEAR_TASK drops the current back stack, so the relaunch begins one fresh
        // task instead of stacking over the old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // This activity is finished as well, so no screen in the old language stays behind.
        getActivity().finish();
    }
}
