package com.pelrotia.vantop.adapter;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.HrSession;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.controllers.NetController;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.ui.help.HelpFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rows of the help posts against the HR server stand-in, as E1004 (the share circle's rows are
 * tested from the home screen: ui.share.ShareTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAdapterTest {
    private HrSession session;
    private NetController net;

    @Before
    public void setUp() throws Exception {
        session = new HrSession("E1004");
        net = RoboGuice.getInjector(session.activity).getInstance(NetController.class);
    }

    @After
    public void tearDown() {
        session.stop();
    }

    private static List<SharedListItem> posts(Entity page) throws Exception {
        return JsonDataFactory.getDataArray(SharedListItem.class, new JSONObject(page.responce).getJSONArray("data"));
    }

    private static int row(List<SharedListItem> posts, String id) {
        for (int i = 0; i < posts.size(); i++) {
            if (id.equals(posts.get(i).topicId)) {
                return i;
            }
        }
        throw new AssertionError(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void helpRowListsItsReceiversAndAForwardReloadsTheList() throws Exception {
        List<SharedListItem> posts = posts(net.helpListInfo("", "", "", "0", "1"));
        HelpFragment host = new HelpFragment();
        View row = new HelpAdapter(session.controller, session.activity, posts, host, null).getView(row(posts, "H1"), null, new ListView(session.activity));
        assertEquals(View.VISIBLE, row.findViewById(R.id.recivers).getVisibility());
        assertEquals(session.server.data.name("E1002") + ", " + session.server.data.name("E1004"), text(row, R.id.reciver_names));

        row.findViewById(R.id.btn_share_action).performClick();
        assertTrue(host.isRefresh);
    }
}
