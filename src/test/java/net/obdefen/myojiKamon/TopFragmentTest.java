/*
 * Checks the parts of the top screen that come from the server: the notices text and its signs, a
 * popup shown once per popup id, and a banner whose target depends on a server page. Each test
 * idles the main looper until worker threads have posted their results, then inspects the views.
 * The banner test puts in its own page through StubServer.overrides() and clears it in a finally
 * block, so other tests see the normal answer.
 */
package net.obdefen.myojiKamon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {

    @Test
    public void noticesShowTickersAndSigns() {
        TemplateActivity activity = Screens.start();
        TextView info = activity.findViewById(R.id.infoTextView);
        Screens.waitFor(() -> info.getVisibility() == View.VISIBLE);

        assertEquals("家紋アプリをご利用いただきありがとうございます。新しい家紋を追加しました。", info.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info2TextView).getVisibility());
        // Signs 1 to 3 must be visible with the new, update and recommend images, and sign 4 must
        // be hidden.
        assertSign(activity, R.id.signImageView01, R.drawable.new_sign);
        assertSign(activity, R.id.signImageView02, R.drawable.update_sign);
        assertSign(activity, R.id.signImageView03, R.drawable.recommend_sign);
        assertEquals(View.GONE, activity.findViewById(R.id.signImageView04).getVisibility());

        info.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.notice.example/news/1.html", intent.getDataString());
    }

    private static void assertSign(TemplateActivity activity, int viewId, int drawableId) {
        ImageView sign = activity.findViewById(viewId);
        assertEquals(View.VISIBLE, sign.getVisibility());
        // getCreatedFromResId gives the resource a drawable was loaded from, so a sign set from
        // any other resource fails here.
        assertEquals(drawableId, shadowOf(sign.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void popupIsShownOncePerIdAndCloses() {
        TemplateActivity activity = Screens.start();
        Screens.waitFor(() -> activity.findViewById(R.id.popupCloseImageButton) != null);
        assertNotNull(activity.findViewById(R.id.popupImageButton));

        activity.findViewById(R.id.popupCloseImageButton).performClick();
        // After closing, the popup's views are gone from the hierarchy, not merely hidden.
        assertNull(activity.findViewById(R.id.popupCloseImageButton));

        // the same popupId again: every request of the top screen answered, and no popup
        TemplateActivity again = Screens.start();
        // An absent popup cannot be waited for. The test waits until the notices show and the
        // AsyncTask pool has no running or queued task, then idles once more so posted results are
        // applied before it checks.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Screens.waitFor(() -> again.findViewById(R.id.infoTextView).getVisibility() == View.VISIBLE
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        Screens.idle();
        assertNull(again.findViewById(R.id.popupImageButton));
    }

    @Test
    public void bannerOpensReferenceDownloadOrItsUrl() {
        TemplateActivity activity = Screens.start();
        ImageButton banner = activity.findViewById(R.id.bannerButton);
        // Waits for both the click listener and the image before tapping the banner.
        Screens.waitFor(() -> banner.hasOnClickListeners() && banner.getDrawable() != null);

        // With the normal banner page, the tap opens the reference download screen inside the app.
        banner.performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof ReferenceDownloadFragment);

        String page = "<div id=\"bannerTop1image\">https://www.notice.example/images/banner/sale.png</div>"
                + "<div id=\"bannerTop1url\">https://www.notice.example/sale.html</div>";
        // This override key is host plus path, unlike the path-only keys in ServerErrorTest. The
        // page gives an image and a link, and a tap must then start a view of that link.
        StubServer.overrides().put("www.notice.example/android/myojiKamon/bannerLink.html",
                ex -> StubServer.reply(ex, 200, "text/html", page.getBytes(UTF_8)));
        try {
            TemplateActivity other = Screens.start();
            ImageButton otherBanner = other.findViewById(R.id.bannerButton);
            Screens.waitFor(otherBanner::hasOnClickListeners);
            otherBanner.performClick();
            assertEquals("https://www.notice.example/sale.html", shadowOf(other).getNextStartedActivity().getDataString());
        } finally {
            StubServer.overrides().clear();
        }
    }
}
