package com.pelrotia.vantop.ui.questionnaire;

import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a questionnaire from the "my" tab: its page of the HR server stand-in in the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class QuestionnaireScreensTest {
    private final AppSetup setup;

    public QuestionnaireScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    @Test
    public void aRowOpensItsQuestionnairePage() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        home.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.tabcontent).findViewWithTag("questionnaire").performClick();
        ShadowLooper.idleMainLooper();
        QuestionnaireFragment list = (QuestionnaireFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView rows = list.listView.getRefreshableView();
        int position = rows.getHeaderViewsCount();
        AppSetup.waitFor(() -> rows.getCount() > position + rows.getFooterViewsCount());
        Map<String, String> row = (Map<String, String>) rows.getItemAtPosition(position);
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        AppSetup.waitFor(() -> home.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof QuestionnaireDetailFragment);

        QuestionnaireDetailFragment detail = (QuestionnaireDetailFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String url = row.get("url");
        assertTrue(url.startsWith("http://127.0.0.1:") && url.contains("questionnaire?id="));
        assertEquals(url, shadowOf(detail.webView).getLastLoadedUrl());
        assertEquals(row.get("title"), ((TextView) detail.getView().findViewById(R.id.actionbar_title)).getText().toString());
    }
}
