/*
 * Tests the omamori screens reached through the top screen's shrine menu: the how-to pages and
 * their links into three kinds of select screen, the sengoku preview built from a chosen warlord,
 * design and surname, and what happens when that design is bought. Before a purchase, the billing
 * client is told whether to approve it and whether to refuse the consume that follows, so each
 * test sees one outcome. Without approval, the preview stays and no picture is saved. Approval
 * saves one picture, which the history then lists. A refused consume puts a fresh preview back.
 * One test also sets the SDK level to Android 9 to reach the storage-permission path.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OmamoriTest {
    /**
     * Link shared by the how-to pages; following it opens the select screen that matches the
     * current how-to page.
     */
    private static final String OMAMORI_LINK = "file:///android_asset/html/omamori.html";

    /** Top screen → 神社・お寺・お城・御守 → 御守を作る → one of the omamori top's buttons. */
    private static Fragment openFromOmamoriTop(TemplateActivity activity, int buttonId) {
        // This button opens a choice dialog whose fourth item, index 3, leads to the omamori top.
        activity.findViewById(R.id.imageButton08).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof OmamoriTopFragment);
        activity.findViewById(buttonId).performClick();
        Screens.idle();
        // Returns whatever screen the button opened, so callers assert its type.
        return Screens.screen(activity);
    }

    /** Follows the how-to page's link to omamori.html and gives the select screen's web address. */
    private static Fragment followHowTo(TemplateActivity activity, String page) {
        WebView howTo = activity.findViewById(R.id.howToUseWebView);
        // Each how-to page is a bundled asset, and the page loaded is checked before its link is
        // followed.
        assertEquals("file:///android_asset/html/" + page, shadowOf(howTo).getLastLoadedUrl());
        // Calls the web view client directly, as a tap on the link would.
        shadowOf(howTo).getWebViewClient().shouldOverrideUrlLoading(howTo, OMAMORI_LINK);
        Screens.idle();
        return Screens.screen(activity);
    }

    @Test
    public void howToLinksOpenTheSelectScreens() {
        TemplateActivity activity = Screens.start();
        assertTrue(openFromOmamoriTop(activity, R.id.kamonOmamoriButton) instanceof HowToUseOmamoriFragment);
        assertTrue(followHowTo(activity, "howToUseOmamori.html") instanceof KamonOmamoriSelectFragment);
        // The select page is first loaded with an empty kamonId value.
        assertEquals("https://www.crest-site.example/mapp/kamonOmamori.htm?kamonId=",
                shadowOf((WebView) activity.findViewById(R.id.omamoriSelectWebView)).getLastLoadedUrl());

        // Each kind starts from a fresh activity, so the back stack left by the previous one does
        // not interfere.
        activity = Screens.start();
        assertTrue(openFromOmamoriTop(activity, R.id.myojiOmamoriButton) instanceof HowToUseMyojiOmamoriFragment);
        assertTrue(followHowTo(activity, "howToUseMyojiOmamori.html") instanceof MyojiOmamoriSelectFragment);
        assertEquals("https://www.crest-site.example/mapp/myojiOmamori.htm?myojiKanji=",
                shadowOf((WebView) activity.findViewById(R.id.omamoriSelectWebView)).getLastLoadedUrl());

        activity = Screens.start();
        assertTrue(openFromOmamoriTop(activity, R.id.sengokuOmamoriButton) instanceof HowToUseSengokuOmamoriFragment);
        // The sengoku select screen's address is not checked here; openPreview goes on to exercise
        // that screen.
        assertTrue(followHowTo(activity, "howToUseSengokuOmamori.html") instanceof SengokuOmamoriSelectFragment);
    }

    /** From the top to the preview of design 3 with busho 7 (真田信繁) and the surname 山田. */
    private static SengokuOmamoriPreviewFragment openPreview(TemplateActivity activity) {
        openFromOmamoriTop(activity, R.id.sengokuOmamoriButton);
        followHowTo(activity, "howToUseSengokuOmamori.html");
        TextView busho = activity.findViewById(R.id.bushoTextView);
        // The first warlord is selected by default.
        assertEquals("選択中の武将：織田信長", busho.getText().toString());
        ImageView crest = activity.findViewById(R.id.kamonImageView);
        Object firstCrest = crest.getDrawable();

        ((LinearLayout) activity.findViewById(R.id.linearLayout2)).getChildAt(6).performClick();
        assertEquals("選択中の武将：真田信繁", busho.getText().toString());
        // Changing the warlord replaces the crest image's drawable, so the old and new objects
        // must differ.
        assertNotSame(firstCrest, crest.getDrawable());

        ((EditText) activity.findViewById(R.id.myojiKanjiEditText)).setText("山田");
        ((LinearLayout) activity.findViewById(R.id.linearLayout1)).getChildAt(2).performClick();
        Screens.idle();
        Fragment preview = Screens.screen(activity);
        assertEquals(7, preview.getArguments().getInt("bushoId"));
        assertEquals("山田", preview.getArguments().getString("myojiKanji"));
        assertEquals(3, preview.getArguments().getInt("omamoriId"));
        assertEquals("山田", ((TextView) activity.findViewById(R.id.myojiTextView)).getText().toString());
        return (SengokuOmamoriPreviewFragment) preview;
    }

    private static void buy(TemplateActivity activity) {
        // Tapping the charm image asks for confirmation, and its positive button starts the
        // purchase.
        activity.findViewById(R.id.omamoriImageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void unpaidPurchaseMakesNoOmamori() {
        TemplateActivity activity = Screens.start();
        SengokuOmamoriPreviewFragment preview = openPreview(activity);
        // No purchase was approved, so the preview stays on screen and the pictures folder stays
        // empty.
        buy(activity);

        assertEquals(preview, Screens.screen(activity));
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void beforeAndroidQARefusedStoragePermissionLeadsToTheSettings() {
        TemplateActivity activity = Screens.start();
        openPreview(activity);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 9 so the storage-permission branch for versions before Android
        // 10 runs. The finally block restores it, so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            buy(activity);
            // The notice is checked only after a second attempt that follows the first permission
            // request.
            buy(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("お知らせ", shadowOf(hint).getTitle());
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The positive button opens the system settings page for this app's package.
        assertEquals("package:net.obdefen.myojiKamon", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void approvedPurchaseCreatesTheOmamoriAndTheHistoryListsIt() {
        TemplateActivity activity = Screens.start();
        openPreview(activity);
        // Makes the billing client report the next purchase as successful.
        BillingClient.approveNextPurchase();
        buy(activity);

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("完了", shadowOf(done).getTitle());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof SengokuOmamoriCreatedFragment);
        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The saved file's name must end with this fixed suffix, and its content must not be
        // empty.
        assertTrue(saved[0].getName().endsWith("_15230.png"));
        assertTrue(saved[0].length() > 0);

        // Two back steps return to the omamori top, where the history button is.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.historyButton).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof OmamoriHistoryFragment);
        LinearLayout history = activity.findViewById(R.id.historyLinearLayout);
        assertEquals(1, history.getChildCount());
        // Each created charm appears in the history as an image row.
        assertTrue(history.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void failedConsumeRetriesThePreviewInTheScreenContainer() {
        TemplateActivity activity = Screens.start();
        SengokuOmamoriPreviewFragment preview = openPreview(activity);
        BillingClient.approveNextPurchase();
        // The purchase is approved but its consume is refused, so the flow ends at a notice
        // instead of the completion dialog.
        BillingClient.refuseNextConsume();
        buy(activity);

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("お知らせ", shadowOf(notice).getTitle());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Fragment retry = Screens.screen(activity);
        assertTrue(retry instanceof SengokuOmamoriPreviewFragment);
        // After the notice, a new preview instance with the same design is shown for another try.
        assertNotSame(preview, retry);
        assertEquals(3, retry.getArguments().getInt("omamoriId"));
    }

    @Test
    public void emptyHistorySaysSo() {
        TemplateActivity activity = Screens.start();
        assertTrue(openFromOmamoriTop(activity, R.id.historyButton) instanceof OmamoriHistoryFragment);
        LinearLayout history = activity.findViewById(R.id.historyLinearLayout);
        assertEquals(1, history.getChildCount());
        // With no saved charms, the history holds a single text row with this message.
        assertEquals("作成した御守はまだありません。", ((TextView) history.getChildAt(0)).getText().toString());
    }
}
