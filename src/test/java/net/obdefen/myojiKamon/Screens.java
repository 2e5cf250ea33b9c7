package net.obdefen.myojiKamon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Starts the app as the launcher does and waits for its worker threads. */
final class Screens {
    private Screens() {
    }

    /**
     * The server starts first so that the activity's first requests get an answer.
     */
    static TemplateActivity start() {
        StubServer.start();
        // Robolectric does not install the manifest's providers: do the platform's part.
        Robolectric.setupContentProvider(PicassoProvider.class, "net.obdefen.myojiKamon.com.squareup.picasso");
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        // Runs the fragment transactions and posted work of onCreate before any test looks at the
        // views.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post their results there). */
    static void waitFor(BooleanSupplier condition) {
        // 20-second cap. The 20 ms sleep leaves worker threads time to post between looper passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Fragment screen(TemplateActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }
}
