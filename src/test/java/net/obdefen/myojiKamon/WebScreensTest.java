/*
 * Checks the screens built on web views. Each is opened from a top button or the menu and its
 * first loaded URL is compared. Links are fed straight to the web view client's
 * shouldOverrideUrlLoading to see where they go: they may stay in the web view, start an outside
 * view intent, or open the crest detail screen. The tests also check that going back to the column
 * screen shows the last column page, and that the stories screen hides the apps strip while it is
 * shown.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Following this link must open the detail screen titled 下り藤, as assertOpensDetail checks.
     */
    private static final String DETAIL_LINK = "https://www.crest-site.example/mapp/kamonDetail.htm?kamonName=%E4%B8%8B%E3%82%8A%E8%97%A4";

    /** Taps a top-screen button and gives the web view of the screen it opened. */
    private static WebView open(TemplateActivity activity, int buttonId, Class<?> screen, int webViewId) {
        activity.findViewById(buttonId).performClick();
        Screens.idle();
        // isInstance lets the caller pass the expected screen class as a value.
        assertTrue(screen.isInstance(Screens.screen(activity)));
        return activity.findViewById(webViewId);
    }

    private static void follow(WebView web, String url) {
        // The link is handed to the client as if it were tapped in the page. The return value is
        // not checked; only what happens after idling is.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Screens.idle();
    }

    private static void assertOpensOutside(TemplateActivity activity, WebView web, String url) {
        follow(web, url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void assertOpensDetail(TemplateActivity activity, WebView web) {
        follow(web, DETAIL_LINK);
        assertTrue(Screens.screen(activity) instanceof KamonDetailFragment);
        assertEquals("下り藤", activity.getActionBar().getTitle());
    }

    @Test
    public void famousCrestsOpenTheirDetail() {
        TemplateActivity activity = Screens.start();
        WebView web = open(activity, R.id.imageButton03, FamousKamonFragment.class, R.id.famousKamonWebView);
        assertEquals("https://www.crest-site.example/mapp/famousKamon.htm", shadowOf(web).getLastLoadedUrl());
        assertOpensDetail(activity, web);
    }

    @Test
    public void referenceDownloadsAndAppsOpenOutside() {
        TemplateActivity activity = Screens.start();
        WebView web = open(activity, R.id.imageButton05, ReferenceDownloadFragment.class, R.id.referenceDownloadWebView);
        assertEquals("https://main-host.example/referenceDownload.htm", shadowOf(web).getLastLoadedUrl());
        assertOpensOutside(activity, web, "https://main-host.example/reference/kamon.pdf");

        // Going back to the top screen first puts the top screen's buttons back in the layout
        // before the next one is tapped.
        activity.getSupportFragmentManager().popBackStackImmediate();
        web = open(activity, R.id.imageButton07, AppsFragment.class, R.id.appsFragmentWebView);
        assertEquals("https://www.company.example/apps/android.html", shadowOf(web).getLastLoadedUrl());
        assertOpensOutside(activity, web, "market://details?id=net.obdefen.myojiAndroid");
    }

    @Test
    public void kamonColumnLinksAndLastPageOnResume() {
        TemplateActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.menu_kamon_column);
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof KamonColumnFragment);
        WebView web = activity.findViewById(R.id.kamonColumnWebView);
        assertEquals("https://www.crest-site.example/mapp/columnTop.htm", shadowOf(web).getLastLoadedUrl());

        // A column link on the same site loads in the web view, so the last URL changes. The news
        // link that follows starts an outside view instead.
        follow(web, "https://www.crest-site.example/mapp/column12.htm");
        assertEquals("https://www.crest-site.example/mapp/column12.htm", shadowOf(web).getLastLoadedUrl());
        assertOpensOutside(activity, web, "https://news.mynavi.example/kamon.html");
        assertOpensDetail(activity, web);

        // After going back from the detail screen, the column web view is looked up again and must
        // show the last column page, not the column top.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Screens.idle();
        WebView again = activity.findViewById(R.id.kamonColumnWebView);
        assertEquals("https://www.crest-site.example/mapp/column12.htm", shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void helpInquiryOpensTheContactPage() {
        TemplateActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.menu_how_to_use);
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof HowToUseFragment);
        // The help screen keeps the apps strip visible, unlike the stories screen in the last
        // test.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appsWebView).getVisibility());

        activity.findViewById(R.id.inquiryButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("https://www.company.example/contact_app.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storiesHideTheAppsStripAndOpenTheReferencePage() {
        TemplateActivity activity = Screens.start();
        KamonYuraiListTest.openStories(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.appsWebView).getVisibility());

        // The reference button starts an outside view with no dialog, and going back must show the
        // apps strip again.
        activity.findViewById(R.id.referenceButton).performClick();
        assertEquals("https://main-host.example/referenceDownload.htm", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.getSupportFragmentManager().popBackStackImmediate();
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appsWebView).getVisibility());
    }
}
