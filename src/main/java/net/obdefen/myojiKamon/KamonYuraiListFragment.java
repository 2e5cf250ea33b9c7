/*
 * Shows one page of posted entries fetched as JSON from the server, and lets the user search, page
 * through, open, share and delete them, next to a randomly chosen banner. onStart shows a progress
 * dialog and starts a Thread on this instance; run() calls doGet with the current page, keyword
 * and genre, parses the reply into yuraiList with parseJSON, then posts an empty message to
 * handler. On the looper thread the handler rebuilds one row view per entry, sets the paging
 * buttons and closes the dialog. Next, previous and the post-delete refresh change the shared page
 * field and rerun the same thread. A new search instead replaces this fragment with a fresh
 * instance that carries keyword and genre arguments. Separately, onActivityCreated calls
 * getButtonLink, which reads banner fields from an HTML page and wires one of them to a button.
 */
package net.obdefen.myojiKamon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Runnable so the fragment itself can be passed to new Thread for every fetch. run()
 * reads the page, keyword and genre fields when doGet builds the request, so each fetch uses the
 * values they hold at that moment.
 */
public class KamonYuraiListFragment extends Fragment implements Runnable {
    /**
     * These are the Bundle keys read in onCreate. searchListener writes the same literal keys when
     * it builds the replacement fragment, so the two must stay equal.
     */
    private static final String ARG_PARAM1 = "keyword";
    private static final String ARG_PARAM2 = "genre";

    /**
     * A new dialog is assigned here before every fetch. The handler dismisses whichever instance
     * the field holds when its message arrives.
     */
    private ProgressDialog progressDialog;// 通信時に表示するダイアログ
    private OnFragmentInteractionListener mListener;

    // リストに表示する項目名
    private static final String[] FROM = {"yurai", "yuraiInfo"};
    private static final int[] TO = {R.id.yuraiTextView, R.id.yuraiInfoTextView};

    /* 一覧画面で使う */
    List<Map<String, Object>> yuraiList;
    /**
     * Page number kept as a decimal string, starting at "1" and sent as the page query parameter.
     * The next and previous listeners parse it, add or subtract one and store it back, so "1"
     * becomes "2" after Next.
     */
    String page = "1";
    /**
     * Raw body of the last doGet, or null when the request threw or returned a non-200 status. The
     * handler draws only when this is non-null, non-empty and not the literal "fail".
     */
    String jsonText;
    private SimpleAdapter adapter;
    /**
     * Search text sent with each fetch. onCreate overwrites it with the argument value, which is
     * null when the bundle has no keyword entry.
     */
    String keyword = "";
    /**
     * Genre as a numeric string. It serves both as the spinner position in onCreateView and as the
     * genre query parameter, so it must parse as an int.
     */
    String genre = "0";
    // 家紋の種類
    private String strings[] = {
            "家紋の種類","植物","動物","自然","建物","家具・道具","文字","文様"
    };
    // 家紋削除画面用
    String selectId = "0";
    // 都道府県
    private String prefectureStrings[] = {
            "都道府県を選択してください","北海道","青森県","岩手県","宮城県","秋田県",
            "山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都",
            "神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県",
            "静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県",
            "奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県",
            "香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県",
            "宮崎県","鹿児島県","沖縄県"
    };

    /* 広告表示 */
    int rand = 0;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; values
     * reach a new instance through setArguments instead.
     */
    public KamonYuraiListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay: keyword empty and genre "0". genre is only
        // overwritten when its key is present, so a bundle holding only a keyword keeps genre "0".
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_PARAM1);
            if (getArguments().containsKey(ARG_PARAM2)) {
                genre = getArguments().getString(ARG_PARAM2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked for this fragment, and the share
        // item would not appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.kamon_yurai_list, container, false);

        /* ジャンル選択のリスト */
        Spinner spinner = (Spinner)view.findViewById(R.id.spinner);
        //アダプタの生成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, strings);
        //アダプタに項目を設定
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //アダプタを設定
        spinner.setAdapter(adapter);
        // genre is parsed here as an index into strings, so "3" selects the fourth entry. A
        // non-numeric genre throws at this point.
        spinner.setSelection(Integer.parseInt(genre));

        Button searchButton = (Button) view.findViewById(R.id.searchButton);
        // The search button reads the box and spinner only when tapped, so it uses whatever the
        // user typed, not the keyword field.
        searchButton.setOnClickListener(searchListener);

        EditText keywordEditText = (EditText) view.findViewById(R.id.keywordEditText);
        // keyword is null when the arguments lacked that key, and the box is then left empty.
        if (keyword != null) {
            keywordEditText.setText(keyword);
        }
        // Enterキーのリスナーも設定
        keywordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the Enter key-down is consumed, and all it does is hide the keyboard; it
                // does not start a search. Every other key returns false and reaches the text box
                // as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Each listener is a field initialised during construction, so all of them exist by the
        // time onCreateView runs.
        Button kamonSearchButton = (Button)view.findViewById(R.id.kamonSearchButton);
        kamonSearchButton.setOnClickListener(kamonSearchListener);
        Button nextButton = (Button)view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = (Button)view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);
        Button referenceButton = (Button)view.findViewById(R.id.referenceButton);
        referenceButton.setOnClickListener(referenceButtonListener);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity's web view while this screen is visible; onPause shows it again. If
        // the activity has no such view, findViewById returns null and the resulting exception is
        // only printed.
        try {
            WebView webView = getActivity().findViewById(R.id.appsWebView);
            webView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView webView = getActivity().findViewById(R.id.appsWebView);
            // Mirrors onResume, so the web view is visible again whenever this fragment leaves the
            // foreground.
            webView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
            // Returns early when the fragment is not attached, because getActivity would then give
            // no context for analytics or the dialog.
            if (!isAdded()) {
                return;
            }
            // Firebaseアクセス解析サービスの設定
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class simple name as both screen name and screen class.
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
            // スレッドを起動
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can cancel the dialog but touches outside cannot. Cancelling only hides it: the
            // thread keeps running and the handler still redraws.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Because the fetch starts in onStart, it runs again each time the fragment becomes
            // visible, such as on return from the detail screen. It then reloads the page
            // currently held in page, not page 1.
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If this throws, for example because the activity has no platform action bar, the
            // catch also skips getButtonLink, and no banner is loaded.
            getActivity().getActionBar().setTitle("みんなの家紋のはなし");

            getButtonLink();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items contributed by the activity or other fragments, so only this fragment's
        // menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_kamon_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares a fixed text/plain message through the system chooser. The item is always
        // reported as handled, even if building the chooser threw.
        if (item.getItemId() == R.id.menu_share) {
            try {
                ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(getActivity());
                intent.setChooserTitle("共有");
                intent.setSubject("【家紋ドットネット】みんなの家紋のはなしはこちら");
                intent.setText("【家紋ドットネット】みんなの家紋のはなしはこちら https://images-host.example/kamonYuraiList.htm");
                intent.setType("text/plain");
                intent.startChooser();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    /* 非同期処理 */
    private Handler handler = new Handler() {
        // The handler is created with the no-argument constructor, so it binds to the looper of
        // the thread that constructs the fragment. Messages sent from run() are handled there,
        // where views may be changed.
        @Override
        public void handleMessage(Message msg) {
            // The draw check repeats the one in run(). After a failed fetch yuraiList still holds
            // the previous entries and the old rows stay on screen.
            try {
                // 画面を離れた後(ビューが無い)は描画せずダイアログだけ閉じる
                if (jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail") && getView() != null) {
                    // JSONを解析して表示するため
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Clears the old rows first, so a page change replaces the list instead of
                    // appending to it.
                    LinearLayout yuraiListLinearLayout = (LinearLayout) getView().findViewById(R.id.yuraiListLinearLayout);
                    yuraiListLinearLayout.removeAllViews();
                    // nextIndex is read before next(), so position equals this entry's index in
                    // yuraiList; the click listener uses it later to look the entry up again.
                    ListIterator<Map<String, Object>> iterList = yuraiList.listIterator();
                    View kamonYuraiLayout = null;
                    while (iterList.hasNext()) {
                        final int position = iterList.nextIndex();
                        // Inflated without a parent. Its layout params are supplied by the addView
                        // call at the end of the loop.
                        kamonYuraiLayout = layoutInflater.inflate(R.layout.kamon_yurai_list_list, null);
                        final TextView yuraiTextView = (TextView) kamonYuraiLayout.findViewById(R.id.yuraiTextView);
                        final TextView yuraiInfoTextView = (TextView) kamonYuraiLayout.findViewById(R.id.yuraiInfoTextView);
                        final UrlImageView kamonImageView = (UrlImageView) kamonYuraiLayout.findViewById(R.id.kamonImageView);

                        final Map<String, Object> item = iterList.next();
                        // prefectureId indexes prefectureStrings directly: "0" gives the
                        // placeholder and "13" the fourteenth entry. A value outside 0..47 throws,
                        // and the outer catch ends the whole redraw.
                        final String prefectureId = item.get("prefectureId").toString();
                        // Builds the main text from the name, kamonName, prefecture label and
                        // comment. The comment already has its line breaks from parseJSON.
                        yuraiTextView.setText(item.get("myoji").toString() + "さん みんなの家紋のはなし\n【家紋名】" + item.get("kamonName").toString() + "\n【都道府県】" + prefectureStrings[Integer.parseInt(prefectureId)] + "\n\n" + item.get("comment").toString());
                        yuraiInfoTextView.setText(item.get("yuraiInfo").toString());
                        try {
                            // A non-zero kamonId loads the server image stored under that id. Zero
                            // selects an image stored under the entry's own id. The empty catch
                            // lets the row appear without an image if parsing or setting the URL
                            // fails.
                            if (Integer.parseInt(item.get("kamonId").toString()) != 0) {
                                kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + item.get("kamonId").toString() + ".png");
                            } else {
                                kamonImageView.setImageUrl("https://images-host.example/images/kamonYurai/" + item.get("id").toString() + ".jpg");
                            }
                        } catch (Exception e) {
                        }
                        // The click reads yuraiList at tap time through the captured position, not
                        // the map captured for the long-click.
                        kamonYuraiLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Map<String, Object> selected = yuraiList.get(position);
                                // Entries with a kamonId offer a detail screen for kamonName.
                                // Entries with kamonId 0 offer to enlarge the row image instead.
                                // Both offer the name lookup as the second item.
                                if (Integer.parseInt(selected.get("kamonId").toString()) != 0) {
                                    CharSequence[] items = {
                                            selected.get("kamonName").toString() + "家紋詳細",
                                            selected.get("myoji").toString() + "さん名字詳細"
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("みんなの家紋のはなし")
                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                                                    // Replaces the shared fragment container with the
                                                    // detail screen, keyed by kamonName. addToBackStack
                                                    // lets Back return here, and onStart then fetches
                                                    // again.
                                                    if (which == 0) {
                                                        String kamonName = selected.get("kamonName").toString();
                                                        Bundle args = new Bundle();
                                                        args.putString("kamonName", kamonName);
                                                        KamonDetailFragment fragment = new KamonDetailFragment();
                                                        fragment.setArguments(args);
                                                        transaction.replace(R.id.fragment, fragment, "KamonDetailFragment");
                                                        transaction.addToBackStack(null);
                                                        transaction.commit();
                                                    } else if (which == 1) {
                                                        String myoji = selected.get("myoji").toString();
                                                        // ローカルにアプリがインストールされているか確認する
                                                        final PackageManager packageManager = getActivity().getPackageManager();
                                                        try {
                                                            // getApplicationInfo throws NameNotFoundException
                                                            // when the package is absent. That exception serves
                                                            // as the install check and leads to the store
                                                            // prompt.
                                                            packageManager.getApplicationInfo("net.obdefen.myojiAndroid", 0);
                                                            // アプリがインストールされている場合の処理
                                                            Intent intent = new Intent();
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                            // The name comes from toString on a parsed string,
                                                            // so it is not null here but can be empty. An empty
                                                            // name falls back to the package's launch intent.
                                                            if (myoji != null && myoji.length() != 0) {
                                                                intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
                                                                intent.putExtra("myojiKanji", myoji);// 漢字の検索結果に遷移するようにしてみる
                                                                intent.putExtra("eval", false);
                                                            } else {
                                                                // This replaces the intent object, so the flags set
                                                                // above are not carried over.
                                                                intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
                                                            }
                                                            startActivity(intent);
                                                        } catch (PackageManager.NameNotFoundException e) {
                                                            confirmMarketMyojiAndroid();
                                                        }
                                                    }
                                                }
                                            })
                                            .setCancelable(true);
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                } else {
                                    CharSequence[] items = {
                                            "画像を表示",
                                            selected.get("myoji").toString() + "さん名字詳細"
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("みんなの家紋のはなし")
                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                                                    if (which == 0) {
                                                        // 画像を画面幅に合わせてダイアログで表示(読み込みが終わるまでは表示する画像が無い)
                                                        if (!(kamonImageView.getDrawable() instanceof BitmapDrawable)) {
                                                            return;
                                                        }
                                                        ImageView imageView = new ImageView(getActivity());
                                                        Bitmap bitmap = ((BitmapDrawable) kamonImageView.getDrawable()).getBitmap();
                                                        imageView.setImageBitmap(bitmap);
                                                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                        Point point = new Point();
                                                        display.getSize(point);
                                                        // The scale factor makes the image as wide as the
                                                        // screen. A 400-pixel-wide bitmap on a 1080-pixel
                                                        // screen gives 2.7, so the window becomes 1080 wide
                                                        // and 2.7 times the bitmap height, keeping the
                                                        // aspect ratio.
                                                        float imgRate = (float) point.x / bitmap.getWidth();
                                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                        Dialog dialog1 = new Dialog(getActivity());
                                                        // Window features must be requested before content
                                                        // is set, so this call has to stay ahead of
                                                        // setContentView.
                                                        dialog1.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                                        dialog1.setContentView(imageView);
                                                        dialog1.getWindow().setLayout((int) (bitmap.getWidth() * imgRate), (int) (bitmap.getHeight() * imgRate));
                                                        dialog1.show();
                                                    } else if (which == 1) {
                                                        // Same path as the second item of the other dialog:
                                                        // open the lookup screen with the name, or offer the
                                                        // store when the package is missing.
                                                        String myoji = selected.get("myoji").toString();
                                                        // ローカルにアプリがインストールされているか確認する
                                                        final PackageManager packageManager = getActivity().getPackageManager();
                                                        try {
                                                            packageManager.getApplicationInfo("net.obdefen.myojiAndroid", 0);
                                                            // アプリがインストールされている場合の処理
                                                            Intent intent = new Intent();
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                            if (myoji != null && myoji.length() != 0) {
                                                                intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
                                                                intent.putExtra("myojiKanji", myoji);// 漢字の検索結果に遷移するようにしてみる
                                                                intent.putExtra("eval", false);
                                                            } else {
                                                                intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
                                                            }
                                                            startActivity(intent);
                                                        } catch (PackageManager.NameNotFoundException e) {
                                                            confirmMarketMyojiAndroid();
                                                        }
                                                    }
                                                }
                                            })
                                            .setCancelable(true);
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }

                        });
                        // 長押しで削除の確認(自分の投稿だけサーバーが削除する)
                        kamonYuraiLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Kept in a field because doYuraiDelete reads selectId instead of
                                // taking a parameter. The most recently long-pressed row is the
                                // one deleted.
                                selectId = item.get("id").toString();
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("削除確認")
                                        .setMessage("このみんなの家紋のはなしを削除しますか？")
                                        .setPositiveButton("削除", new CommentDeleteListener())
                                        .setNegativeButton("キャンセル", new CommentDeleteListener())
                                        .show();
                                return true;
                            }
                        });

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        // MATCH_PARENT width with WRAP_CONTENT height lets each row span the list
                        // and grow with its text.
                        yuraiListLinearLayout.addView(kamonYuraiLayout, params);
                    }
                    ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
                    scrollView.scrollTo(0,0);// 毎回一番上に

                    // 検索結果が0の場合はメッセージを表示する
                    if (yuraiList.size() == 0) {
                        View yuraiLayout = layoutInflater.inflate(R.layout.yurai_list_list, null);
                        TextView yuraiTextView = (TextView) yuraiLayout.findViewById(R.id.yuraiTextView);
                        yuraiTextView.setText("まだみんなの家紋のはなしが登録されていません。");

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        yuraiListLinearLayout.addView(yuraiLayout, params);
                    }

                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    // Previous is enabled on every page except "1".
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // A full page of 50 enables Next, and anything shorter disables it. If a last
                    // page has exactly 50 entries, Next stays enabled, and a following empty reply
                    // would show the empty-list message.
                    if (yuraiList.size() == 50) {// 最大数は50
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                }
                // This runs whether or not rows were drawn, so a failed fetch also closes the
                // dialog without any error message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();// ダイアログを閉じる
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * A new search does not refetch in place. It replaces this fragment with a fresh instance
     * carrying the trimmed keyword and the spinner position, which starts at page 1 and fetches in
     * its own onStart. Back returns to this list.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText keywordEditText = (EditText) getView().findViewById(R.id.keywordEditText);
            Spinner spinner = (Spinner)getView().findViewById(R.id.spinner);
            // 文字をトリムしておく
            String keyword = StringUtil.trimUni(keywordEditText.getText().toString()); //前後の全半角スペースを削除

            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    v.getWindowToken(), 0);// キーボードを消す
            // The keyboard is hidden before the transaction, while v still has a window token.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            Bundle args = new Bundle();
            args.putString("keyword", keyword);// 検索文字列
            args.putString("genre", Integer.toString(spinner.getSelectedItemPosition()));// ジャンル
            KamonYuraiListFragment fragment = new KamonYuraiListFragment();
            fragment.setArguments(args);
            transaction.replace(R.id.fragment, fragment, "KamonYuraiListFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };
    /**
     * Takes the same inputs as searchListener but opens KamonSearchResultFragment. The keyword and
     * genre go to that fragment under the same keys.
     */
    View.OnClickListener kamonSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText keywordEditText = (EditText) getView().findViewById(R.id.keywordEditText);
            Spinner spinner = (Spinner)getView().findViewById(R.id.spinner);
            // 文字をトリムしておく
            String keyword = StringUtil.trimUni(keywordEditText.getText().toString()); //前後の全半角スペースを削除

            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    v.getWindowToken(), 0);// キーボードを消す
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            Bundle args = new Bundle();
            args.putString("keyword", keyword);// 検索文字列
            args.putString("genre", Integer.toString(spinner.getSelectedItemPosition()));// ジャンル
            KamonSearchResultFragment fragment = new KamonSearchResultFragment();
            fragment.setArguments(args);
            transaction.replace(R.id.fragment, fragment, "KamonSearchResultFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };
    /**
     * Increments page before fetching, so "3" becomes "4". The handler enables this button only
     * after a full page of 50.
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            page = Integer.toString(Integer.parseInt(page) + 1);

            // スレッドを起動
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // KamonYuraiListFragment.this is needed because inside the anonymous listener, this is
            // the listener and not the Runnable fragment.
            Thread thread = new Thread(KamonYuraiListFragment.this);
            thread.start();
        }
    };
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Decrements page, so "2" becomes "1". The handler disables this button whenever page
            // is "1".
            page = Integer.toString(Integer.parseInt(page) - 1);

            // スレッドを起動
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            Thread thread = new Thread(KamonYuraiListFragment.this);
            thread.start();
        }
    };
    View.OnClickListener referenceButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a fixed web page with ACTION_VIEW. NEW_TASK lets the viewer start in its own
            // task, and MULTIPLE_TASK forces a new task every time.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://main-host.example/referenceDownload.htm"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    };
    /**
     * Runs on the worker thread, so the network call and JSON parsing stay off the main thread.
     * The message is sent even after a failure, so the handler can still close the progress
     * dialog.
     */
    @Override
    public void run() {
        jsonText = doGet();
        if (jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail")) {
            // yuraiList is replaced only for a usable body; after a failure it keeps the previous
            // page's entries.
            yuraiList = parseJSON(jsonText);
        }
        // 非同期処理終了
        handler.sendEmptyMessage(0);
    }
    /**
     * Builds the query from page, keyword, genre, a fixed image flag and the stored email and
     * hashedPassword, using empty strings when none are stored. It URL-encodes them as UTF-8,
     * appends them after the '?' in requestUrl and returns the body as UTF-8 text. Any exception
     * gives null, including one from getText or getActivity if the fragment was detached
     * meanwhile.
     */
    public String doGet() {// 取得処理
        String requestUrl = "https://" + getText(R.string.serverUrl) + "/mapp/kamonYuraiListJSON.htm?";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("keyword", keyword));
            params.add(new BasicNameValuePair("genre", genre));
            params.add(new BasicNameValuePair("kamonYuraiImageContain", "true"));
            SharedPreferences nameSharedPreferences = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", nameSharedPreferences.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", nameSharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));
            String paramString = URLEncodedUtils.format(params, "UTF-8");
            HttpGet get = new HttpGet(requestUrl + paramString);
            // Every request carries a fixed ClientName header naming the client.
            get.setHeader("ClientName", "myojiAndroid");

            /* タイムアウト用のParamsを設定する */
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);// 接続タイムアウト 10秒
            HttpConnectionParams.setSoTimeout(httpParams, 20000);// データ取得タイムアウト 20秒

            HttpClient httpClient = HttpClients.createDefault();
            HttpResponse httpResponse = httpClient.execute(get);

            int status = httpResponse.getStatusLine().getStatusCode();
            // A non-200 status is turned into an exception, so it ends in the same null return as
            // a network error.
            if (HttpStatus.SC_OK != status) {
                throw new Exception("");
            }
            String response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return response;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Expects an object with a "list" array whose elements have id, myoji, kamonId, kamonName,
     * prefectureId, comment, createdDate and nickname. A JSONException, such as a missing key or
     * malformed text, is swallowed, and the rows parsed before it are returned, possibly none.
     */
    public List<Map<String, Object>> parseJSON(String json){//JSONを解析
        List<Map<String, Object>> yuraiList = new ArrayList<Map<String,Object>>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i=0; i<jsonArray.length(); i++) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("id", jsonArray.getJSONObject(i).getString("id"));
                row.put("myoji", jsonArray.getJSONObject(i).getString("myoji"));
                row.put("kamonId", jsonArray.getJSONObject(i).getString("kamonId"));
                row.put("kamonName", jsonArray.getJSONObject(i).getString("kamonName"));
                row.put("prefectureId", jsonArray.getJSONObject(i).getString("prefectureId"));
                // Turns the server's <br/> markers into newlines, since the TextView shows plain
                // text.
                row.put("comment", jsonArray.getJSONObject(i).getString("comment").replace("<br/>", "\n"));
                // createdDate is read as milliseconds since the epoch. The format below uses the
                // device's default time zone and locale.
                Date enteredDate = new Date(Long.parseLong(jsonArray.getJSONObject(i).getString("createdDate")));
                // yuraiInfo joins the formatted posting time and the nickname into the one line
                // shown under each entry.
                row.put("yuraiInfo", "【投稿日】" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(enteredDate) + "【投稿者】" + jsonArray.getJSONObject(i).getString("nickname") + "さん");
                yuraiList.add(row);
            }
        } catch (JSONException e) {

        }
        return yuraiList;
    }
    /**
     * Sends selectId with the stored credentials through NetworkUtil and returns its data, or null
     * on any exception. CommentDeleteListener treats only the exact reply "success" as deleted.
     */
    public String doYuraiDelete() {// 削除処理
        final String requestUrl = "https://" + getText(R.string.serverUrl) + "/mapp/kamonYuraiDelete.htm?";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id", selectId));

            SharedPreferences nameSharedPreferences = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", nameSharedPreferences.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", nameSharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));
            NetworkUtil netUtil = new NetworkUtil();
            netUtil.doGetHttp(requestUrl, params);

            return netUtil.getData();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Handles both buttons of the delete confirmation. Only the positive button sends a request.
     */
    public class CommentDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE :
                    String value = doYuraiDelete();
                    // Requires the exact reply "success". Anything else, including null from a
                    // failed request, shows the retry notice.
                    if (value != null && value.equals("success")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("削除完了")
                                .setMessage("削除完了しました。")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a delete, the list restarts from page 1 with the
                                        // usual dialog and thread, so the removed entry disappears
                                        // from the rows.
                                        page = "1";
                                        // スレッドを起動
                                        progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setTitle("通信中");
                                        progressDialog.setMessage("データ取得中・・・");
                                        progressDialog.setIndeterminate(false);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setCancelable(true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();
                                        Thread thread = new Thread(KamonYuraiListFragment.this);
                                        thread.start();
                                    }
                                }).show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("削除できませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show();
                    }
                    break;
                // Cancel needs no work, because an AlertDialog button dismisses its dialog on its
                // own.
                case DialogInterface.BUTTON_NEGATIVE :
                    break;
            }
        }
    }
    /**
     * Asks whether to open the store page of the missing package. Yes starts an ACTION_VIEW intent
     * on a market URI, and No just closes the dialog.
     */
    private void confirmMarketMyojiAndroid() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.myoji_android_not_installed);
        alertDialog.setMessage(R.string.myoji_android_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "market://" + パッケージ名の形式でGoogle PlayのアプリページのURIが取得できる
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }
    /**
     * Fetches an HTML page on a pool thread. For up to three banners it reads the image, analytics
     * id and URL from the text of div elements whose id names each field. On the main thread it
     * keeps the banners that have an image, picks one at random and shows it on bannerButton. A
     * tap on it logs an analytics event and opens its URL.
     */
    void getButtonLink() {
        new AsyncTask<Void, Void, Void>(){
            String result;
            String bannerKamonYuraiList1image, bannerKamonYuraiList1analytics, bannerKamonYuraiList1url;
            String bannerKamonYuraiList2image, bannerKamonYuraiList2analytics, bannerKamonYuraiList2url;
            String bannerKamonYuraiList3image, bannerKamonYuraiList3analytics, bannerKamonYuraiList3url;
            @Override
            protected void onPreExecute()
            {
            }
            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    // Any failure leaves all nine fields null. onPostExecute then finds no banner
                    // and leaves the button as it was.
                    HttpGet get = new HttpGet("https://www.banner-host.example/android/myojiKamon/bannerLink.html");

                    HttpClient httpClient = HttpClients.createDefault();
                    HttpResponse httpResponse = httpClient.execute(get);

                    int status = httpResponse.getStatusLine().getStatusCode();

                    if (HttpStatus.SC_OK == status) {
                        result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                        Document doc = Jsoup.parse(result);
                        // バナーの画像・解析用ID・URLを取得する
                        Elements elements = doc.select("div");
                        if (elements.size() != 0) {
                            // Each matching div overwrites its field, so if ids repeat, the last
                            // div in document order wins. Divs with other ids are ignored.
                            for (Element element : elements) {
                                if (element.id().equals("bannerKamonYuraiList1image")) {
                                    bannerKamonYuraiList1image = element.text();// 値取得
                                } else if (element.id().equals("bannerKamonYuraiList1analytics")) {
                                    bannerKamonYuraiList1analytics = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList1url")) {
                                    bannerKamonYuraiList1url = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList2image")) {
                                    bannerKamonYuraiList2image = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList2analytics")) {
                                    bannerKamonYuraiList2analytics = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList2url")) {
                                    bannerKamonYuraiList2url = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList3image")) {
                                    bannerKamonYuraiList3image = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList3analytics")) {
                                    bannerKamonYuraiList3analytics = element.text();
                                } else if (element.id().equals("bannerKamonYuraiList3url")) {
                                    bannerKamonYuraiList3url = element.text();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void unused)
            {
                try {
                    final List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();
                    // Only a non-empty image decides whether a banner is included. url and
                    // analytics may still be null and are checked when used.
                    if (bannerKamonYuraiList1image != null && bannerKamonYuraiList1image.length() != 0) {
                        Map<String, String> banner1 = new HashMap<String, String>();
                        banner1.put("image", bannerKamonYuraiList1image);
                        banner1.put("url", bannerKamonYuraiList1url);
                        banner1.put("analytics", bannerKamonYuraiList1analytics);
                        bannerList.add(banner1);
                    }
                    if (bannerKamonYuraiList2image != null && bannerKamonYuraiList2image.length() != 0) {
                        Map<String, String> banner2 = new HashMap<String, String>();
                        banner2.put("image", bannerKamonYuraiList2image);
                        banner2.put("url", bannerKamonYuraiList2url);
                        banner2.put("analytics", bannerKamonYuraiList2analytics);
                        bannerList.add(banner2);
                    }
                    if (bannerKamonYuraiList3image != null && bannerKamonYuraiList3image.length() != 0) {
                        Map<String, String> banner3 = new HashMap<String, String>();
                        banner3.put("image", bannerKamonYuraiList3image);
                        banner3.put("url", bannerKamonYuraiList3url);
                        banner3.put("analytics", bannerKamonYuraiList3analytics);
                        bannerList.add(banner3);
                    }
                    if (!bannerList.isEmpty()) {
                        // Math.random returns a value in [0, 1), so with three banners the product
                        // stays below 3 and the cast gives 0, 1 or 2. For example, 0.7 gives 2.1,
                        // which casts to 2.
                        rand = (int) (Math.random() * bannerList.size());
                        // If the view is already gone, getView returns null and the catch prints
                        // the resulting exception.
                        final ImageButton bannerButton = (ImageButton) getView().findViewById(R.id.bannerButton);
                        bannerButton.setVisibility(View.VISIBLE);
                        // GIFはGlideで表示
                        if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0) {
                            // GIF URLs go to Glide. Any other image goes through
                            // getImageAsyncBanner, which decodes a single still Bitmap.
                            if (bannerList.get(rand).get("image").endsWith(".gif")) {
                                Glide.with(getActivity()).load(bannerList.get(rand).get("image")).into(bannerButton);
                            } else {
                                getImageAsyncBanner(bannerList.get(rand).get("image"), bannerButton);
                            }
                        }
                        // タップしたら広告のURLを開くようにする
                        if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
                            // A listener is attached only when the URL is non-empty, so a banner
                            // without one is shown but does nothing on tap.
                            bannerButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tap is logged as SELECT_CONTENT with the banner's
                                    // analytics id as item id, only when that id is non-empty. The
                                    // URL is opened either way.
                                    if (bannerList.get(rand).get("analytics") != null && bannerList.get(rand).get("analytics").length() != 0) {
                                        // Firebaseアクセス解析サービスの設定
                                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(rand).get("analytics"));
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerKamonYuraiList");
                                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(rand).get("url")));
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Downloads imageUrl on a pool thread and decodes it, then sets the result on the button and
     * makes it visible on the main thread. The String parameters of doInBackground are not read;
     * the captured imageUrl and imageButton are used instead.
     */
    public void getImageAsyncBanner(String imageUrl, ImageButton imageButton) {
        new AsyncTask<String, Integer, Bitmap>() {
            String result;
            @Override
            protected void onPreExecute()
            {
            }
            @Override
            protected Bitmap doInBackground(String... params)
            {
                Bitmap image = null;
                try {
                    URL imageURL = new URL(imageUrl);
                    InputStream imageStream = imageURL.openStream();
                    // decodeStream returns null for data it cannot decode. A failed download also
                    // leaves image null, and that null is passed unchanged to onPostExecute.
                    image = BitmapFactory.decodeStream(imageStream);// バイナリを画像に変換
                } catch (Exception e) {
                }
                return image;
            }
            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                try {
                    // setImageBitmap is called even with a null result, and the button is made
                    // visible either way.
                    imageButton.setImageBitmap(bitmap);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Callback type for a host activity. In this class it appears only as the type of mListener,
     * which onDetach sets to null.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
