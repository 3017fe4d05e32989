package com.pelrotia.vantop.common.commentandpraise;

import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.HrSession;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.CountListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The praisers of share post S1 (praised by li) as li sees them, and again after wang praised it.
 */
@RunWith(RobolectricTestRunner.class)
public class PraiseListTest {
    private HrSession session;
    private int praises = -1;

    @Before
    public void setUp() throws Exception {
        session = new HrSession("E1003");
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void listsThePraisersAndReportsTheirNumber() throws Exception {
        PraiseListFragment praise = PraiseListFragment.create(1, "S1");
        praise.setCountListener(new CountListener() {
            public void commentsCount(int count) {
            }

            public void praiseCount(int count) {
                praises = count;
            }
        });
        session.push(praise);
        session.waitFor(() -> praises == 1);
        ListView rows = (ListView) praise.getView().findViewById(R.id.praise_list);
        TextView name = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.user_name);
        assertEquals("Li Ming", name.getText().toString());

        session.server.data.posts.get(0).praisers.add("E1002");
        praise.refresh();
        session.waitFor(() -> praises == 2);
    }
}
