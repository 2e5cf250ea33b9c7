package net.obdefen.myojiKamon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric as its host, against the server stand-in (mvn -q test -Dtest=StartApp), prints the top
 * screen and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TemplateActivity activity = Screens.start();
        // the notices come from the server stand-in on a worker thread
        Screens.waitFor(() -> activity.findViewById(R.id.infoTextView).getVisibility() == View.VISIBLE);
        System.out.println("== " + activity.getActionBar().getTitle() + " ==");
        print(activity.findViewById(R.id.fragment));

        // Real pixels come only because this class runs in NATIVE graphics mode.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Throws if target/ does not exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture of the screen: target/screen.png)");
    }

    /**
     * Prints visible text views depth first, skipping hidden views with all they contain. Empty
     * text prints the hint in brackets.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
