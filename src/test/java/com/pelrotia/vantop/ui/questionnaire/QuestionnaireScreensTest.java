/*
 * Robolectric tests that log li in, open the questionnaire list from the home screen's third tab
 * and check what happens when a row is opened and when the user comes back to the list. The open
 * helper switches tabs, clicks the view tagged "questionnaire" and returns the fragment that then
 * fills android.R.id.content. The titles helper reads the "title" value of each data row, leaving
 * out headers and footers. Each test gets a fresh AppSetup from the constructor, and tearDown
 * stops it.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    // JUnit builds a new instance for each test, so no two tests share this setup or its server
    // data.
    private final AppSetup setup;

    public QuestionnaireScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /** Opens the questionnaires from the "my" tab. */
    private static QuestionnaireFragment open(HomeActivity home) {
        // Child index 2 is the third tab, counted from zero; idling the main looper lets the tab
        // switch finish before the tagged view is looked up.
        home.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.tabcontent).findViewWithTag("questionnaire").performClick();
        ShadowLooper.idleMainLooper();
        // Throws ClassCastException if the fragment on top is not the questionnaire list.
        return (QuestionnaireFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        // Only data rows are read. For example, with one header, two rows and one footer, getCount
        // is 4 and i runs from 1 to 2.
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            titles.add(((Map<String, String>) rows.getItemAtPosition(i)).get("title"));
        }
        return titles;
    }

    @Test
    public void aRowOpensItsQuestionnairePage() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        QuestionnaireFragment list = open(home);
        ListView rows = list.listView.getRefreshableView();
        // The first data row sits just after the header views.
        int position = rows.getHeaderViewsCount();
        // At least one data row is loaded once the count exceeds the header position plus the
        // footers.
        AppSetup.waitFor(() -> rows.getCount() > position + rows.getFooterViewsCount());
        Map<String, String> row = (Map<String, String>) rows.getItemAtPosition(position);
        // The id comes from the adapter, so the item click listener receives what a real tap would
        // give it.
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        AppSetup.waitFor(() -> home.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof QuestionnaireDetailFragment);

        QuestionnaireDetailFragment detail = (QuestionnaireDetailFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String url = row.get("url");
        // The row's link points at the local server and carries the questionnaire id as a query
        // parameter.
        assertTrue(url.startsWith("http://127.0.0.1:") && url.contains("questionnaire?id="));
        assertEquals(url, shadowOf(detail.webView).getLastLoadedUrl());
        assertEquals(row.get("title"), ((TextView) detail.getView().findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void backFromAQuestionnaireTheListStartsAtPageOne() throws Exception {
        // With a page size of 1, each load adds one row, so the list reads 1 row after the first
        // load and 2 after the pull-up.
        setup.server.data.pageSize = 1;
        setup.server.data.questionnaires.get(0).startTime = "2020-02-01";
        setup.server.data.questionnaires.get(1).startTime = "2020-01-01";
        HomeActivity home = setup.home("li", "li123");
        QuestionnaireFragment list = open(home);
        ListView rows = list.listView.getRefreshableView();
        AppSetup.waitFor(() -> titles(rows).size() == 1);
        // Calling the pull-up handler directly loads the second page without a gesture.
        list.onPullUpToRefresh(list.listView);
        AppSetup.waitFor(() -> titles(rows).size() == 2);
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        AppSetup.waitFor(() -> home.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof QuestionnaireDetailFragment);
        // Coming back reloads the list. Waiting for the size to move off 2 and then expecting a
        // single title shows the reload starts from page one instead of appending to the two rows
        // already there.
        home.onBackPressed();
        AppSetup.waitFor(() -> titles(rows).size() != 2);
        assertEquals(Arrays.asList("Canteen satisfaction 2026"), titles(rows));
    }
}
