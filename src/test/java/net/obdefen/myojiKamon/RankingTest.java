/*
 * Opens each ranking screen from the top screen or the menu and waits for its rows, which worker
 * threads post to the main looper. It then checks row counts, leading rows, and that tapping a row
 * opens the detail screen with the crest name as title. openRanking, row and assertOpensDetail are
 * package-level so other test classes can reuse them, as ServerErrorTest does. The expected counts
 * and names follow the data that StubServer answers with.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /** Picks one of the top screen's ranking choices (0 half-year, 1 daily, 2 monthly). */
    static Fragment openRanking(TemplateActivity activity, int which) {
        // The button shows a list dialog; idling after the item click lets the fragment
        // transaction commit before the current screen is read.
        activity.findViewById(R.id.imageButton02).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        Screens.idle();
        return Screens.screen(activity);
    }

    /**
     * Joins the rank text and the name text of child i with one space, so rank 1位 and name 五三の桐
     * give "1位 五三の桐".
     */
    static String row(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.rankTextView)).getText() + " "
                + ((TextView) rows.getChildAt(i).findViewById(R.id.nameTextView)).getText();
    }

    static void assertOpensDetail(TemplateActivity activity, LinearLayout rows, int i, String kamonName) {
        rows.getChildAt(i).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonDetailFragment);
        assertEquals(kamonName, activity.getActionBar().getTitle());
    }

    @Test
    public void halfYearRankingOfTheChosenPeriod() {
        TemplateActivity activity = Screens.start();
        assertTrue(openRanking(activity, 0) instanceof HalfYearAccessRankingFragment);
        Spinner periods = activity.findViewById(R.id.rankingSpinner);
        LinearLayout rows = activity.findViewById(R.id.linearLayout);
        // Rows appear only once a worker thread posts its result, so the period spinner and rows
        // are checked after waitFor, not as soon as the screen opens.
        Screens.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(6, periods.getCount());
        assertEquals("2026年下半期", periods.getItemAtPosition(0));
        assertEquals(27, rows.getChildCount());
        assertEquals("1位 五三の桐", row(rows, 0));

        // Position 4 of the six periods reads 2025年. Waiting for exactly 11 rows tells the
        // reloaded list apart from the first period's 27.
        periods.setSelection(4);
        assertEquals("2025年", periods.getSelectedItem());
        activity.findViewById(R.id.searchButton).performClick();
        Screens.waitFor(() -> rows.getChildCount() == 11);
        assertEquals("1位 丸に違い鷹の羽", row(rows, 0));
        assertOpensDetail(activity, rows, 1, "五三の桐");
    }

    @Test
    public void dailyRankingWithAdSlots() {
        TemplateActivity activity = Screens.start();
        assertTrue(openRanking(activity, 1) instanceof KamonAccessDailyFragment);
        LinearLayout rows = activity.findViewById(R.id.dailyLinearLayout);
        Screens.waitFor(() -> rows.getChildCount() > 0);

        // 25 crests and the two ad frames at rows 5 and 21
        assertEquals(27, rows.getChildCount());
        assertEquals(FrameLayout.class, rows.getChildAt(5).getClass());
        assertEquals(FrameLayout.class, rows.getChildAt(21).getClass());
        assertEquals("1位 丸に違い鷹の羽", row(rows, 0));
        // Ranks skip the ad frames: child 4 is rank 5 and child 6 is rank 6. Every crest after
        // child 5 sits one child later and every crest after child 21 sits two later, so rank 21
        // is child 22.
        assertEquals("5位", ((TextView) rows.getChildAt(4).findViewById(R.id.rankTextView)).getText());
        assertEquals("6位", ((TextView) rows.getChildAt(6).findViewById(R.id.rankTextView)).getText());
        assertEquals("20位", ((TextView) rows.getChildAt(20).findViewById(R.id.rankTextView)).getText());
        assertEquals("21位 丸に下り藤", row(rows, 22));
        assertOpensDetail(activity, rows, 22, "丸に下り藤");
    }

    @Test
    public void monthlyRankingSharesAndOpensOldSite() {
        TemplateActivity activity = Screens.start();
        assertTrue(openRanking(activity, 2) instanceof KamonAccessMonthlyFragment);
        LinearLayout rows = activity.findViewById(R.id.monthlyLinearLayout);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(29, rows.getChildCount());
        assertEquals("1位 五三の桐", row(rows, 0));

        // Each getNextStartedActivity call takes the next started intent, so the chooser from
        // sharing must be read before the old-site menu item starts its view.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_old);
        assertEquals("https://www.crest-site.example/ranking.htm", shadowOf(activity).getNextStartedActivity().getDataString());
        assertOpensDetail(activity, rows, 0, "五三の桐");
    }

    @Test
    public void accessRankingFromTheMenuShowsBothLists() {
        TemplateActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.menu_kamon_access);
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonAccessFragment);
        LinearLayout daily = activity.findViewById(R.id.dailyLinearLayout);
        LinearLayout monthly = activity.findViewById(R.id.monthlyLinearLayout);
        // Only the monthly list is waited for before both are read. In this combined screen the
        // daily list has 25 children, two fewer than on the daily-only screen, where two of its 27
        // children are ad frames.
        Screens.waitFor(() -> monthly.getChildCount() > 0);

        assertEquals(25, daily.getChildCount());
        assertEquals(27, monthly.getChildCount());
        assertEquals("1位 丸に違い鷹の羽", row(daily, 0));
        assertEquals("2位 三つ巴", row(monthly, 1));
        assertOpensDetail(activity, monthly, 1, "三つ巴");
    }
}
