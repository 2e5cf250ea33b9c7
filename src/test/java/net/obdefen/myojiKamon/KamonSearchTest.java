/*
 * Tests the crest search started from the top screen: a keyword and a genre are entered, the
 * search button opens the result list, and the names in the rows are compared. One test also taps
 * a result and checks the detail screen's title and the address its web view loaded. The other
 * checks the single message row shown when nothing matches.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KamonSearchTest {

    /**
     * The genre is a spinner position, not an id. Results arrive asynchronously, so the helper
     * waits for at least one row; a search with no match still produces its message row.
     */
    private static LinearLayout search(TemplateActivity activity, String keyword, int genre) {
        ((EditText) activity.findViewById(R.id.keywordEditText)).setText(keyword);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(genre);
        activity.findViewById(R.id.searchButton).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonSearchResultFragment);
        LinearLayout rows = activity.findViewById(R.id.searchResultLinearLayout);
        Screens.waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    /**
     * Every row, including the message row, holds its text in nameTextView.
     */
    private static String name(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString();
    }

    @Test
    public void searchFromTopListsMatchesAndOpensDetail() {
        TemplateActivity activity = Screens.start();
        // spaces, half- and full-width, are trimmed; genre 2 is 動物
        LinearLayout rows = search(activity, " 丸に　", 2);

        // Only two animal crests contain the trimmed keyword, and they are checked in the order
        // the list shows them.
        assertEquals(2, rows.getChildCount());
        assertEquals("丸に違い鷹の羽", name(rows, 0));
        assertEquals("丸に揚羽蝶", name(rows, 1));

        rows.getChildAt(1).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonDetailFragment);
        // The detail screen's title is the tapped row's name, and its web view loads the detail
        // page for that crest.
        assertEquals("丸に揚羽蝶", activity.getActionBar().getTitle());
        WebView web = activity.findViewById(R.id.kamonDetailWebView);
        assertEquals("https://www.crest-site.example/mapp/kamonDetail.htm?kamonName=%E4%B8%B8%E3%81%AB%E6%8F%9A%E7%BE%BD%E8%9D%B6",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void noMatchShowsOneRow() {
        // Genre position 7 with 藤 has no match in the server's data, so only the message row
        // appears.
        LinearLayout rows = search(Screens.start(), "藤", 7);

        assertEquals(1, rows.getChildCount());
        assertEquals("該当する家紋がありませんでした。", name(rows, 0));
    }
}
