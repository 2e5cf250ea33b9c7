/*
 * Makes the stub server answer badly and checks that each data screen closes its progress dialog
 * and shows no data rows. Answers are replaced per request path through StubServer.overrides(),
 * and the @After method clears them so later tests get normal answers. assertNoRows opens a fresh
 * activity, takes the newest dialog as the progress dialog, waits until it hides, then counts
 * visible row views. The last test holds an answer back with two latches, to check that leaving
 * the screen before the answer still closes the dialog.
 */
package net.obdefen.myojiKamon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {
    /**
     * All five paths get the same broken answer in the first test. The half-year period list uses
     * its own path and is tested on its own.
     */
    private static final String[] PATHS = {"/mapp/kamonAccessDailyJSON.htm", "/mapp/kamonAccessJSON.htm",
            "/mapp/kamonHalfYearAccessRankingJSON.htm", "/mapp/kamonYuraiListJSON.htm", "/mapp/kamonSearchJSON.htm"};

    @After
    public void serverAnswersAgain() {
        StubServer.overrides().clear();
    }

    /** Views under the layout that only a data row has (a visible one of that id). */
    private static int dataRows(View view, int rowViewId) {
        // Once a view has the row id, its children are not searched; only its visibility counts,
        // so a hidden view with that id gives 0.
        if (view.getId() == rowViewId) {
            return view.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += dataRows(((ViewGroup) view).getChildAt(i), rowViewId);
            }
        }
        return count;
    }

    /** Opens a screen, waits for its progress dialog to close, and checks that no data row is shown. */
    private static void assertNoRows(Consumer<TemplateActivity> open, int listId, int rowViewId) {
        TemplateActivity activity = Screens.start();
        open.accept(activity);
        Screens.idle();
        // Read right after the screen opens, so the newest dialog is taken to be the progress
        // dialog; waitFor returns at once if it has already closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        Screens.waitFor(() -> !progress.isShowing());
        assertEquals(0, dataRows(activity.findViewById(listId), rowViewId));
    }

    @Test
    public void non200FailOrBrokenJsonLeaveNoRowsAndCloseTheProgress() {
        // Cases pair by index: status 500 with body "error", status 200 with body "fail", and
        // status 200 with JSON cut off inside the first object.
        int[] statuses = {500, 200, 200};
        String[] bodies = {"error", "fail", "{\"list\":[{\"RANK\""};
        for (int i = 0; i < bodies.length; i++) {
            int status = statuses[i];
            byte[] body = bodies[i].getBytes(UTF_8);
            for (String path : PATHS) {
                // All five paths are overridden before any screen opens, so each screen in this
                // round meets the same broken answer.
                StubServer.overrides().put(path, ex -> StubServer.reply(ex, status, "application/json", body));
            }
            assertNoRows(a -> RankingTest.openRanking(a, 1), R.id.dailyLinearLayout, R.id.rankTextView);
            assertNoRows(a -> RankingTest.openRanking(a, 0), R.id.linearLayout, R.id.rankTextView);
            assertNoRows(a -> shadowOf(a).clickMenuItem(R.id.menu_kamon_access), R.id.monthlyLinearLayout, R.id.rankTextView);
            // Story rows are found by their info text view and search results by their image view,
            // because those lists use other row layouts than the rankings.
            assertNoRows(KamonYuraiListTest::openStories, R.id.yuraiListLinearLayout, R.id.yuraiInfoTextView);
            assertNoRows(a -> {
                ((EditText) a.findViewById(R.id.keywordEditText)).setText("丸");
                a.findViewById(R.id.searchButton).performClick();
            }, R.id.searchResultLinearLayout, R.id.kamonImageView);
        }
    }

    @Test
    public void halfYearWithoutItsPeriodListClosesTheProgress() {
        StubServer.overrides().put("/mapp/kamonHalfYearAccessJSON.htm", ex -> StubServer.reply(ex, 500, "application/json", "error".getBytes(UTF_8)));
        assertNoRows(a -> RankingTest.openRanking(a, 0), R.id.linearLayout, R.id.rankTextView);
    }

    @Test
    public void leavingBeforeTheAnswerClosesTheProgress() throws Exception {
        String[] paths = {"/mapp/kamonAccessDailyJSON.htm", "/mapp/kamonHalfYearAccessJSON.htm",
                "/mapp/kamonAccessMonthlyJSON.htm", "/mapp/kamonAccessJSON.htm", "/mapp/kamonYuraiListJSON.htm"};
        List<Consumer<TemplateActivity>> screens = List.of(a -> RankingTest.openRanking(a, 1), a -> RankingTest.openRanking(a, 0),
                a -> RankingTest.openRanking(a, 2), a -> shadowOf(a).clickMenuItem(R.id.menu_kamon_access),
                KamonYuraiListTest::openStories);
        for (int i = 0; i < paths.length; i++) {
            // asked tells the test that the request reached the server; answer keeps the server
            // thread from replying until the activity has gone back.
            CountDownLatch asked = new CountDownLatch(1);
            CountDownLatch answer = new CountDownLatch(1);
            StubServer.overrides().put(paths[i], ex -> {
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                StubServer.reply(ex, 200, "application/json", "{}".getBytes(UTF_8));
            });
            TemplateActivity activity = Screens.start();
            screens.get(i).accept(activity);
            Screens.idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            asked.await();
            // Back is pressed while the reply is held, and only then is the reply released, so the
            // answer arrives after the screen was left and the dialog must still close.
            activity.onBackPressed();
            Screens.idle();
            answer.countDown();
            Screens.waitFor(() -> !progress.isShowing());
        }
    }
}
