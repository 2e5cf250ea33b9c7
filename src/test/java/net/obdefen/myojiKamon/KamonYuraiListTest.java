/*
 * Tests the crest story list from the top screen: paging through two pages, keyword search, the
 * per-story choice dialog that opens a crest's detail or a story's own picture, the banner and
 * share menu, and the row shown for an empty result. openStories and text are package-level so
 * that AccountTest can reuse them to reach and read the list. Tests that change the server's
 * answers put per-path overrides into its map, which is cleared after each test so a missing
 * picture does not carry over to the next one.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KamonYuraiListTest {

    @After
    public void serverAnswersAgain() {
        // Clearing the overrides restores the server's normal answers for every path.
        StubServer.overrides().clear();
    }

    static LinearLayout openStories(TemplateActivity activity) {
        // This top-screen button opens the story list.
        activity.findViewById(R.id.imageButton01).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonYuraiListFragment);
        assertEquals("みんなの家紋のはなし", activity.getActionBar().getTitle());
        // Rows load asynchronously, so callers must wait for the expected child count before
        // reading them.
        return activity.findViewById(R.id.yuraiListLinearLayout);
    }

    static String text(LinearLayout rows, int i) {
        // Every row, including the no-result row, shows its text in yuraiTextView.
        return ((TextView) rows.getChildAt(i).findViewById(R.id.yuraiTextView)).getText().toString();
    }

    @Test
    public void storiesPageSearchAndOpenDetail() {
        TemplateActivity activity = Screens.start();
        LinearLayout rows = openStories(activity);
        Screens.waitFor(() -> rows.getChildCount() == 50);
        // A row's text starts with the poster's name and the list title, followed by labelled
        // crest-name and prefecture lines separated by newlines.
        assertTrue(text(rows, 0).startsWith("山田さん みんなの家紋のはなし\n【家紋名】丸に上り藤\n【都道府県】"));
        assertFalse(activity.findViewById(R.id.previousButton).isEnabled());
        // On the first page, previous is disabled and next is enabled.
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());

        activity.findViewById(R.id.nextButton).performClick();
        // The second page holds the remaining 12 stories, 62 in all, so next is disabled there.
        Screens.waitFor(() -> rows.getChildCount() == 12);
        assertTrue(activity.findViewById(R.id.previousButton).isEnabled());
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());

        ((EditText) activity.findViewById(R.id.keywordEditText)).setText("藤");
        activity.findViewById(R.id.searchButton).performClick();
        Screens.idle();
        LinearLayout found = activity.findViewById(R.id.yuraiListLinearLayout);
        // Searching with 藤 gives 14 matching stories, fewer than one full page.
        Screens.waitFor(() -> found.getChildCount() == 14);

        found.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first item of the row's choice dialog opens the detail screen for the story's crest.
        shadowOf(dialog).clickOnItem(0);
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonDetailFragment);
        assertEquals("丸に上り藤", activity.getActionBar().getTitle());
    }

    /** Waits for the first page and gives the row of 今井さん's story, the one with its own picture. */
    static int pictureStoryRow(LinearLayout rows) {
        // Scans rows from the top to the first one whose text starts with that poster's name, so
        // the story must be on the first page.
        Screens.waitFor(() -> rows.getChildCount() == 50);
        int row = 0;
        while (!text(rows, row).startsWith("今井さん")) {
            row++;
        }
        return row;
    }

    @Test
    public void pictureStoryShowsItsPictureAndOffersTheSurnameApp() {
        TemplateActivity activity = Screens.start();
        LinearLayout rows = openStories(activity);
        int row = pictureStoryRow(rows);
        ImageView picture = rows.getChildAt(row).findViewById(R.id.kamonImageView);
        // The picture is downloaded separately from the list, so the test waits until a bitmap is
        // set on the row.
        Screens.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);

        rows.getChildAt(row).performClick();
        // Item 0 opens an enlarged picture dialog, whose content holds an image view with the same
        // bitmap as the row.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Screens.idle();
        ViewGroup shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ImageView large = (ImageView) shown.getChildAt(0);
        assertEquals(((BitmapDrawable) picture.getDrawable()).getBitmap(), ((BitmapDrawable) large.getDrawable()).getBitmap());

        rows.getChildAt(row).performClick();
        // Item 1 offers the separate surname app; when it is not installed, a dialog titled with
        // the not-installed string appears.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Screens.idle();
        assertEquals(activity.getString(R.string.myoji_android_not_installed),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void pictureNotLoadedYetOpensNoDialog() {
        // The picture request for this story is answered with 404 and an empty body, so the row
        // never gets a bitmap.
        StubServer.overrides().put("/images/kamonYurai/55.jpg", ex -> StubServer.reply(ex, 404, "text/plain", new byte[0]));
        TemplateActivity activity = Screens.start();
        LinearLayout rows = openStories(activity);
        int row = pictureStoryRow(rows);
        rows.getChildAt(row).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices).clickOnItem(0);
        Screens.idle();
        // Choosing to show the picture does nothing while no picture is loaded, so the choice
        // dialog is still the newest dialog.
        assertEquals(choices, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerAndShareMenu() {
        TemplateActivity activity = Screens.start();
        openStories(activity);
        ImageButton banner = activity.findViewById(R.id.bannerButton);
        // The banner's click listener is set only after its data loads, so the test waits for it
        // before clicking.
        Screens.waitFor(banner::hasOnClickListeners);
        banner.performClick();
        // The banner starts an activity whose data is the banner's target address.
        assertEquals("https://www.banner-host.example/yurai1.html", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Share starts a chooser; the real share intent is its EXTRA_INTENT, whose text ends with
        // the list page's address.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://images-host.example/kamonYuraiList.htm"));
    }

    @Test
    public void noResultShowsItsRow() {
        TemplateActivity activity = Screens.start();
        openStories(activity);
        ((EditText) activity.findViewById(R.id.keywordEditText)).setText("該当しない言葉");
        activity.findViewById(R.id.searchButton).performClick();
        Screens.idle();
        LinearLayout rows = activity.findViewById(R.id.yuraiListLinearLayout);
        // A search with no match still yields one row that carries the empty-list message.
        Screens.waitFor(() -> rows.getChildCount() == 1);

        assertEquals("まだみんなの家紋のはなしが登録されていません。", text(rows, 0));
    }
}
