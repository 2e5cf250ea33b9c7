/*
 * Shows a monthly ranking of crest accesses fetched from the server, with up to two native ads
 * placed inside the list and an interstitial ad shown afterward. onCreate starts loading both
 * native ads into two FrameLayouts and starts loading the interstitial. onCreateView shows a
 * progress dialog and starts a background thread running run(), which stores the doGet() body in
 * jsonResponse and then messages the handler. The handler runs on the thread it was created on: it
 * parses the body with parseJSON, rebuilds the rows and ad slots, closes the dialog and, a second
 * later, shows the interstitial if one has loaded. Tapping a row replaces this fragment with a
 * detail fragment for that crest.
 */
package net.obdefen.myojiKamon;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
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
 *  月間アクセス家紋ランキング
 */
public class KamonAccessMonthlyFragment extends Fragment implements Runnable {

	//	ゲットレスポンス
	String jsonResponse;
	// ネイティブ広告
	NativeAd nativeAd1;
	/**
	 * Holds the ad currently shown in the second slot, as nativeAd1 does for the first, so that a
	 * newer ad or onDetach can destroy it.
	 */
	NativeAd nativeAd2;
	/**
	 * Both frames are created once in onCreate and outlive the views. Loaded ad views go into them
	 * and the handler places them in the list, so an ad can arrive either before or after the rows
	 * are drawn.
	 */
	FrameLayout adFrame1;
	FrameLayout adFrame2;

	private OnFragmentInteractionListener mListener;

	// ダイアログ
	private ProgressDialog progressDialog;

	/**
	 * Set when an interstitial finishes loading and cleared when it is dismissed, so each loaded
	 * ad is shown at most once.
	 */
	private InterstitialAd interstitial;


	// ハンドラ
	private Handler handler = new Handler() {
		// Runs on the thread whose looper was current when the fragment was constructed. It runs
		// after run() has stored jsonResponse on the worker thread, and this message hand-off
		// moves the view work back onto that thread.
		public void handleMessage(Message msg) {

			// Any exception while drawing is printed and swallowed, and it also skips closing the
			// dialog and scheduling the interstitial below.
			try {
				// APIからJSONを取得して画面描画
				// 画面を離れた後(ビューが無い)は描画せずダイアログだけ閉じる
				if (jsonResponse != null && jsonResponse.length() != 0 && !jsonResponse.equals("fail") && getView() != null) {
					// A body that can't be parsed gives an empty or partial list, not null.
					List<Map<String, Object>> l  = parseJSON(jsonResponse);
					LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// ★情報取得
					WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(metrics);
					// The display density turns the 60dp icon size into pixels further down.
					float scale = metrics.density;

					// アクセスランキング
					LinearLayout mainLayout = (LinearLayout) getView().findViewById(R.id.monthlyLinearLayout);
					// Cleared first so that a second delivery doesn't append a duplicate set of
					// rows.
					mainLayout.removeAllViews();
					if (l != null) {
						// 件数に応じて広告枠の分だけ表示件数を増やす
						int size  = l.size();
						// Example: 25 items give size 27, with ads in rows 5 and 21; 10 items give
						// size 11, with one ad in row 5; 4 items give size 4 and no ad.
						int numberOfAds;
						if (size >= 20) {
							// 20件以上なら広告2枠分
							numberOfAds = 2;
							size = size + numberOfAds;
						} else if (size >= 5) {
							// 5件以上なら広告1枠分
							numberOfAds = 1;
							size = size + numberOfAds;
						}

						for (int i = 0; i < size; i++) {
							if (i == 5) {
								// 6行目にネイティブ広告1を表示
								ViewGroup parent = (ViewGroup) adFrame1.getParent();
								// A View can have only one parent, so the frame is detached from
								// any earlier list before it is added again, for example after the
								// view has been recreated.
								if (parent != null) {
									parent.removeView(adFrame1);
								}
								mainLayout.addView(adFrame1);
							} else if (i == 21) {
								// 22行目にネイティブ広告2を表示
								ViewGroup parent = (ViewGroup) adFrame2.getParent();
								// Same detach-then-add step as the first ad frame, so the frame
								// can be reused after the view is recreated.
								if (parent != null) {
									parent.removeView(adFrame2);
								}
								mainLayout.addView(adFrame2);
							} else {
								// 広告じゃないときは、引き算の必要あり（表示位置がずれるので）
								int tmpPosition = i;
								// Maps the row index back to a data index by subtracting the ad
								// rows above it. With 25 items: i=6 shows item 5, i=20 shows item
								// 19 (19 is below 20, so there is no second subtraction), i=22
								// shows item 20 and i=26 shows item 24.
								if (i > 5) {
									tmpPosition = tmpPosition -1;
								}
								if (tmpPosition >= 20) {
									tmpPosition = tmpPosition -1;
								}
								// レイアウト生成
								View listItem = inflater.inflate(R.layout.kamon_access_list, null);
								// ★情報取得
								TextView rankTextView = (TextView) listItem.findViewById(R.id.rankTextView);
								TextView nameTextView = (TextView) listItem.findViewById(R.id.nameTextView);
								UrlImageView kamonImageView = (UrlImageView) listItem.findViewById(R.id.kamonImageView);

								// データ生成
								Map<String, Object> data = l.get(tmpPosition);
								// The keys come from parseJSON, and the rank is shown with a
								// ranking suffix.
								rankTextView.setText(data.get("rank").toString() + "位");
								nameTextView.setText(data.get("kamonName").toString());

								// Image failures are ignored, so one bad icon doesn't stop the
								// rest of the list from being built.
								try {
									RequestCreator requestCreator = Picasso.get()
											.load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + data.get("kamonId").toString() + ".png");
									// Fits the icon inside a 60dp square; for example, a density
									// of 2.0 gives 120x120 px.
									requestCreator.resize((int)(60 * scale), (int)(60 * scale)).centerInside().into(kamonImageView);
								} catch (Exception e) {
									// nothing
								}
								// タイトルクリックイベント
								final int positionF = tmpPosition;
								// positionF is the data index, not the row index, so a tap opens
								// the crest that is shown in that row.
								listItem.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 画面遷移
										String kamonName = l.get(positionF).get("kamonName").toString();
										// getFragmentManager() may return null once the fragment
										// is detached, and the tap is then ignored.
										FragmentManager fragmentManager = getFragmentManager();
										if (fragmentManager != null) {
											// フラグメントオブジェクト
											FragmentTransaction transaction = fragmentManager.beginTransaction();
											// 渡す引数インスタンス
											Bundle args = new Bundle();
											args.putString("kamonName", kamonName);
											// 遷移先フラグメント
											KamonDetailFragment nextFragment = new KamonDetailFragment();
											nextFragment.setArguments(args);

											// Replaces the content of the R.id.fragment container.
											// addToBackStack lets Back return to this ranking, and
											// because that recreates the view, onCreateView
											// fetches the ranking again.
											transaction.replace(R.id.fragment, nextFragment, "KamonDetailFragment");
											transaction.addToBackStack(null);
											transaction.commit();
										}
									}
								});
								// 表示
								mainLayout.addView(listItem);
							}
						}
					}
				}

				// ダイアログクローズ
				if (progressDialog != null && progressDialog.isShowing()) {
					// Closed even when nothing was drawn, so a failed or empty fetch still ends
					// the spinner.
					progressDialog.dismiss();
				}
				// 広告表示
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
						// The interstitial is shown one second after the list, and only if it has
						// loaded by then; only a later handler run can show one that loads
						// afterward.
						if (interstitial != null) {
							showInterstitial();
						}
					}
				}, 1000);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AdMob初期処理
		adFrame1 = new FrameLayout(getActivity());
		adFrame2 = new FrameLayout(getActivity());
		// Each AdLoader fills one slot. Its listener runs whenever its ad arrives, which may be
		// after the list is drawn or after the fragment has been detached.
		AdLoader.Builder builder = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1");
		builder.forNativeAd(
				new NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
						try {
							// 画面から外れた(onDetach済み)後に届いた広告は保持せず破棄する
							if (getContext() == null) {
								unifiedNativeAd.destroy();
								return;
							}
							// You must call destroy on old ads when you are done with them,
							// otherwise you will have a memory leak.
							if (nativeAd1 != null) {
								nativeAd1.destroy();
							}
							nativeAd1 = unifiedNativeAd;

							LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
							displayNativeAd(unifiedNativeAd, adView);
							if (adFrame1 != null) {
								// If the list was drawn first, this frame is already in its row,
								// so the ad appears in place.
								adFrame1.addView(adView);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// Load failures are ignored, and the frame stays empty in its row.
		AdLoader adLoader = builder.withAdListener(
				new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder()
				// Methods in the NativeAdOptions.Builder class can be
				// used here to specify individual options settings.
				.build()).build();

		adLoader.loadAd(new AdRequest.Builder().build());

		// Same flow as the first loader, but for the frame that is placed in the 22nd row.
		AdLoader.Builder builder2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2");
		builder2.forNativeAd(
				new NativeAd.OnNativeAdLoadedListener() {
					@Override
					public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
						try {
							// 画面から外れた(onDetach済み)後に届いた広告は保持せず破棄する
							if (getContext() == null) {
								unifiedNativeAd.destroy();
								return;
							}
							// You must call destroy on old ads when you are done with them,
							// otherwise you will have a memory leak.
							if (nativeAd2 != null) {
								nativeAd2.destroy();
							}
							nativeAd2 = unifiedNativeAd;

							LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
							displayNativeAd(unifiedNativeAd, adView);
							if (adFrame2 != null) {
								adFrame2.addView(adView);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		AdLoader adLoader2 = builder2.withAdListener(
				new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError adError) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder()
				// Methods in the NativeAdOptions.Builder class can be
				// used here to specify individual options settings.
				.build()).build();

		adLoader2.loadAd(new AdRequest.Builder().build());

		// Starts the interstitial load early so that it can be ready by the time the list is
		// drawn.
		loadInterstitial();
	}

	/**
	 * Each time the view is created, this shows the dialog and starts a new fetch thread, so a
	 * return from the back stack fetches the ranking again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// オプションメニュー
		setHasOptionsMenu(true);

		// 使用するレイアウトリソースファイルを指定
		View root = inflater.inflate(R.layout.kamon_access_monthly, container, false);

		// ダイアログ
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back cancels the dialog but a tap outside it doesn't; cancelling hides the spinner
		// without stopping the fetch.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		// run() executes on this thread: it blocks on doGet() and then sends an empty message to
		// the handler.
		Thread trendThread = new Thread(this);
		trendThread.start();

		return root;
	}

	/**
	 * Destroys both held native ads. Ads that arrive after this are destroyed by their load
	 * listeners, because getContext() is then null.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		if (nativeAd1 != null) {
			nativeAd1.destroy();
		}
		if (nativeAd2 != null) {
			nativeAd2.destroy();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// 画面フォーカス
			// アナリティクス対応
			if (!isAdded()) {
				// Skips the analytics screen report when the fragment isn't attached to an
				// activity.
				return;
			}
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			// Reports the simple class name as both the screen name and the screen class.
			firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// If the activity has no action bar this throws, and the exception is only printed.
			getActivity().getActionBar().setTitle("月間アクセスランキング");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * オプションメニュー作成
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared so that items from an earlier menu don't remain next to this fragment's items.
		menu.clear();
		inflater.inflate(R.menu.menu_kamon_access_monthly, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * オプションメニュー選択時
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The share branch returns true to consume the selection.
		if (id == R.id.menu_share) {
			try {
				// シェア
				ShareCompat.IntentBuilder builder =  ShareCompat.IntentBuilder.from(getActivity());
				builder.setChooserTitle("共有");
				builder.setSubject("【家紋】注目の家紋月間アクセスランキングはこちら！ #家紋 ");
				builder.setText("【家紋】注目の家紋月間アクセスランキングはこちら！ #家紋  https://www.crest-site.example/ranking.htm");
				builder.setType("text/plain");
				// シェアのインテントを開始
				builder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (id == R.id.menu_old) {
			// 旧サイトへ遷移
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.crest-site.example/ranking.htm"));
			// Opens the ranking web page in an external app, in a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
		// The old-site branch also reaches this point, so its result is whatever the superclass
		// returns.
		return super.onOptionsItemSelected(item);
	}

	/** インタラクションリスナーインタフェース */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 *  インタースティシャルロード
	 */
	public void loadInterstitial() {
		// The dismiss callback is attached to each loaded ad, so closing the ad clears the field;
		// while the field is null, showInterstitial does nothing.
		AdRequest adRequest = new AdRequest.Builder().build();
		// 広告を閉じたら破棄する
		FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				interstitial = null;
			}
		};

		InterstitialAd.load(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitial = ad;
						interstitial.setFullScreenContentCallback(fullScreenContentCallback);
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
					}
				});
	}

	/**
	 *  インタースティシャル表示
	 */
	public void showInterstitial() {
		// Shows the ad only if one has loaded and hasn't been dismissed yet.
		if (interstitial != null) {
			interstitial.show(getActivity());
		}
	}

	/**
	 *  スレッド
	 */
	public void run() {
		// ゲットレスポンス実行
		jsonResponse = doGet();
		// ハンドラ呼出
		handler.sendEmptyMessage(0);
	}

	/**
	 * GETレスポンス
	 */
	public String doGet() {
		// A blocking request, run on the worker thread. It returns the body as UTF-8 text, or null
		// on any failure, including a non-200 status; the handler then draws nothing.
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/kamonAccessMonthlyJSON.htm";
		String results = null;
		HttpGet request = null;
		HttpClient client = null;
		try {
			// Request作成
			request = new HttpGet(url);
			// Identifies the calling app to the server through a custom header.
			request.setHeader("ClientName", "myojiAndroid");
			//Client作成
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000); // TimeOut Connection
			HttpConnectionParams.setSoTimeout(params, 20000); // TimeOut Socket
			client = HttpClients.createDefault();
			// レスポンス
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				// A non-200 status is turned into an exception so that it takes the same null path
				// as network errors.
				throw new Exception();
			}
			// 文字列で返却
			results = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			results = null;
		}
		return results;
	}

	/**
	 * JSONのパース処理
	 */
	public List<Map<String, Object>> parseJSON(String json){
		// Expects an object with a "list" array whose entries carry RANK, KAMONID and KAMONNAME
		// strings, which are copied to rank, kamonId and kamonName. Parsing stops at the first
		// JSON error but keeps the entries read before it: a malformed body gives an empty list,
		// and a bad third entry gives two items.
		List<Map<String,Object>> itemList = new ArrayList<Map<String,Object>>();
		try {
			JSONObject object = new JSONObject(json);
			// JSONArrayの取得
			JSONArray jsonArray= object.getJSONArray("list");
			for (int i = 0 ; i < jsonArray.length(); i++) {
				// itemListに値を格納
				Map<String, Object> map = new HashMap<String,Object>();
				// JSONObjectの取得
				map.put("rank", jsonArray.getJSONObject(i).getString("RANK"));
				map.put("kamonId", jsonArray.getJSONObject(i).getString("KAMONID"));
				map.put("kamonName", jsonArray.getJSONObject(i).getString("KAMONNAME"));
				itemList.add(map);
			}
		} catch (JSONException e) {
			// nothing
		}

		return itemList;
	}

	/**
	 *  ネイティブ広告の設定
	 */
	private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
		// Set the media view. Media content will be automatically populated.
		MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
		// Each asset view is filled and then registered with the ad view so the SDK can track it.
		// The native_ad_list layout must contain these ids; otherwise the lookup fails and the
		// caller prints the exception.
		adView.setMediaView(mediaView);

		// Set other ad assets.
		TextView headlineText = (TextView) adView.findViewById(R.id.headlineTextView);
		headlineText.setText(nativeAd.getHeadline());
		adView.setHeadlineView(headlineText);
		TextView nativeAdText = (TextView) adView.findViewById(R.id.bodyTextView);
		nativeAdText.setText(nativeAd.getBody());
		adView.setBodyView(nativeAdText);
		Button nativeAdButton = (Button) adView.findViewById(R.id.button);
		nativeAdButton.setText(nativeAd.getCallToAction());
		adView.setCallToActionView(nativeAdButton);

		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.
		adView.setNativeAd(nativeAd);
	}

}
