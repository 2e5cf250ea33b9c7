/*
 * Drives the settings and registration screens through the UI under Robolectric against a local
 * test server, and checks the dialogs shown and what is saved in shared preferences. One test
 * saves an account in settings, then uses it to delete one story successfully and fail to delete
 * another. The other test opens registration from a help-page link, registers once successfully,
 * and tries once more with an address the server refuses. Server data is reset after each test
 * because both flows change it.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void restoreServerData() {
        // Deletion and registration change the server's data, so it is reset to keep the tests
        // independent of their order.
        StubServer.reset();
    }

    /**
     * Types both fields, presses save, waits for the UI to settle, and returns the newest dialog,
     * which is the result of that save.
     */
    private static AlertDialog enterAccount(TemplateActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.saveButton).performClick();
        Screens.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static SharedPreferences prefs(TemplateActivity activity) {
        // Reads the preferences file named myojiKamon, where the tests expect the email and hashed
        // password to be stored.
        return activity.getSharedPreferences("myojiKamon", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsSaveTheAccountThatDeletesOwnStories() {
        TemplateActivity activity = Screens.start();
        // This top-screen button opens the settings screen, as the next assertion checks.
        activity.findViewById(R.id.imageButton06).performClick();
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof PreferenceFragment);
        // An empty password is refused with a notice and nothing is stored, so the email key stays
        // absent.
        assertEquals("お知らせ", shadowOf(enterAccount(activity, "taro@example.com", "")).getTitle());
        assertFalse(prefs(activity).contains("email"));
        assertEquals("保存完了", shadowOf(enterAccount(activity, "taro@example.com", "kamon1234")).getTitle());
        // The stored value is a hex string, not the typed password, and it must equal this fixed
        // value.
        assertEquals("98355409e36029a3fbb315978306e72133a458bd07c869c31e400ec4da9b3873",
                prefs(activity).getString("hashedPassword", ""));
        // Leaves settings so the top screen's stories button can be reached.
        activity.getSupportFragmentManager().popBackStackImmediate();

        LinearLayout rows = KamonYuraiListTest.openStories(activity);
        // The first page holds 50 stories once loading ends.
        Screens.waitFor(() -> rows.getChildCount() == 50);
        String own = KamonYuraiListTest.text(rows, 0);
        String others = KamonYuraiListTest.text(rows, 1);

        // story 62 is taro's own
        rows.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("削除完了", shadowOf(done).getTitle());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Closing the completion dialog reloads the list, and the former second story moves up to
        // row one. The deleted story must not reappear just below it.
        Screens.waitFor(() -> KamonYuraiListTest.text(rows, 0).equals(others));
        assertFalse(KamonYuraiListTest.text(rows, 1).equals(own));

        // story 61 is somebody else's
        rows.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The story now at the top belongs to another account, so the server refuses and the retry
        // message is shown.
        assertEquals("削除できませんでした。再度お試しください。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void registrationFromTheHelpPage() {
        TemplateActivity activity = Screens.start();
        shadowOf(activity).clickMenuItem(R.id.menu_how_to_use);
        Screens.idle();
        WebView help = activity.findViewById(R.id.howToUseWebView);
        // Simulates tapping a link on the help page; the web view client opens the in-app
        // registration screen for it, as the next assertions check.
        shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "https://www.crest-site.example/userRegist.htm");
        Screens.idle();
        assertTrue(Screens.screen(activity) instanceof UserRegistFragment);
        // The title is set in UserRegistFragment.onActivityCreated.
        assertEquals("ユーザー登録", activity.getActionBar().getTitle());

        assertEquals("登録完了", shadowOf(enterAccount(activity, "jiro@example.com", "jiro2468")).getTitle());
        assertEquals("jiro@example.com", prefs(activity).getString("email", ""));
        // The second registration is refused and leaves the first registered email in preferences,
        // because storing happens only on success.
        assertEquals("お知らせ", shadowOf(enterAccount(activity, "taro@example.com", "other")).getTitle());
        assertEquals("jiro@example.com", prefs(activity).getString("email", ""));
    }
}
