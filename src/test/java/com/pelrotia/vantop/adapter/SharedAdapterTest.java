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
import com.pelrotia.vantop.ui.share.ShareFragment;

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
 * The rows of the share circle and the help posts against the HR server stand-in, as E1004.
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
    public void sharePostIsPraisedAndItsRowWaitsForTheComment() throws Exception {
        final List<SharedListItem> posts = posts(net.shareListInfo("", "", "", "0", "1"));
        ShareFragment host = new ShareFragment();
        SharedAdapter adapter = new SharedAdapter(session.controller, session.activity, posts, host, null);
        ListView list = new ListView(session.activity);
        final int s1 = row(posts, "S1");
        View row = adapter.getView(s1, null, list);
        String author = session.server.data.name("E1002");
        String praiser = session.server.data.name("E1003");
        String me = session.server.data.name("E1004");
        // The name a login stores; the praise shows it among the praisers.
        session.controller.account().nick.name = me;
        assertEquals(author, text(row, R.id.user_name));
        assertEquals(praiser, text(row, R.id.tv_goods));
        assertEquals(1, ((ListView) row.findViewById(R.id.comment_list)).getAdapter().getCount());
        assertEquals(View.GONE, row.findViewById(R.id.recivers).getVisibility());

        row.findViewById(R.id.btn_action_praise).performClick();
        session.waitFor(() -> posts.get(s1).ispraise);
        assertTrue(session.server.data.posts.stream().filter(p -> "S1".equals(p.id)).findFirst().get().praisers.contains("E1004"));
        row = adapter.getView(s1, row, list);
        assertEquals(session.activity.getString(R.string.list_item_praise) + " 2", text(row, R.id.btn_action_praise));
        assertEquals(praiser + ", " + me, text(row, R.id.tv_goods));

        // A comment is written in the editor; the list reloads this row when it shows again.
        row.findViewById(R.id.btn_action_comment).performClick();
        assertEquals("S1", host.id);
        assertEquals("E1002", host.staffNo);
        assertEquals(s1, host.position);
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
