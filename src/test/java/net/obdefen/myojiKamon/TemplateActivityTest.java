/*
 * Starts the app and checks the top screen: its fragment, its title, a visible banner ad view, and
 * the apps web view with its loaded address. It then checks that one top button swaps in the
 * basic-knowledge screen, which loads a bundled HTML asset. Web views are checked through
 * Robolectric's record of the last loaded URL.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {

    @Test
    public void startShowsTopScreenWithBannerAndApps() {
        TemplateActivity activity = Screens.start();

        assertTrue(Screens.screen(activity) instanceof TopFragment);
        assertEquals("家紋", activity.getActionBar().getTitle());
        View adView = activity.findViewById(R.id.adView);
        assertTrue(adView instanceof AdView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        WebView apps = activity.findViewById(R.id.appsWebView);
        assertEquals("https://www.company.example/apps/android.html", shadowOf(apps).getLastLoadedUrl());
    }

    @Test
    public void topButtonOpensBasicKnowledge() {
        TemplateActivity activity = Screens.start();

        activity.findViewById(R.id.imageButton04).performClick();
        // Idling the main looper lets the fragment transaction commit before the current screen is
        // read.
        Screens.idle();

        assertTrue(Screens.screen(activity) instanceof KamonBasicKnowledgeFragment);
        assertEquals("家紋の基礎知識", activity.getActionBar().getTitle());
        WebView web = activity.findViewById(R.id.basicKnowledgeWebView);
        assertEquals("file:///android_asset/html/kamonBasicKnowledge.html", shadowOf(web).getLastLoadedUrl());
    }
}
