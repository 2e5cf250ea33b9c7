/*
 * Checks how the top screen hands off to other apps. For each APPS row, one test installs the
 * package in Robolectric's package manager and expects tap to start that package. The other test
 * installs nothing and expects no start, a "not installed" dialog with the row's title, and a
 * store page after the dialog's positive button. tap clicks the button, picks the list item when
 * the row has one, and idles the main looper so the start is recorded. A last test checks that the
 * family-tree button opens a web page.
 */
package net.obdefen.myojiKamon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OutsideAppsTest {
    // top-screen button, dialog item (-1: none), package, title of the "not installed" dialog
    private static final Object[][] APPS = {
            {R.id.imageButton08, 0, "net.jinja_bukkaku.jinja", R.string.jinja_not_installed},
            {R.id.imageButton08, 1, "net.jinja_bukkaku.otera", R.string.otera_not_installed},
            {R.id.imageButton08, 2, "net.oshiro_iine.oshiro", R.string.oshiro_not_installed},
            {R.id.imageButton09, 0, "net.mnk_news.mnkNews", R.string.mnk_news_not_installed},
            {R.id.imageButton09, 1, "net.mnk_news.mnkNews", R.string.mnk_news_not_installed},
            {R.id.imageButton11, -1, "net.obdefen.myojiSengoku3", R.string.myoji_sengoku_not_installed},
            {R.id.imageButton12, -1, "net.obdefen.myojiAndroid", R.string.myoji_android_not_installed},
    };

    private static Intent tap(TemplateActivity activity, Object[] app) {
        activity.findViewById((Integer) app[0]).performClick();
        // An item index of -1 means the button acts with no list dialog, so the dialog click is
        // skipped for those rows.
        if ((Integer) app[1] >= 0) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem((Integer) app[1]);
        }
        Screens.idle();
        // Gives null when no activity was started, which the missing-app test expects.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void install(TemplateActivity activity, String packageName) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        // Registering an activity with a MAIN and LAUNCHER filter gives the installed package a
        // launchable entry, not just a package record.
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void installedAppsAreStarted() {
        TemplateActivity activity = Screens.start();
        // One activity serves all rows and the installs add up, so each row only has to install
        // its own package.
        for (Object[] app : APPS) {
            install(activity, (String) app[2]);
            Intent intent = tap(activity, app);
            assertEquals(app[2], intent.getComponent().getPackageName());
            if (app[2].equals("net.mnk_news.mnkNews")) {
                assertEquals("net.mnk_news.mnkNews.SearchResultActivity", intent.getComponent().getClassName());
                // Item 0 expects tab 6 and item 1 expects tab 7. getIntExtra's default of 0 makes
                // a missing extra fail.
                assertEquals((Integer) app[1] == 0 ? 6 : 7, intent.getIntExtra("tab", 0));
            }
        }
    }

    @Test
    public void missingAppsOfferTheirStorePage() {
        TemplateActivity activity = Screens.start();
        for (Object[] app : APPS) {
            assertEquals(null, tap(activity, app));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString((Integer) app[3]), shadowOf(confirm).getTitle());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.idle();
            assertEquals("market://details?id=" + app[2], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void familyTreePageOpensInTheBrowser() {
        TemplateActivity activity = Screens.start();
        activity.findViewById(R.id.imageButton10).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://family-site.example/familyTree/applicationManage/", intent.getDataString());
    }
}
