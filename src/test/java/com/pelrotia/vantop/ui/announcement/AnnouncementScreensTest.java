/*
 * Robolectric tests that drive the announcement list and detail screens against the test server
 * that AppSetup provides. Each test reaches the list through list(), which logs in, switches to
 * the third tab and taps the item tagged "announcement". It then builds the started activity by
 * hand, because Robolectric records started intents without launching them. titles() and open()
 * read and click the ListView's rows, and both hand their checks to AppSetup.waitFor so that loads
 * still in flight can finish. Every test gets a new AppSetup from the constructor and stops it in
 * tearDown.
 */
package com.pelrotia.vantop.ui.announcement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.PhotoShowActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Announcements from the "my" tab: the list and its search, an announcement and its attachment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class AnnouncementScreensTest {
    // JUnit makes a new instance for each test method, so no two tests share this setup.
    private final AppSetup setup;

    public AnnouncementScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /** Opens the announcements from the "my" tab of li's home screen. */
    private AnnouncementListActivity list() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        // Child 2 is the third tab. Idling the main looper runs the work that the tab switch
        // posted, so the tab content exists before the tag lookup.
        home.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.tabcontent).findViewWithTag("announcement").performClick();
        // The intent comes from AppSetup.nextStarted(). setup() takes the activity through create,
        // start and resume before the test reads its views.
        return Robolectric.buildActivity(AnnouncementListActivity.class, AppSetup.nextStarted()).setup().get();
    }

    /** The titles the list shows, once it shows count of them. */
    private static List<String> titles(Activity activity, int count) throws InterruptedException {
        ListView rows = (ListView) activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        // The list is cleared on every check, so rows counted during an earlier, partial load
        // don't add up. Rows without a title view are skipped.
        AppSetup.waitFor(() -> {
            titles.clear();
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.announ_title);
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
            // The check holds only on an exact match. For example, titles(list, 3) keeps waiting
            // while only two titled rows are laid out.
            return titles.size() == count;
        });
        return titles;
    }

    /** Taps the announcement and opens its screen. */
    private static AnnouncementDetailActivity open(Activity list, String title) throws InterruptedException {
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Only rows laid out as children are searched, so a title that is scrolled out of view
        // isn't found. The loop doesn't stop at a match, so every row with that title is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.announ_title);
            if (text != null && title.equals(text.getText().toString())) {
                // A child index counts from the first visible row. With first visible position 4,
                // child 1 is adapter position 5.
                int position = rows.getFirstVisiblePosition() + i;
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
            }
        }
        // getNextStartedActivity takes the intent that the item click recorded. The detail is then
        // built from it, as in list().
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView shown = (TextView) detail.findViewById(R.id.title_text);
        // The check passes only once the detail shows the tapped title, so the screen has loaded
        // this announcement's data.
        AppSetup.waitFor(() -> title.equals(shown.getText().toString()));
        return detail;
    }

    @Test
    public void theListIsSearchedByTitleAndDate() throws Exception {
        AnnouncementListActivity list = list();
        assertEquals(Arrays.asList("New office floor plan", "Public holidays 2027", "Canteen opening hours"), titles(list, 3));
        AppSetup.click(list, "Search");
        EditText keyword = (EditText) list.findViewById(R.id.serch_context);
        // With "e", two of the three titles match ("New office floor plan" and "Canteen opening
        // hours"); "Public holidays 2027" has no "e". That gives the two-row result below.
        keyword.setText("e");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("New office floor plan", "Canteen opening hours"), titles(list, 2));

        AppSetup.click(list, "Advanced");
        list.findViewById(R.id.end_time_ll).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is December.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's date callback run before the search is confirmed.
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.confirm_button).performClick();
        assertEquals(Arrays.asList("Canteen opening hours"), titles(list, 1));
    }

    @Test
    public void anAnnouncementsAttachmentOpensInAViewerAndItsPictureFullScreen() throws Exception {
        // Marks external storage as mounted, because the attachment is expected under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AnnouncementListActivity list = list();
        titles(list, 3);
        AnnouncementDetailActivity detail = open(list, "Public holidays 2027");
        assertEquals("The office is closed on the public holidays listed in the attachment.",
                ((TextView) detail.findViewById(R.id.content_text)).getText().toString().trim());
        AppSetup.click(detail, "holidays-2027.pdf");
        Intent view = AppSetup.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer intent carries a file Uri. Its path must be the app's external files
        // directory plus the attachment name.
        File pdf = new File(view.getData().getPath());
        assertEquals(new File(detail.getExternalFilesDir(null), "holidays-2027.pdf"), pdf);
        // "%PDF" is the PDF file header, so this checks that the saved bytes are a PDF and not an
        // empty or error body.
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));

        detail = open(list, "New office floor plan");
        ImageView picture = (ImageView) detail.findViewById(R.id.attachement_img);
        // The picture is tapped only after its drawable is set, because the full-screen intent is
        // started from that tap.
        AppSetup.waitFor(() -> picture.getDrawable() != null);
        picture.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertTrue(next.getStringExtra("url").endsWith("floor-plan.png"));
        PhotoShowActivity photo = Robolectric.buildActivity(PhotoShowActivity.class, next).setup().get();
        ImageView image = (ImageView) photo.findViewById(R.id.imageView);
        AppSetup.waitFor(() -> image.getDrawable() != null);
        // Tapping the viewer's root view must finish the activity.
        photo.findViewById(R.id.rootView).performClick();
        assertTrue(photo.isFinishing());
    }
}
