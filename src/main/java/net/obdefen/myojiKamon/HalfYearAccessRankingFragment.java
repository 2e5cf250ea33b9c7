/*
 * Shows a yearly or half-yearly kamon access ranking. A worker thread first downloads the list of
 * ranking periods into a spinner, then downloads the ranking for the selected period. The
 * main-thread handler turns that JSON into tappable rows that open a detail screen. onStart and
 * the search button each show the progress dialog and then start the thread. The thread and
 * handler share rankingList, rankingStrings and dataJson; periods are fetched once per instance,
 * ranking data on every run. When a run ends, the dialog closes and, a second later, a loaded
 * interstitial is shown.
 */
package net.obdefen.myojiKamon;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセストレンドの年間、半期
 */
public class HalfYearAccessRankingFragment extends TemplateFragment implements Runnable{

	private OnFragmentInteractionListener mListener;

	/* 当クラスのプログレスダイアログ */
	private ProgressDialog progressDialog = null;
	ListView listView;
	/**
	 * Period list parsed from the first download. It stays null until that parse runs, and run()
	 * uses this to decide whether to fetch periods again.
	 */
	List<Map<String, String>> rankingList = null;
	/**
	 * Ranking rows parsed on the worker thread; the handler parses dataJson again instead of
	 * reading this list.
	 */
	List<Map<String, String>> rankingDataList;
	/**
	 * Raw body of the last ranking-data request, written by the worker thread and read by the
	 * handler; null when the request failed or there was no period to request.
	 */
	String dataJson;
	//インタースティシャル広告
	private InterstitialAd interstitial;
	/**
	 * Period names shown in the spinner, in the same order as rankingList; its length also drives
	 * the id sent for the chosen period.
	 */
	private String[] rankingStrings;

	public HalfYearAccessRankingFragment() {
		// Required empty public constructor
	}

	/**
	 * Starts loading the interstitial once per fragment instance, so an ad can be ready by the
	 * time the first download finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// インタースティシャル広告をロード
		loadInterstitial();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.half_year_access_ranking, container,false);

		// Loads the server's SNS page with JavaScript allowed to run and open windows; the host
		// comes from the serverUrl string resource.
		WebView snsWebView  = view.findViewById(R.id.snsWebView);
		snsWebView.getSettings().setJavaScriptEnabled(true);
		snsWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		snsWebView.getSettings().setLoadWithOverviewMode(true);
		snsWebView.setWebChromeClient(new WebChromeClient());
		snsWebView.loadUrl("https://"+getText(R.string.serverUrl)+"/mapp/kamonHalfYearAccessRankingSns.htm");

		// Search re-runs the background fetch for the period currently chosen in the spinner.
		Button searchButton = view.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(searchListener);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Every start, including a return from the back stack, shows the dialog and launches a fresh
	 * worker thread; the isAdded check returns before any activity access when the fragment is not
	 * attached.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try{
			if( !isAdded() ) return;
			// Google Analytics
			FirebaseAnalytics mTracker;
			mTracker = FirebaseAnalytics.getInstance(getActivity());
			mTracker.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・"); // 進捗ダイアログのメッセージを指定

			progressDialog.setIndeterminate(false); // 不明な通信中か、ダウンロード中か等の進捗が分かるときにfalseを指定
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // プログレスダイアログのスタイルを回るアイコンに設定
			progressDialog.setCancelable(true); // プログレスダイアログのキャンセルが可能かを指定。ダイアログの外をタッチされた時にダイアログを閉じるときはtrue
			progressDialog.setCanceledOnTouchOutside(false); // 全画面（戻るボタン）を押されたときにダイアログを閉じるときはtrue

			// The dialog is dismissed only by the handler, and each normal path through run() ends
			// by messaging it.
			progressDialog.show();

			new Thread(this).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing action bar or other failure here is logged and ignored.
		try {
			// ActionBarの設定
			getActivity().getActionBar().setTitle("年間・半期トレンド");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread: network calls and JSON parsing happen here, while spinner changes
	 * are posted to the handler.
	 */
	@Override
	public void run() {
		// The period list is downloaded only on the first run. Later runs reuse rankingStrings and
		// rebuild the spinner adapter only if the spinner is empty, for example after the view was
		// recreated.
		if(rankingList == null ){
			// A failed request yields null, which parseRankingJSON turns into an empty list, so
			// rankingStrings becomes an empty array and no ranking data is requested.
			String jsonString = doGetRanking();

			rankingList = parseRankingJSON(jsonString);

			List<String> tmpRankingStrings = new ArrayList<String>();

			for(Map<String, String> rankingMap : rankingList){
				tmpRankingStrings.add(rankingMap.get("rankingName"));
			}

			rankingStrings = tmpRankingStrings.toArray(new String[0]);

			// 通信中に画面を離れたときはビューが無いので、ダイアログを閉じるだけにする
			if(getView() == null){
				handler.sendEmptyMessage(0);
				return;
			}
			// The adapter is built here, but setAdapter is posted so the spinner is only changed
			// on the handler's thread.
			final Spinner rankingSpinner = getView().findViewById(R.id.rankingSpinner);
			final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, rankingStrings);

			rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// doGetRankingData waits until this posted setAdapter has run and the spinner reports
			// a selection.
			handler.post(new Runnable(){
				public void run(){
					rankingSpinner.setAdapter(rankingAdapter);
				}
			});
		}else{
			final Spinner rankingSpinner = getView().findViewById(R.id.rankingSpinner);
			if(rankingSpinner.getCount() == 0){
				final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, rankingStrings);

				rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				handler.post(new Runnable(){
					public void run(){
						rankingSpinner.setAdapter(rankingAdapter);
					}
				});
			}
		}

		dataJson = doGetRankingData();

		// An empty body or the literal "fail" leaves rankingDataList unchanged.
		if(dataJson != null && dataJson.length() != 0){
			if(dataJson != null && !dataJson.equals("fail")){
				rankingDataList = parseJSON(dataJson);
			}
		}

		// Signals the handler even when nothing was fetched, so the dialog still closes and the ad
		// step still runs.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Handlerクラスのオーバーライド.
	 */
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that constructed the fragment. It rebuilds the rows
		// from dataJson, closes the dialog, then schedules the interstitial; exceptions are
		// swallowed.
		@Override
		public void handleMessage(Message msg) {
			try{
				if(dataJson != null && dataJson.length() != 0){

					if(dataJson != null && !dataJson.equals("fail") && getView() != null){
						// Parses dataJson again here, so the rows always reflect the last raw
						// response.
						List<Map<String, String>> list = parseJSON(dataJson);

						LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						// 現在の画面のDPIを取得
						WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
						DisplayMetrics metrics = new DisplayMetrics();
						wm.getDefaultDisplay().getMetrics(metrics);

						float density = metrics.density;    // 密度
						LinearLayout linearLayout = getView().findViewById(R.id.linearLayout);
						// Old rows are removed first, so a new search replaces the list instead of
						// appending to it.
						linearLayout.removeAllViews();

						if(list != null){
							for (int i = 0; i < list.size(); i++) {
								// レイアウトを準備
								View view = inflater.inflate(R.layout.kamon_access_list, null);
								TextView rankTextView = view.findViewById(R.id.rankTextView);
								TextView nameTextView = view.findViewById(R.id.nameTextView);
								UrlImageView kamonImageView = view.findViewById(R.id.kamonImageView);

								Map<String, String> map = list.get(i);

								// Shows the server's rank string with the 位 suffix, e.g. rank "3"
								// becomes "3位".
								rankTextView.setText(map.get("rank").toString() +"位");
								nameTextView.setText(map.get("kamonName").toString());
								try{
									// The image path is built from kamonId, e.g. kamonId "123"
									// loads /images/kamon/123.png from the configured server; a
									// failure leaves the image empty.
									kamonImageView.setImageUrl("https://"+getText(R.string.serverUrl)+"/images/kamon/"+map.get("kamonId").toString()+".png");
								}catch(Exception e){}

								// Captures the index so the click listener can look the name up in
								// the same parsed list.
								final int position = i;

								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										String name = list.get(position).get("kamonName").toString();

										// Opens the detail screen by kamon name, replacing the
										// fragment container and adding to the back stack so Back
										// returns to this ranking.
										FragmentManager fragmentManager = getFragmentManager();
										if (fragmentManager != null) {
											FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
											Bundle args = new Bundle();
											args.putString("kamonName", name);
											final KamonDetailFragment kamonDetailFragment = new KamonDetailFragment();
											kamonDetailFragment.setArguments(args);
											fragmentTransaction.replace(R.id.fragment, kamonDetailFragment, "KamonDetailFragment");
											fragmentTransaction.addToBackStack(null);
											fragmentTransaction.commit();
										}
									}
								});

								linearLayout.addView(view);
							}
						}

					}
				}

				// Reached after the rows are built, and also when the response was empty, "fail"
				// or the view was gone.
				if(progressDialog!= null ){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				// インタースティシャル広告を表示
				new Handler().postDelayed(new Runnable() {
					// Runs 1000 ms after the dialog closes; the ad appears only if it finished
					// loading and was not already dismissed.
					@Override
					public void run() {
						if (interstitial != null) {
							showInterstitial();
						}
					}
				}, 1000);

			}catch(Exception e){}
		}
	};

	/**
	 * Reuses the worker that onStart starts. Once the first run has parsed the period list,
	 * rankingList is non-null, so this only refetches data for the current selection.
	 */
	View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・"); // 進捗ダイアログのメッセージを指定

			progressDialog.setIndeterminate(false); // 不明な通信中か、ダウンロード中か等の進捗が分かるときにfalseを指定
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // プログレスダイアログのスタイルを回るアイコンに設定
			progressDialog.setCancelable(true); // プログレスダイアログのキャンセルが可能かを指定。ダイアログの外をタッチされた時にダイアログを閉じるときはtrue
			progressDialog.setCanceledOnTouchOutside(false); // 全画面（戻るボタン）を押されたときにダイアログを閉じるときはtrue

			progressDialog.show();

			new Thread(HalfYearAccessRankingFragment.this).start();
		}
	};

	/**
	 * Returns the period-list JSON body, or null on any network error or non-200 status; the
	 * status check throws so both cases end in the same empty catch.
	 */
	public String doGetRanking() {
		String result = null;

		// パラメータ
		String url = "https://"+ getText(R.string.serverUrl) +"/mapp/kamonHalfYearAccessJSON.htm";

		try {
			HttpGet req = new HttpGet(url);
			req.setHeader("ClientName","myojiAndroid");
			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpResponse httpres = httpclient.execute(req);
			if (httpres.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			result = EntityUtils.toString(httpres.getEntity(), "UTF-8");

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Maps each element of the "list" array to id (taken from "ranking"), rankingName and
	 * comments. Null input gives an empty list, and a malformed element stops parsing but keeps
	 * the entries before it.
	 */
	public List<Map<String, String>> parseRankingJSON(String jsonString) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (jsonString == null) {
			return list;
		}

		try {
			JSONObject rootJSON = new JSONObject(jsonString);

			// JSON配列の取得
			JSONArray jsonArray = rootJSON.getJSONArray("list");

			for (int i = 0; i < jsonArray.length(); i++) {
				// リストに詰める
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", jsonArray.getJSONObject(i).getString("ranking"));
				map.put("rankingName", jsonArray.getJSONObject(i).getString("rankingName"));
				map.put("comments", jsonArray.getJSONObject(i).getString("comments"));
				list.add(map);
			}
		} catch (JSONException e) {
		}
		return list;
	}

	/**
	 * Requests the ranking for the selected period. Returns null when there are no periods, the
	 * view is gone, the request fails or the status is not 200.
	 */
	public String doGetRankingData() {
		String result = null;

		// パラメータ
		String url = "https://"+ getText(R.string.serverUrl) +"/mapp/kamonHalfYearAccessRankingJSON.htm?";

		try {
			Spinner rankingSpinner = getView().findViewById(R.id.rankingSpinner);

			// 期間の一覧が取れなかったときは選べる期間が無いので取得しない
			if (rankingStrings.length == 0) {
				throw new Exception("");
			}
			// スピナーの選択が確定するまで待つ
			while(rankingSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION){
				// メインスレッドがアダプタを設定するのを待つ(空回りのままだと選択の変化が見えず止まる)
				Thread.sleep(10);
			}

			// 各種パラメータをセット
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id counts periods from the end of the list: with 3 periods, position 0 sends id
			// 3 and position 2 sends id 1.
			params.add(new BasicNameValuePair("id", Integer.toString(rankingStrings.length - rankingSpinner.getSelectedItemPosition())));

			// Encodes the pair as id=N and appends it after the ? already at the end of the URL.
			String paramStr = URLEncodedUtils.format(params, "UTF-8");
			url += paramStr;

			HttpGet req = new HttpGet(url);
			req.setHeader("ClientName","myojiAndroid");
			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpResponse httpres = httpclient.execute(req);

			// レスポンス取得
			if (httpres.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			result = EntityUtils.toString(httpres.getEntity(), "UTF-8");

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Same shape as parseRankingJSON but maps rank, kamonId and kamonName. Callers pass only
	 * non-empty strings other than "fail"; a JSON error returns the rows parsed so far.
	 */
	public List<Map<String, String>> parseJSON(String jsonString) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		try {
			JSONObject rootJSON = new JSONObject(jsonString);

			// JSON配列の取得
			JSONArray jsonArray = rootJSON.getJSONArray("list");

			for (int i = 0; i < jsonArray.length(); i++) {
				// リストに詰める
				Map<String, String> map = new HashMap<String, String>();
				map.put("rank", jsonArray.getJSONObject(i).getString("rank"));
				map.put("kamonId", jsonArray.getJSONObject(i).getString("kamonId"));
				map.put("kamonName", jsonArray.getJSONObject(i).getString("kamonName"));

				list.add(map);
			}
		} catch (JSONException e) {
		}
		return list;
	}

	//インタースティシャル広告
	public void loadInterstitial() {
		// 広告をリクエストする。
		AdRequest adRequest = new AdRequest.Builder().build();

		// Interstitialのロードが完了したときやユーザによって閉じられたときの
		// 処理を指定する。
		InterstitialAdLoadCallback adCallback = new InterstitialAdLoadCallback() {
			// Keeps the loaded ad and attaches the dismissal callback; until this runs,
			// interstitial stays null and showInterstitial does nothing.
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitial = ad;
				interstitial.setFullScreenContentCallback(fullScreenContentCallback);
			}

			// A failed load leaves interstitial null, so this fragment instance shows no ad.
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
			}
		};

		// 広告読み込み要求
		InterstitialAd.load(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, adCallback);
	}

	/**
	 * Clearing the reference on dismissal means an ad is shown at most once; a new one is loaded
	 * only from onCreate.
	 */
	FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			interstitial = null;
		}
	};

	//インタースティシャル広告を表示する
	public void showInterstitial() {
		if (interstitial != null) {
			interstitial.show(getActivity());
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

}
