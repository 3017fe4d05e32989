/*
 * Shows a text box and a Submit button in the action bar. A tap on Submit checks the text and, if
 * it holds more than whitespace, sends it with a NetMapAsyncTask. On success the server's message
 * is toasted and the screen is left through the back action, so no state has to be reset.
 */
package com.pelrotia.vantop.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;

import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Sends the user's feedback on the app to the company server.
 */
public class FeedbackFragment extends ActionBarFragment {

    @InjectView(R.id.feedback_content)
    EditText contentEdt;
    @InjectView(R.id.actionbar_right)
    Button rightBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.feedback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.feedback);
        rightBtn.setText(R.string.submit);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only Submit is handled here; any other click goes on to ActionBarFragment's handler.
        if (view != rightBtn) {
            super.onClick(view);
            return;
        }
        // Trimming means text of only spaces or line breaks counts as empty and gets the
        // required-field error instead of being sent.
        final String content = Strings.toString(contentEdt.getText()).trim();
        if (content.isEmpty()) {
            contentEdt.setError(getString(R.string.error_field_required));
            return;
        }
        // content is final so the anonymous task can read it inside doInBackground.
        new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            protected Map doInBackground() throws Exception {
                return net().feedback(content);
            }

            @Override
            protected void success(Map map) throws Exception {
                // The toast shows whatever _msg text the server returned in the response map.
                Toast.makeText(context, Strings.toString(map.get("_msg")), Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }.execute();
    }
}
