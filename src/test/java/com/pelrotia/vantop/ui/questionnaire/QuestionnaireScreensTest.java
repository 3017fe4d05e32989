package com.pelrotia.vantop.ui.questionnaire;

import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.HrSession;
import com.pelrotia.vantop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a questionnaire from the list: its page of the HR server stand-in in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireScreensTest {
    private HrSession session;

    @Before
    public void setUp() throws Exception {
        session = new HrSession("E1003");
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void aRowOpensItsQuestionnairePage() throws Exception {
        QuestionnaireFragment list = session.push(new QuestionnaireFragment());
        // The home screen marks the top screen visible after each push.
        session.controller.setFragmentUserVisibleHint(true);
        ListView rows = list.listView.getRefreshableView();
        int position = rows.getHeaderViewsCount();
        session.waitFor(() -> rows.getCount() > position + rows.getFooterViewsCount());
        Map<String, String> row = (Map<String, String>) rows.getItemAtPosition(position);
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        session.waitFor(() -> session.controller.fragment() instanceof QuestionnaireDetailFragment);

        QuestionnaireDetailFragment detail = (QuestionnaireDetailFragment) session.controller.fragment();
        String url = row.get("url");
        assertTrue(url.startsWith("http://127.0.0.1:") && url.contains("questionnaire?id="));
        assertEquals(url, shadowOf(detail.webView).getLastLoadedUrl());
        assertEquals(row.get("title"), ((TextView) detail.getView().findViewById(R.id.actionbar_title)).getText().toString());
    }
}
