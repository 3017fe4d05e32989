/*
 * Robolectric tests of the sign card approvals on the manage tab (tab 3) for the approver wang.
 * The screen holds a pending page and a decided page in a ViewPager; tapping a pending row opens a
 * detail screen with agree and refuse buttons, whose remark is entered through HomeScreens.remark.
 * The tests check the screens, the server's Data.signcards, and the counts the app writes to the
 * "approval" shared preferences.
 */
package com.pelrotia.vantop.ui.signcardapproval;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.overtime.HomeScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import hrserver.Data;

import static com.pelrotia.vantop.ui.overtime.HomeScreens.next;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.open;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.page;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.remark;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.row;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tap;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tapHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Wang (E1002) decides the sign cards of her staff from the manage tab: zhao's 701 awaits her.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class SigncardApprovalScreensTest {
    private final AppSetup setup;
    private HomeActivity home;

    public SigncardApprovalScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    private SigncardApprovalsFragment approvals() throws Exception {
        home = setup.home("wang", "wang123");
        // Waits until the app has stored hasSigncard in the "approval" preferences before opening
        // the "signcardapproval" entry of tab 3.
        AppSetup.waitFor(() -> home.getSharedPreferences("approval", Context.MODE_PRIVATE).getBoolean("hasSigncard", false));
        return open(home, 3, "signcardapproval");
    }

    // page picks the pager's page fragment of the given class.
    private static SigncardApprovalingFragment pending(SigncardApprovalsFragment approvals) {
        return page(approvals, SigncardApprovalingFragment.class);
    }

    private SigncardApprovalDetailFragment detail(SigncardApprovalsFragment approvals) throws Exception {
        tap(pending(approvals).listView.getRefreshableView(), "701");
        SigncardApprovalDetailFragment detail = next(home, SigncardApprovalDetailFragment.class);
        // The staff name arrives from the server after the screen opens, so callers get a detail
        // screen whose fields are already filled.
        AppSetup.waitFor(() -> "Zhao Lei".equals(detail.staffNameTxt.getText().toString()));
        return detail;
    }

    @Test
    public void listsPendingSignCardsByStaffName() throws Exception {
        SigncardApprovalsFragment approvals = approvals();
        ListView rows = pending(approvals).listView.getRefreshableView();
        AppSetup.waitFor(() -> row(rows, "701") >= 0);
        // A tap on the list header must not open anything: the approvals screen stays on top.
        tapHeader(rows);
        assertSame(approvals, HomeScreens.controller(home).fragment());
        assertEquals("Forgot my card", ((TextView) rows.getChildAt(row(rows, "701"))
                .findViewById(R.id.reason_txt)).getText().toString());

        approvals.getView().findViewById(R.id.search).performClick();
        EditText keyword = (EditText) approvals.getView().findViewById(R.id.serch_context);
        keyword.setText("Li Ming");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No pending card belongs to "Li Ming", so the no-data layout shows. The lowercase "zhao"
        // then finds "Zhao Lei"'s 701 again.
        AppSetup.waitFor(() -> approvals.getView().findViewById(R.id.not_data_rl).getVisibility() == View.VISIBLE);
        keyword.setText("zhao");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppSetup.waitFor(() -> row(rows, "701") >= 0);

        ((ViewPager) approvals.getView().findViewById(R.id.my_type_pager)).setCurrentItem(1);
        ListView decided = page(approvals, SigncardApprovedFragment.class).listView.getRefreshableView();
        AppSetup.waitFor(() -> row(decided, "702") >= 0);
        tapHeader(decided);
        assertSame(approvals, HomeScreens.controller(home).fragment());
    }

    @Test
    public void refusingRemovesTheSignCardAndUpdatesTheBadge() throws Exception {
        SigncardApprovalsFragment approvals = approvals();
        SigncardApprovalDetailFragment detail = detail(approvals);
        assertEquals("C1004 2026-06-04 09:02 Front door", detail.cardNumberTxt.getText() + " "
                + detail.dataTxt.getText() + " " + detail.terminalTxt.getText());
        detail.refuseClick.performClick();
        // The refusal remark is entered and confirmed through HomeScreens.remark, which returns to
        // the approvals screen.
        remark("Use the front door reader");

        AppSetup.waitFor(() -> HomeScreens.controller(home).fragment() == approvals);
        assertEquals("Refused", ShadowToast.getTextOfLatestToast());
        Data.Signcard s = setup.server.data.signcards.get(0);
        // Refusing stores status "2" on the card and puts the remark on its first step.
        assertEquals("2 Use the front door reader", s.status + " " + s.steps.get(0).remark);
        assertEquals(-1, row(pending(approvals).listView.getRefreshableView(), "701"));
        // The default -1 tells "not yet written" apart from the expected badge count of 0.
        AppSetup.waitFor(() -> home.getSharedPreferences("approval", Context.MODE_PRIVATE).getInt("signcardCount", -1) == 0);
    }

    @Test
    public void aSignCardDecidedMeanwhileShowsTheServersMessage() throws Exception {
        SigncardApprovalDetailFragment detail = detail(approvals());
        assertEquals(View.VISIBLE, detail.bottomLayout.getVisibility());
        // Marking both the step and the card as decided on the server makes agreeing fail. The
        // server's message is shown as a toast and the detail screen stays on top.
        setup.server.data.signcards.get(0).steps.get(0).status = "1";
        setup.server.data.signcards.get(0).status = "1";
        detail.agreeClick.performClick();
        remark("");
        AppSetup.waitFor(() -> "This sign card no longer awaits your approval".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(detail, HomeScreens.controller(home).fragment());
    }
}
