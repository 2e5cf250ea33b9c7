/*
 * Lets the user type a name, pick one busho image and then pick one of eight omamori designs,
 * which opens SengokuOmamoriPreviewFragment with the three choices. The busho row is built from
 * bushoNames, one asset-backed view per entry. A tap on a busho stores its 1-based id in bushoId
 * and redraws the large image and label. bushoId is shared by those taps, by the initial display
 * at the end of onCreateView and by the design taps that read it when building the preview
 * arguments. A separate button opens OmamoriHistoryFragment.
 */
package net.obdefen.myojiKamon;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import jp.sharakova.android.urlimageview.UrlImageView;

public class SengokuOmamoriSelectFragment extends Fragment {
    /**
     * Only the name is passed in; bushoId starts at 1 on every new instance.
     */
    private static final String ARG_PARAM1 = "myojiKanji";

    /**
     * Never null: onCreate replaces this default only with a non-null argument.
     */
    private String myojiKanji = "";
    /**
     * 1-based id; the label reads bushoNames[bushoId - 1], so id 1 shows the first name.
     */
    private int bushoId = 1;
    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    String str;

    String yuraiStr;

    String selectId = "0";

    /**
     * Order matters, because entry n-1 labels the image busho_nn.png. The array length also sets
     * how many busho rows are built; with these 15 names, busho_01.png to busho_15.png are read.
     */
    String[] bushoNames = new String[] {
            "織田信長",
            "武田信玄",
            "上杉謙信",
            "徳川家康",
            "豊臣秀吉",
            "伊達政宗",
            "真田信繁",
            "黒田官兵衛",
            "直江兼続",
            "毛利元就",
            "島津貴久",
            "北条氏康",
            "大友宗麟",
            "長宗我部元親",
            "龍造寺隆信"
    };

    public SengokuOmamoriSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getString(ARG_PARAM1) != null) myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        if (myojiKanji != null) {
            outState.putString(ARG_PARAM1, myojiKanji);
        }

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.sengoku_omamori_select, container, false);
        
        EditText myojiKanjiET = (EditText) v.findViewById(R.id.myojiKanjiEditText);
        // An empty name is not set, so the field keeps the content it was inflated with.
        if (myojiKanji != null && myojiKanji.length() != 0) myojiKanjiET.setText(myojiKanji);
        myojiKanjiET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When Enter is pressed down, the keyboard is hidden and returning true consumes
                // the key so the field does not act on it. Other keys, and the release of Enter,
                // return false and get default handling.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }
                return false;
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout linearLayout2 = (LinearLayout) v.findViewById(R.id.linearLayout2);

        // Each row is inflated with no parent and then attached with addView. A missing asset
        // leaves that row's image empty, but the row still works as a busho choice.
        for (int id = 1; id <= bushoNames.length; id++) {
            View newView = layoutInflater.inflate(R.layout.sengoku_omamori_select_list, null);
            final ImageView bushoImageView = newView.findViewById(R.id.sengokuOmamoriImageView);
            try {
                InputStream is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", id) + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(is);
                bushoImageView.setImageBitmap(new SoftReference<>(bmp).get());
                is.close();
            } catch (Exception e) {
            }

            // Copied to a final local because the loop variable changes, so each listener keeps
            // its own id.
            final int position = id;
            newView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    bushoId = position;

                    // v here is the fragment's root view, captured from onCreateView, because this
                    // listener's parameter is named view.
                    UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
                    try {
                        InputStream is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", bushoId) + ".png");
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        kamonImageView.setImageBitmap(new SoftReference<>(bmp).get());
                        is.close();
                    } catch (Exception e) {
                    }

                    TextView bushoTextView = (TextView)v.findViewById(R.id.bushoTextView);
                    bushoTextView.setText("選択中の武将：" + bushoNames[bushoId - 1]);
                }
            });

            linearLayout2.addView(newView);
        }

        Button historyButton = (Button) v.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction;
                fragmentTransaction = getFragmentManager().beginTransaction();
                OmamoriHistoryFragment omamoriHistoryFragment = new OmamoriHistoryFragment();
                fragmentTransaction.replace(R.id.fragment, omamoriHistoryFragment, "OmamoriHistoryFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        LinearLayout linearLayout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);

        // Eight designs, numbered 1 to 8 and read as sengoku_img_01.png to sengoku_img_08.png. The
        // number becomes omamoriId in the preview, which adds _preview to the same name.
        for (int id = 1; id <= 8; id++) {
            View newView = layoutInflater.inflate(R.layout.kamon_omamori_select_list, null);
            final ImageView omamoriImageView = newView.findViewById(R.id.omamoriImageView);
            try {
                InputStream is = getResources().getAssets().open("sengoku_omamori/" + "sengoku_img_" + String.format("%02d", id) + ".png");
                Bitmap bmp = BitmapFactory.decodeStream(is);
                omamoriImageView.setImageBitmap(new SoftReference<>(bmp).get());
                is.close();
            } catch (Exception e) {
            }

            final int position = id;
            newView.setOnClickListener(new View.OnClickListener() {
                // Here v is the tapped row and shadows the root view, so the name field is reached
                // through getView(). Its current text is sent rather than myojiKanji, so edits
                // made on this screen carry over.
                public void onClick(View v) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    EditText myojiKanjiET = (EditText) getView().findViewById(R.id.myojiKanjiEditText);

                    FragmentTransaction fragmentTransaction;
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    // These keys must equal the ARG_PARAM values read in
                    // SengokuOmamoriPreviewFragment.onCreate.
                    bundle.putInt("bushoId", bushoId);
                    bundle.putString("myojiKanji", myojiKanjiET.getText().toString());
                    bundle.putInt("omamoriId", position);
                    SengokuOmamoriPreviewFragment sengokuOmamoriPreviewFragment = new SengokuOmamoriPreviewFragment();
                    sengokuOmamoriPreviewFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, sengokuOmamoriPreviewFragment, "SengokuOmamoriPreviewFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            linearLayout1.addView(newView);
        }

        // Initial display for the current bushoId, drawn the same way a busho tap draws it.
        UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
        try {
            InputStream is = getResources().getAssets().open("sengoku_omamori/" + "busho_" + String.format("%02d", bushoId) + ".png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            kamonImageView.setImageBitmap(new SoftReference<>(bmp).get());
            is.close();
        } catch (Exception e) {
        }

        TextView bushoTextView = (TextView)v.findViewById(R.id.bushoTextView);
        bushoTextView.setText("選択中の武将：" + bushoNames[bushoId - 1]);

        return v;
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
            // appsWebView is hidden while this fragment is resumed and made visible again in
            // onPause; any exception is caught and printed.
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
            appsWebView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("武将御守を作る");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
