// Stand-in for the UrlImageView library (not available here): an ImageView that
// downloads its image from a URL on a worker thread.
package jp.sharakova.android.urlimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlImageView extends ImageView {
    private static final String TAG = "UrlImageView";

    /** The URL most recently asked for; an older download that finishes late is dropped. */
    private String requestedUrl;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(final String url) {
        requestedUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Could not load image " + url, e);
                    return;
                }
                if (bitmap == null) {
                    Log.w(TAG, "Could not decode image " + url);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(requestedUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, TAG).start();
    }
}
