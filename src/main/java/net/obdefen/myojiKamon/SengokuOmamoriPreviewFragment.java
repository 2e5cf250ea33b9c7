/*
 * Shows a preview of one omamori design with the chosen busho image and the user's name, and sells
 * its creation as an in-app product. onCreate reads the design, busho and name from the arguments
 * and sets up a BillingManager. onCreateView draws them from bundled assets and wires the create
 * button. The button asks for confirmation, checks storage permission below Android 10, then asks
 * BillingManager to start the purchase. BillingManager answers through UpdateListener, which
 * consumes each purchased item and, once consumption succeeds, moves on to
 * SengokuOmamoriCreatedFragment through CompletedListener.
 */
package net.obdefen.myojiKamon;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class SengokuOmamoriPreviewFragment extends Fragment {
    private static final String ARG_PARAM1 = "bushoId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";

    /**
     * Defaults to 1 when there are no arguments at all; if arguments exist but lack the key,
     * getInt in onCreate yields 0 instead.
     */
    private int bushoId = 1;
    private String myojiKanji = "";
    /**
     * Design number, formatted with two digits into the preview asset name; it stays 0 when no
     * arguments are given.
     */
    private int omamoriId;
    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    Typeface tKaisho;

    private BillingManager mBillingManager;
    private SengokuOmamoriPreviewFragment.UpdateListener mUpdateListener;
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Set to true once BillingManager reports, through UpdateListener, that its client setup has
     * finished.
     */
    boolean isBillingManagerActive = false;

    /**
     * Product id used in three places: to launch the purchase, to pick which purchases to consume
     * in onPurchasesUpdated, and as productId for the created screen. All three must stay the same
     * value.
     */
    static final String SKU_OMAMORI = "15230";
    /**
     * Request code sent with the storage permission request.
     */
    static final int REQUEST_CODE = 1;
    static final int RC_REQUEST = 10001;

    public SengokuOmamoriPreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read under the ARG_PARAM keys, while the fragments that build this one
        // write the same strings as literals, so the two must stay in step.
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
        }

        mUpdateListener = new UpdateListener();

        // One manager per fragment instance, bound to this instance's listener so billing
        // callbacks reach its fields; it is released in onDestroy.
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);

        // Loaded once per instance from assets and applied to the name view in onCreateView.
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.sengoku_omamori_preview, container, false);

        ImageView omamoriImageView = (ImageView) v.findViewById(R.id.omamoriImageView);
        try {
            // With omamoriId 7, the two-digit format gives
            // sengoku_omamori/sengoku_img_07_preview.png. A missing or unreadable asset throws,
            // the exception is swallowed, and the view keeps whatever the layout gave it.
            InputStream is = getResources().getAssets().open("sengoku_omamori/" + "sengoku_img_" + String.format("%02d", omamoriId) + "_preview.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            omamoriImageView.setImageBitmap(new SoftReference<>(bmp).get());
            is.close();
        } catch (Exception e) {
        }

        UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
        try {
            // bushoId 12 gives sengoku_omamori/busho_12.png, the same name the select screen uses,
            // so both screens show the same image for a given id.
            InputStream is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", bushoId) + ".png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            kamonImageView.setImageBitmap(new SoftReference<>(bmp).get());
            is.close();
        } catch (Exception e) {
        }

        FontFitTextView myojiTextView = (FontFitTextView) v.findViewById(R.id.myojiTextView);
        myojiTextView.setTypeface(tKaisho);
        myojiTextView.setText(myojiKanji);

        ImageButton omamoriImageButton = (ImageButton) v.findViewById(R.id.omamoriImageButton);
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("武将御守を作成");
                alertDialog.setMessage("武将御守を作成しますか？(300円)");
                alertDialog.setPositiveButton("作成する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // From Android 10 (API 29) the purchase starts at once. On older versions
                        // it starts only when WRITE_EXTERNAL_STORAGE is already granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                        } else {
                            int permission = ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                // After an earlier denial, the user is sent to this app's settings
                                // page instead of being asked again. Once "don't ask again" is
                                // chosen no rationale is offered, so an earlier request counts too.
                                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || prefs.getBoolean("storagePermissionRequested", false)) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setTitle("お知らせ");
                                    alertDialog.setMessage("ストレージへのアクセスを許可してください");
                                    alertDialog.setNegativeButton("キャンセル", null);
                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package: URI opens this app's own details page
                                            // in system settings, where storage access can be
                                            // granted by hand.
                                            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                                    alertDialog.show();
                                } else {
                                    // The flag is written before the request, so any later tap
                                    // made without the permission goes to the settings dialog
                                    // instead. No purchase is launched on this path.
                                    prefs.edit().putBoolean("storagePermissionRequested", true).apply();
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                }
                            } else {
                                mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                            }
                        }
                    }
                });
                alertDialog.setNegativeButton("キャンセル", null);
                alertDialog.show();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // State is stored under the same keys the arguments use; a null name is not written.
        outState.putInt(ARG_PARAM1, bushoId);

        if (myojiKanji != null) {
            outState.putString(ARG_PARAM2, myojiKanji);
        }

        outState.putInt(ARG_PARAM3, omamoriId);

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Logs the screen under the class's simple name. Failures are only printed, so the
            // screen still starts.
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The activity's appsWebView is hidden while this screen is resumed and shown again in
            // onPause. If the view is absent, the exception is caught and printed.
            WebView appsWebView = getActivity().findViewById(R.id.appsWebView);
            appsWebView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView appsWebView = getActivity().findViewById(R.id.appsWebView);
            // Restores what onResume hid, whether the user leaves for another fragment or the app
            // goes to the background.
            appsWebView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns the framework action bar, which can be null. The resulting
            // exception is caught, and the title is then left unchanged.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("武将御守プレビュー");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection that onCreate opened.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }

        super.onDestroy();
    }

    /**
     * Receives BillingManager callbacks. Its dialogs are posted with runOnUiThread, so they are
     * built on the UI thread whichever thread delivers the callback.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        public void onBillingClientSetupFinished() {

            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, @BillingResponseCode int result) {
            // Only a successful consume counts as a finished purchase. The completion dialog
            // cannot be cancelled, by Back or by a touch outside, so its OK button is the only way
            // on.
            if (result == BillingResponseCode.OK) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CompletedListener completedListener = new CompletedListener();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("完了");
                        alertDialog.setMessage("御守を購入しました。");
                        alertDialog.setNeutralButton("OK", completedListener);
                        alertDialog.setCancelable(false).show().setCanceledOnTouchOutside(false);
                    }
                });
            }
            else {
                // On any other result, "次へ" reopens this same preview with the same arguments.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("お知らせ");
                        alertDialog.setMessage("処理中です");
                        alertDialog.setPositiveButton("次へ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                FragmentTransaction fragmentTransaction;
                                fragmentTransaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putInt("bushoId", bushoId);
                                bundle.putString("myojiKanji", myojiKanji);
                                bundle.putInt("omamoriId", omamoriId);
                                SengokuOmamoriPreviewFragment sengokuOmamoriPreviewFragment = new SengokuOmamoriPreviewFragment();
                                sengokuOmamoriPreviewFragment.setArguments(bundle);
                                fragmentTransaction.replace(R.id.fragment, sengokuOmamoriPreviewFragment, "SengokuOmamoriPreviewFragment");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        }).show();
                    }
                });
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Purchases whose state is not PURCHASED, such as pending ones, are skipped. Each
            // purchased item whose first product id equals SKU_OMAMORI is consumed by token, and
            // the outcome comes back through onConsumeFinished.
            for(Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                switch (purchase.getSkus().get(0)) {
                    case SKU_OMAMORI:
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }

    /**
     * Handles the completion dialog, where only the neutral OK button leads on. The created screen
     * gets the same three values plus productId, and the replace is added to the back stack, so
     * Back returns to this preview.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog,int which) {
            switch(which){
                case AlertDialog.BUTTON_NEUTRAL:
                    FragmentTransaction fragmentTransaction;
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putInt("bushoId", bushoId);
                    bundle.putString("myojiKanji", myojiKanji);
                    bundle.putInt("omamoriId", omamoriId);
                    bundle.putString("productId", SKU_OMAMORI);
                    SengokuOmamoriCreatedFragment sengokuOmamoriCreatedFragment = new SengokuOmamoriCreatedFragment();
                    sengokuOmamoriCreatedFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, sengokuOmamoriCreatedFragment, "SengokuOmamoriCreatedFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }
}
