/*
 * Builds the home screen of the crest app. It holds a keyword-and-genre search form, a grid of
 * image buttons and a banner ad slot, and the buttons open other screens, choice dialogs, a web
 * page or other installed apps. On each start, three background tasks fetch remote HTML pages in
 * parallel, and Jsoup matches their div elements by id. The matched text lands in fields that
 * main-thread callbacks turn into marquee notices, per-button badges, a one-time popup overlay and
 * a randomly picked promo banner. Tap listeners read those fields when tapped, so values persist
 * until the next fetch overwrites them.
 */
package net.obdefen.myojiKamon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each navigation replaces the R.id.fragment container of the host activity. The host must be a
 * TemplateActivity, because getAdSize is reached through a cast. Its application must be a
 * MyojiKamonApplication, which holds the collapsible-banner settings read in onPause.
 */
public class TopFragment extends TemplateFragment {
	private OnFragmentInteractionListener mListener;

	/**
	 * Notice texts and their tap targets, filled by the onStart fetch from the divs with ids
	 * message, url, message2 and url2. They start empty, so if the fetch fails on the first run,
	 * both notice views end up hidden.
	 */
	String message = "";
	String url = "";
	String message2 = "";
	String url2 = "";
	/**
	 * Badge codes for the twelve menu buttons, one per div sign01 to sign12. "1", "2" and "3"
	 * select the new, update and recommend drawables. Any other value, including the initial empty
	 * string, leaves that badge ImageView as the layout defines it.
	 */
	String sign01 = "";
	String sign02 = "";
	String sign03 = "";
	String sign04 = "";
	String sign05 = "";
	String sign06 = "";
	String sign07 = "";
	String sign08 = "";
	String sign09 = "";
	String sign10 = "";
	String sign11 = "";
	String sign12 = "";

	/**
	 * Spinner labels. The selected position, not the label, is sent as the search genre: the first
	 * entry gives "0" and 文様 gives "7". Reordering the entries therefore changes the genre codes
	 * the result screen receives.
	 */
	private String[] strings = {"家紋の種類", "植物", "動物", "自然", "建物", "家具・道具", "文字", "文様"};

	/**
	 * Popup id, image link and tap link parsed in getPopup. The id is compared with the value
	 * saved under lastPopupId, so each distinct popup appears once.
	 */
	String popupId = "";
	String popupImageUrl = "";
	String popupLinkUrl = "";

	/**
	 * Index of the promo banner picked in getButtonLink. The banner click listener reads this
	 * field when tapped instead of keeping its own copy.
	 */
	int rand = 0;

	private SerializableCookieStore store = new SerializableCookieStore();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			AdView adView = ((AdView) getActivity().findViewById(R.id.adView));
			if (adView != null) {
				AdRequest adRequest = new AdRequest.Builder().build();
				// The old view is removed and a new one built because an AdView's size and ad unit
				// can each be set only once, before its first load. The new view keeps R.id.adView
				// so later findViewById calls in onPause and onResume still find it.
				ViewGroup parent = (ViewGroup) adView.getParent();
				parent.removeView(adView);
				adView = new AdView(getActivity());
				adView.setId(R.id.adView);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				// The banner size is supplied by the host activity, so different hosts can size
				// the slot differently without changes here.
				AdSize adSize = ((TemplateActivity) getActivity()).getAdSize();
				adView.setAdSize(adSize);
				// addView without an index appends the new AdView as the parent's last child. The
				// unit id and size are already set, which loadAd needs.
				parent.addView(adView);
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// yyyyMMdd yields an eight-digit day string, the same form stored as firstBootDate, so a
		// plain string comparison tells whether today is the first-boot day.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		AdView adView = ((AdView) getActivity().findViewById(R.id.adView));
		if (adView != null) {
			String today = fmt.format(new Date());
			// Preferences file named by R.string.prefs_name. getPopup reads and writes lastPopupId
			// in the same file.
			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			// 初回起動日以外で表示回数が上限未満なら折りたたみバナーにする
			Bundle extras = new Bundle();
			// The banner collapses only when three things hold: the application flag is on, the
			// stored firstBootDate differs from today, and collapsibleBannerCount is below
			// maxCollapsibleBanner. A missing firstBootDate defaults to today, which counts as the
			// first-boot day. Example: with a maximum of 2 and a count of 0 on a later day, the
			// first two pauses request a collapsible banner and the third does not.
			if (((MyojiKamonApplication) getActivity().getApplication()).showCollapsibleBanner && !prefs.getString("firstBootDate", today).equals(today) && ((MyojiKamonApplication) getActivity().getApplication()).collapsibleBannerCount < ((MyojiKamonApplication) getActivity().getApplication()).maxCollapsibleBanner) {
				extras.putString("collapsible", "bottom");
			}
			((MyojiKamonApplication) getActivity().getApplication()).collapsibleBannerCount++;
			// The collapsible option reaches the AdMob adapter through its network extras bundle.
			// When the condition above fails, the bundle is empty and the request is for a regular
			// banner.
			AdRequest adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
			ViewGroup parent = (ViewGroup) adView.getParent();
			parent.removeView(adView);
			adView = new AdView(getActivity());
			adView.setId(R.id.adView);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdSize adSize = ((TemplateActivity) getActivity()).getAdSize();
			adView.setAdSize(adSize);
			parent.addView(adView);
			adView.loadAd(adRequest);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tells the host that this fragment takes part in the options menu, so its menu callbacks
		// are invoked.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.top, container, false);

		// スピナー作成
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		// Uses the platform's simple spinner item layouts over strings. The search reads the
		// selected position, so the adapter order must stay aligned with the genre codes.
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(TopFragment.this.getActivity(), android.R.layout.simple_spinner_item, strings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// 家紋検索イベントリスナ作成
		((Button) view.findViewById(R.id.searchButton)).setOnClickListener(searchListener);

		// 入力欄にキーイベントリスナーをセット
		((EditText) view.findViewById(R.id.keywordEditText)).setOnKeyListener(
				new OnKeyListener() {
					// Enter on key-down only hides the soft keyboard and consumes that event; it
					// does not run the search, which starts only from searchButton. The matching
					// key-up and all other keys return false, so the EditText still handles them.
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Enterキーが押されたか調べる
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							// ソフトキーボードを隠す
							InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true; // イベントを消費し、他で利用させない
						}
						return false; // イベントを消費せず、他でも利用可能
					}
				}
		);

		// 家紋の由来ボタン作成
		ImageButton imageButton01 = (ImageButton) view.findViewById(R.id.imageButton01);
		// Every in-app navigation button follows the same steps. It hides the keyboard, replaces
		// R.id.fragment, and adds the transaction to the back stack so Back returns here. Each tag
		// equals the target fragment's class name.
		imageButton01.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new KamonYuraiListFragment();
						transaction.replace(R.id.fragment, fragment, "KamonYuraiListFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
		);

		// 家紋ランキングボタン作成
		ImageButton imageButton02 = (ImageButton) view.findViewById(R.id.imageButton02);
		// Opens a cancelable choice dialog instead of navigating directly. Choosing an item
		// dismisses the dialog and runs the matching branch below.
		imageButton02.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// The item order fixes the which index: 0 is the half-year or yearly
						// ranking, 1 daily and 2 monthly. Reordering the items means reordering
						// the branches.
						final CharSequence[] items = {"年間・半期ランキング", "日別ランキング", "月間ランキング"};
						AlertDialog.Builder builder = new AlertDialog.Builder(TopFragment.this.getActivity());
						builder.setTitle("家紋ランキング")
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// A transaction is begun for any choice but committed only
										// inside the matching branch. Cancelling the dialog never
										// reaches this callback.
										FragmentManager manager = getFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										if (which == 0) {
											Fragment fragment = new HalfYearAccessRankingFragment();
											transaction.replace(R.id.fragment, fragment, "HalfYearAccessRankingFragment");
											transaction.addToBackStack(null);
											transaction.commit();
										} else if (which == 1) {
											Fragment fragment = new KamonAccessDailyFragment();
											transaction.replace(R.id.fragment, fragment, "KamonAccessDailyFragment");
											transaction.addToBackStack(null);
											transaction.commit();
										} else if (which == 2) {
											Fragment fragment = new KamonAccessMonthlyFragment();
											transaction.replace(R.id.fragment, fragment, "KamonAccessMonthlyFragment");
											transaction.addToBackStack(null);
											transaction.commit();
										}
									}
								})
								.setCancelable(true);
						builder.create().show();
					}
				}
		);

		// 有名家紋ボタン作成
		ImageButton imageButton03 = (ImageButton) view.findViewById(R.id.imageButton03);
		// Opens FamousKamonFragment using the same keyboard-hide, replace and back-stack steps.
		imageButton03.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new FamousKamonFragment();
						transaction.replace(R.id.fragment, fragment, "FamousKamonFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
		);

		// 家紋の基礎知識ボタン作成
		ImageButton imageButton04 = (ImageButton) view.findViewById(R.id.imageButton04);
		// Opens KamonBasicKnowledgeFragment using the same pattern.
		imageButton04.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new KamonBasicKnowledgeFragment();
						transaction.replace(R.id.fragment, fragment, "KamonBasicKnowledgeFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
		);

		// 印刷用資料ボタン作成
		ImageButton imageButton05 = (ImageButton) view.findViewById(R.id.imageButton05);
		// Opens ReferenceDownloadFragment. The promo banner in getButtonLink reaches the same
		// screen when its link contains referenceDownload.htm.
		imageButton05.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new ReferenceDownloadFragment();
						transaction.replace(R.id.fragment, fragment, "ReferenceDownloadFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
		);

		// 設定ボタン作成
		ImageButton imageButton06 = (ImageButton) view.findViewById(R.id.imageButton06);
		// Opens the settings screen, PreferenceFragment, with the same back-stack behaviour.
		imageButton06.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new PreferenceFragment();
						transaction.replace(R.id.fragment, fragment, "PreferenceFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
		);

		// おすすめアプリボタン作成
		ImageButton imageButton07 = (ImageButton) view.findViewById(R.id.imageButton07);
		// Opens AppsFragment with the same back-stack behaviour.
		imageButton07.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager.beginTransaction();
						Fragment fragment = new AppsFragment();
						transaction.replace(R.id.fragment, fragment, "AppsFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
		);

		// 神社・寺・城・お守りボタン作成
		ImageButton imageButton08 = (ImageButton) view.findViewById(R.id.imageButton08);
		imageButton08.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// Items 0 to 2 launch separate installed apps by package name. Item 3
						// stays inside this app and opens OmamoriTopFragment.
						final CharSequence[] items = {"神社を調べる", "お寺を調べる", "お城を調べる", "御守を作る"};
						AlertDialog.Builder builder = new AlertDialog.Builder(TopFragment.this.getActivity());
						builder.setTitle("神社・お寺・お城・御守")
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Declared final only so branches can use them. Just the
										// item 3 branch commits the transaction; the app-launch
										// branches leave it unused.
										final FragmentManager manager = getFragmentManager();
										final FragmentTransaction transaction = manager.beginTransaction();
										if (which == 0) {
											PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
											try {
												// 神社を調べる画面
												ApplicationInfo info = packageManager.getApplicationInfo("net.jinja_bukkaku.jinja", 0);
												Intent intent = packageManager.getLaunchIntentForPackage("net.jinja_bukkaku.jinja");
												// NEW_TASK together with MULTIPLE_TASK starts the
												// other app in a task of its own, so it does not
												// stack on top of this app's back stack.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
												startActivity(intent);
											} catch (PackageManager.NameNotFoundException e) {
												confirmMarketJinja();
											}
										} else if (which == 1) {
											PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
											try {
												// お寺を調べる画面
												ApplicationInfo info = packageManager.getApplicationInfo("net.jinja_bukkaku.otera", 0);
												Intent intent = packageManager.getLaunchIntentForPackage("net.jinja_bukkaku.otera");
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
												startActivity(intent);
											} catch (PackageManager.NameNotFoundException e) {
												confirmMarketOtera();
											}
										} else if (which == 2) {
											PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
											try {
												// お城を調べる画面
												ApplicationInfo info = packageManager.getApplicationInfo("net.oshiro_iine.oshiro", 0);
												Intent intent = packageManager.getLaunchIntentForPackage("net.oshiro_iine.oshiro");
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
												startActivity(intent);
											} catch (PackageManager.NameNotFoundException e) {
												confirmMarketOshiro();
											}
										} else if (which == 3) {
											// 御守を作る画面
											Fragment fragment = new OmamoriTopFragment();
											// Only this branch commits the transaction begun
											// above, adding the omamori screen to the back stack.
											transaction.replace(R.id.fragment, fragment, "OmamoriTopFragment");
											transaction.addToBackStack(null);
											transaction.commit();
										}
									}
								})
								.setCancelable(true);
						builder.create().show();
					}
				}
		);

		// 家紋コラム・大名系図ボタン作成
		ImageButton imageButton09 = (ImageButton) view.findViewById(R.id.imageButton09);
		imageButton09.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// Both items start the same external activity by explicit class name and
						// differ only in the integer tab extra. A missing package leads both to
						// confirmMarketMnkNews.
						final CharSequence[] items = {"家紋コラム", "大名系図"};
						AlertDialog.Builder builder = new AlertDialog.Builder(TopFragment.this.getActivity());
						builder.setTitle("家紋コラム・大名系図")
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										FragmentManager manager = getFragmentManager();
										final FragmentTransaction transaction = manager.beginTransaction();
										if (which == 0) {
											PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
											try {
												// 家紋コラム画面
												ApplicationInfo info = packageManager.getApplicationInfo("net.mnk_news.mnkNews", 0);
												Intent intent = new Intent();
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
												// setClassName targets one activity in another
												// package. That activity must be exported by its app
												// for startActivity to be allowed.
												intent.setClassName("net.mnk_news.mnkNews", "net.mnk_news.mnkNews.SearchResultActivity");
												intent.putExtra("tab", 6);
												startActivity(intent);
											} catch (PackageManager.NameNotFoundException e) {
												confirmMarketMnkNews();
											}
										} else if (which == 1) {

											PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
											try {
												// 大名系図画面
												ApplicationInfo info = packageManager.getApplicationInfo("net.mnk_news.mnkNews", 0);
												Intent intent = new Intent();
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
												intent.setClassName("net.mnk_news.mnkNews", "net.mnk_news.mnkNews.SearchResultActivity");
												// The same launch as item 0, but with tab set to 7
												// instead of 6.
												intent.putExtra("tab", 7);
												startActivity(intent);
											} catch (PackageManager.NameNotFoundException e) {
												confirmMarketMnkNews();
											}
										}
									}
								})
								.setCancelable(true);
						builder.create().show();
					}
				}
		);

		// 申請管理ページを開くボタン作成
		ImageButton imageButton10 = (ImageButton) view.findViewById(R.id.imageButton10);
		imageButton10.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// Opens a fixed web page through ACTION_VIEW, so any app that handles web
						// links can show it, outside this app's task.
						Uri uri = Uri.parse("https://family-site.example/familyTree/applicationManage/");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
					}
				}
		);

		// myojiSengoku3アプリ起動ボタン作成
		ImageButton imageButton11 = (ImageButton) view.findViewById(R.id.imageButton11);
		imageButton11.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
						try {
							// myojiSengoku3を起動
							ApplicationInfo info = packageManager.getApplicationInfo("net.obdefen.myojiSengoku3", 0);
							Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku3");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
						} catch (PackageManager.NameNotFoundException e) {
							confirmMarketMyojiSengoku();
						}
					}
				}
		);

		// myojiAndroidアプリ起動ボタン作成
		ImageButton imageButton12 = (ImageButton) view.findViewById(R.id.imageButton12);
		imageButton12.setOnClickListener(
				new ImageButton.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager im = (InputMethodManager) TopFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						PackageManager packageManager = TopFragment.this.getActivity().getPackageManager();
						try {
							// myojiAndroidを起動
							ApplicationInfo info = packageManager.getApplicationInfo("net.obdefen.myojiAndroid", 0);
							Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
						} catch (PackageManager.NameNotFoundException e) {
							confirmMarketMyojiAndroid();
						}
					}
				}
		);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Any network or parse exception is swallowed here. The fields then keep their
					// previous values, which are the empty initial strings on the first run, and
					// onPostExecute still runs.
					try {
						HttpGet httpGet = new HttpGet("https://www.notice.example/android/myojiKamon.html");
						CloseableHttpClient httpClient = HttpClients.createDefault();
						HttpResponse httpResponse = httpClient.execute(httpGet);
						//ストリームを非プリミティブ型（ String ）にデコード
						String data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						Document document = Jsoup.parse(data);
						// Every div in the page is checked against the known ids, so their order
						// does not matter and unknown ids are ignored. If an id repeats, the last
						// matching div wins.
						Elements elements = document.select("div");
						if (elements.size() != 0) {
							for (Element element : elements) {
								if (element.id().equals("message")) {
									message = element.text();

									// 文字列の改行文字(CR+LF)をLFに差し替え
									message = message.replace("\r\n", "\n");
								} else if (element.id().equals("url")) {
									url = element.text();
								} else if (element.id().equals("message2")) {
									message2 = element.text();

									// 文字列の改行文字(CR+LF)をLFに差し替え
									message2 = message2.replace("\r\n", "\n");
								} else if (element.id().equals("url2")) {
									url2 = element.text();
								} else if (element.id().equals("sign01")) {
									sign01 = element.text();
								} else if (element.id().equals("sign02")) {
									sign02 = element.text();
								} else if (element.id().equals("sign03")) {
									sign03 = element.text();
								} else if (element.id().equals("sign04")) {
									sign04 = element.text();
								} else if (element.id().equals("sign05")) {
									sign05 = element.text();
								} else if (element.id().equals("sign06")) {
									sign06 = element.text();
								} else if (element.id().equals("sign07")) {
									sign07 = element.text();
								} else if (element.id().equals("sign08")) {
									sign08 = element.text();
								} else if (element.id().equals("sign09")) {
									sign09 = element.text();
								} else if (element.id().equals("sign10")) {
									sign10 = element.text();
								} else if (element.id().equals("sign11")) {
									sign11 = element.text();
								} else if (element.id().equals("sign12")) {
									sign12 = element.text();
								}
							}
						}
					} catch (Exception e) {

					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						// The download can finish after the user has left this screen. Returning
						// when the fragment is not added avoids getView and activity access on a
						// detached fragment.
						if (!TopFragment.this.isAdded()) {
							return;
						}
						// Fields written in doInBackground are visible here because AsyncTask
						// hands its background work over to onPostExecute on the main thread.
						TextViewMarquee textView = (TextViewMarquee) getView().findViewById(R.id.infoTextView);
						// A non-empty notice becomes a single-line marquee on white at alpha 170
						// of 255, about two-thirds opaque, and opens url when tapped. An empty or
						// null notice is set to GONE, so it takes no layout space.
						if (message != null && message.length() != 0) {
							textView.setSingleLine();
							textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							textView.setVisibility(View.VISIBLE);
							textView.setText(message);
							textView.setBackgroundColor(Color.argb(170, 255, 255, 255));
							textView.setClickable(true);
							textView.setOnClickListener(messageTextViewListener);
						} else {
							textView.setVisibility(View.GONE);
						}
						// The second notice view follows the same rules, using message2 and
						// message2TextViewListener.
						textView = (TextViewMarquee) getView().findViewById(R.id.info2TextView);
						if (message2 != null && message2.length() != 0) {
							textView.setSingleLine();
							textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							textView.setVisibility(View.VISIBLE);
							textView.setText(message2);
							textView.setBackgroundColor(Color.argb(170, 255, 255, 255));
							textView.setClickable(true);
							textView.setOnClickListener(message2TextViewListener);
						} else {
							textView.setVisibility(View.GONE);
						}
						// Badge fields map one-to-one to views, sign01 to signImageView01 up to
						// sign12 to signImageView12, and each block is independent. Example:
						// sign05 equal to "2" puts update_sign on signImageView05 and makes it
						// visible. The null checks guard the equals calls.
						if (sign01 != null && sign01.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView01)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView01)).setVisibility(View.VISIBLE);
						} else if (sign01 != null && sign01.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView01)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView01)).setVisibility(View.VISIBLE);
						} else if (sign01 != null && sign01.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView01)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView01)).setVisibility(View.VISIBLE);
						}
						if (sign02 != null && sign02.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView02)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView02)).setVisibility(View.VISIBLE);
						} else if (sign02 != null && sign02.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView02)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView02)).setVisibility(View.VISIBLE);
						} else if (sign02 != null && sign02.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView02)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView02)).setVisibility(View.VISIBLE);
						}
						if (sign03 != null && sign03.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView03)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView03)).setVisibility(View.VISIBLE);
						} else if (sign03 != null && sign03.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView03)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView03)).setVisibility(View.VISIBLE);
						} else if (sign03 != null && sign03.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView03)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView03)).setVisibility(View.VISIBLE);
						}
						if (sign04 != null && sign04.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView04)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView04)).setVisibility(View.VISIBLE);
						} else if (sign04 != null && sign04.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView04)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView04)).setVisibility(View.VISIBLE);
						} else if (sign04 != null && sign04.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView04)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView04)).setVisibility(View.VISIBLE);
						}
						if (sign05 != null && sign05.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView05)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView05)).setVisibility(View.VISIBLE);
						} else if (sign05 != null && sign05.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView05)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView05)).setVisibility(View.VISIBLE);
						} else if (sign05 != null && sign05.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView05)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView05)).setVisibility(View.VISIBLE);
						}
						if (sign06 != null && sign06.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView06)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView06)).setVisibility(View.VISIBLE);
						} else if (sign06 != null && sign06.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView06)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView06)).setVisibility(View.VISIBLE);
						} else if (sign06 != null && sign06.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView06)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView06)).setVisibility(View.VISIBLE);
						}
						if (sign07 != null && sign07.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView07)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView07)).setVisibility(View.VISIBLE);
						} else if (sign07 != null && sign07.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView07)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView07)).setVisibility(View.VISIBLE);
						} else if (sign07 != null && sign07.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView07)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView07)).setVisibility(View.VISIBLE);
						}
						if (sign08 != null && sign08.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView08)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView08)).setVisibility(View.VISIBLE);
						} else if (sign08 != null && sign08.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView08)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView08)).setVisibility(View.VISIBLE);
						} else if (sign08 != null && sign08.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView08)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView08)).setVisibility(View.VISIBLE);
						}
						if (sign09 != null && sign09.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView09)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView09)).setVisibility(View.VISIBLE);
						} else if (sign09 != null && sign09.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView09)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView09)).setVisibility(View.VISIBLE);
						} else if (sign09 != null && sign09.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView09)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView09)).setVisibility(View.VISIBLE);
						}
						if (sign10 != null && sign10.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView10)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView10)).setVisibility(View.VISIBLE);
						} else if (sign10 != null && sign10.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView10)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView10)).setVisibility(View.VISIBLE);
						} else if (sign10 != null && sign10.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView10)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView10)).setVisibility(View.VISIBLE);
						}
						if (sign11 != null && sign11.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView11)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView11)).setVisibility(View.VISIBLE);
						} else if (sign11 != null && sign11.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView11)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView11)).setVisibility(View.VISIBLE);
						} else if (sign11 != null && sign11.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView11)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView11)).setVisibility(View.VISIBLE);
						}
						if (sign12 != null && sign12.equals("1")) {
							((ImageView) getView().findViewById(R.id.signImageView12)).setImageResource(R.drawable.new_sign);
							((ImageView) getView().findViewById(R.id.signImageView12)).setVisibility(View.VISIBLE);
						} else if (sign12 != null && sign12.equals("2")) {
							((ImageView) getView().findViewById(R.id.signImageView12)).setImageResource(R.drawable.update_sign);
							((ImageView) getView().findViewById(R.id.signImageView12)).setVisibility(View.VISIBLE);
						} else if (sign12 != null && sign12.equals("3")) {
							((ImageView) getView().findViewById(R.id.signImageView12)).setImageResource(R.drawable.recommend_sign);
							((ImageView) getView().findViewById(R.id.signImageView12)).setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {

					}
				}

			};
			// Started before getPopup and getButtonLink. None of the three tasks depends on
			// another's result, so they may complete in any order.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			getPopup();
			getButtonLink();
			// Reports this screen to Firebase Analytics using the simple class name as both the
			// screen name and the class override.
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("家紋");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 家紋検索ボタンリスナ
	OnClickListener searchListener = new OnClickListener() {
		// Reads the keyword through StringUtil.trimUni and the spinner position, then opens
		// KamonSearchResultFragment with both as String arguments named keyword and genre. An
		// empty keyword is passed on as it is; no check stops the search.
		public void onClick(View v) {
			// 指定したキーワードとジャンルで家紋を検索
			String keyword = StringUtil.trimUni(((EditText) getView().findViewById(R.id.keywordEditText)).getText().toString());
			Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);

			InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);

			FragmentManager manager = getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// 文字列をFragmentに渡すためBundleにセット
			Bundle bundle = new Bundle();
			bundle.putString("keyword", keyword);
			// The genre travels as a String, so the receiver must parse it back. Example: with 植物
			// selected, position 1 is sent as "1".
			bundle.putString("genre", Integer.toString(spinner.getSelectedItemPosition()));
			Fragment fragment = new KamonSearchResultFragment();
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragment, fragment, "KamonSearchResultFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

	// 告知メッセージをタップした場合に開くリンクを開く
	OnClickListener messageTextViewListener = new OnClickListener() {
		public void onClick(View v) {
			// url is read when tapped, so it reflects the latest fetch. With an empty url the tap
			// does nothing and nothing is logged. Otherwise a SELECT_CONTENT event with item id
			// Message, name Tap and category Scroll is logged before the link opens.
			if (url != null && url.length() != 0) {
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}
		}
	};
	// 告知メッセージ2をタップした場合に開くリンクを開く
	OnClickListener message2TextViewListener = new OnClickListener() {
		public void onClick(View v) {
			// Same behaviour for the second notice, logged with item id Message2 and opening url2.
			if (url2 != null && url2.length() != 0) {
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				Uri uri = Uri.parse(url2);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}
		}
	};

	// JinjaをGoogle Playに登録しに行くか確認ダイアログ
	private void confirmMarketJinja() {
		// Shows a Yes/No prompt. Yes fires ACTION_VIEW on a market: URI, which the installed store
		// app handles. No has a null listener and only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(TopFragment.this.getActivity());
		builder.setTitle(R.string.jinja_not_installed);
		builder.setMessage(R.string.jinja_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.jinja_bukkaku.jinja");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				TopFragment.this.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// OteraをGoogle Playに登録しに行くか確認ダイアログ
	private void confirmMarketOtera() {
		// Same prompt, for the package checked by dialog item 1.
		AlertDialog.Builder builder = new AlertDialog.Builder(TopFragment.this.getActivity());
		builder.setTitle(R.string.otera_not_installed);
		builder.setMessage(R.string.otera_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.jinja_bukkaku.otera");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				TopFragment.this.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// OshiroをGoogle Playに登録しに行くか確認ダイアログ
	private void confirmMarketOshiro() {
		// Same prompt, for the package checked by dialog item 2.
		AlertDialog.Builder builder = new AlertDialog.Builder(TopFragment.this.getActivity());
		builder.setTitle(R.string.oshiro_not_installed);
		builder.setMessage(R.string.oshiro_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.oshiro_iine.oshiro");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				TopFragment.this.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// mnkNewsをインストールしていなければGoogle Playに登録しに行くか確認ダイアログを出す
	private void confirmMarketMnkNews() {
		// Shared fallback for both column dialog items, so either failed launch shows this prompt.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.mnk_news_not_installed);
		builder.setMessage(R.string.mnk_news_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.mnk_news.mnkNews");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// myojiSengokuをインストールしていなければGoogle Playに登録しに行くか確認ダイアログを出す
	private void confirmMarketMyojiSengoku() {
		// Fallback for imageButton11, pointing at the package that button tries to launch.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.myoji_sengoku_not_installed);
		builder.setMessage(R.string.myoji_sengoku_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku3");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// myojiFamilyTreeをインストールしていなければGoogle Playに登録しに行くか確認ダイアログを出す
	private void confirmMarketMyojiFamilyTree() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.myoji_family_tree_not_installed);
		builder.setMessage(R.string.myoji_family_tree_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// myojiAndroidをインストールしていなければGoogle Playに登録しに行くか確認ダイアログを出す
	private void confirmMarketMyojiAndroid() {
		// Fallback for imageButton12.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.myoji_android_not_installed);
		builder.setMessage(R.string.myoji_android_confirm_goto_market);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	// 画像をダウンロードする
	public void getImageAsync(final String imageUrl, final ImageButton imageButton) {
		// Downloads imageUrl on a pool thread, decodes it with BitmapFactory, then on the main
		// thread sets it on imageButton and makes the button visible. Any failure (bad URL,
		// network error or undecodable data) yields a null bitmap. The button's image is then
		// cleared, but it is still shown.
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
			String result;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				InputStream inputStream = null;

				try {
					URL url = new URL(imageUrl);
					inputStream = url.openStream();
					bitmap = BitmapFactory.decodeStream(inputStream);
				} catch (Exception e) {
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				try {
					// Skips the update if the fragment was removed while the image was
					// downloading.
					if (!TopFragment.this.isAdded()) {
						return;
					}
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// ポップアップ情報を取得し、前回と違うポップアップなら表示する
	void getPopup() {
		// Fetches the popup page and keeps the body only on HTTP 200. Any other status throws into
		// the empty catch, leaving result null, and onPostExecute then returns early.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			String result;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpGet httpGet = new HttpGet("https://www.notice.example/popup/myojiKamonAndroid.html");
					CloseableHttpClient httpClient = HttpClients.createDefault();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					} else {
						// Throwing sends a non-200 response down the same silent path as a network
						// error.
						throw new Exception("");
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				boolean showDialog = false;
				try {
					if (!TopFragment.this.isAdded()) {
						return;
					}
					// Nothing to show when the fetch failed or returned an empty body.
					if (this.result == null || this.result.length() == 0) {
						return;
					}
					SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					Document document = Jsoup.parse(this.result);
					Elements elements = document.select("div");
					if (elements.size() != 0) {
						for (Element element : elements) {
							if (element.id().equals("popupId")) {
								popupId = element.text();
								// Shows the popup only when its id differs from the one saved last
								// time. The new id is committed before the overlay is built, so
								// each distinct id is offered once, even if building the overlay
								// later fails.
								if (!prefs.getString("lastPopupId", "").equals(popupId)) {
									showDialog = true;
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("lastPopupId", popupId);
									editor.commit();
								}
							} else if (element.id().equals("popupImageUrl")) {
								// Image and link are only recorded here and used after the loop,
								// so these divs may come before or after popupId.
								popupImageUrl = element.text();
							} else if (element.id().equals("popupLinkUrl")) {
								popupLinkUrl = element.text();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Kept outside the parsing try block, so the overlay is still attempted when the
				// flag was set before a later exception.
				if (showDialog) {
					try {
						// The overlay goes into the activity's topFrameLayout rather than this
						// fragment's view, and stays until its close button is tapped. Its image
						// is filled in later by getImageAsync.
						final FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(R.id.topFrameLayout);
						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final FrameLayout newview = (FrameLayout) inflater.inflate(R.layout.popup, null);
						frameLayout.addView(newview);
						final ImageButton imageButton = (ImageButton) newview.findViewById(R.id.popupImageButton);
						getImageAsync(popupImageUrl, imageButton);
						// Fades the overlay in from fully transparent to opaque over 300 ms.
						AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(300);
						newview.startAnimation(anim);
						frameLayout.invalidate();
						((ImageButton) newview.findViewById(R.id.popupCloseImageButton)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Closing only removes the overlay; the saved id keeps the same
								// popup from appearing again.
								frameLayout.removeView(newview);
							}
						});
						imageButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// With an empty link, the popup image does nothing when tapped.
								if (popupLinkUrl != null && popupLinkUrl.length() != 0) {
									Uri uri = Uri.parse(popupLinkUrl);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads up to three promo banner definitions and shows one picked at random in
	 * R.id.bannerButton. Each banner is described by three divs: image, url and analytics id.
	 */
	void getButtonLink() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			String result;

			// Per-task fields, filled on the pool thread and read in onPostExecute. Each call
			// builds a new task, so every fetch starts from empty strings.
			String bannerTop1image = "";
			String bannerTop1url = "";
			String bannerTop1analytics = "";
			String bannerTop2image = "";
			String bannerTop2url = "";
			String bannerTop2analytics = "";
			String bannerTop3image = "";
			String bannerTop3url = "";
			String bannerTop3analytics = "";

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpGet httpGet = new HttpGet("https://www.notice.example/android/myojiKamon/bannerLink.html");
					CloseableHttpClient httpClient = HttpClients.createDefault();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// Only a 200 response is parsed. Otherwise every banner field stays empty and
					// the list below ends up empty.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						Document document = Jsoup.parse(result);
						Elements elements = document.select("div");
						if (elements.size() != 0) {
							for (Element element : elements) {
								if (element.id().equals("bannerTop1image")) {
									bannerTop1image = element.text();
								} else if (element.id().equals("bannerTop1analytics")) {
									bannerTop1analytics = element.text();
								} else if (element.id().equals("bannerTop1url")) {
									bannerTop1url = element.text();
								} else if (element.id().equals("bannerTop2image")) {
									bannerTop2image = element.text();
								} else if (element.id().equals("bannerTop2analytics")) {
									bannerTop2analytics = element.text();
								} else if (element.id().equals("bannerTop2url")) {
									bannerTop2url = element.text();
								} else if (element.id().equals("bannerTop3image")) {
									bannerTop3image = element.text();
								} else if (element.id().equals("bannerTop3analytics")) {
									bannerTop3analytics = element.text();
								} else if (element.id().equals("bannerTop3url")) {
									bannerTop3url = element.text();
								}
							}
						}
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					// Keeps slot order 1, 2, 3 but skips slots without an image, so a list index
					// is not a slot number. With slots 1 and 3 filled, index 1 is slot 3. A banner
					// with an image but no url is still listed.
					final List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();
					if (bannerTop1image != null && bannerTop1image.length() != 0) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop1image);
						map.put("url", bannerTop1url);
						map.put("analytics", bannerTop1analytics);
						bannerList.add(map);
					}
					if (bannerTop2image != null && bannerTop2image.length() != 0) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop2image);
						map.put("url", bannerTop2url);
						map.put("analytics", bannerTop2analytics);
						bannerList.add(map);
					}
					if (bannerTop3image != null && bannerTop3image.length() != 0) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("image", bannerTop3image);
						map.put("url", bannerTop3url);
						map.put("analytics", bannerTop3analytics);
						bannerList.add(map);
					}
					// With no usable banner, the button keeps whatever visibility the layout gives
					// it.
					if (!bannerList.isEmpty()) {
						// Math.random() returns a value in [0,1), so scaling by the size and
						// truncating yields 0 to size-1 with equal odds. Example: with two
						// banners, 0.73 scales to 1.46 and picks index 1.
						rand = (int) (Math.random() * bannerList.size());
						final ImageButton imageButton = (ImageButton) getView().findViewById(R.id.bannerButton);
						imageButton.setVisibility(View.VISIBLE);
						if (bannerList.get(rand).get("image") != null && bannerList.get(rand).get("image").length() != 0) {
							// A .gif suffix, matched case-sensitively, loads through Glide, which
							// can animate it. Other images go through getImageAsyncBanner as one
							// decoded bitmap.
							if (bannerList.get(rand).get("image").endsWith(".gif")) {
								Glide.with(getActivity()).load(bannerList.get(rand).get("image")).into(imageButton); // GIFを表示
							} else {
								getImageAsyncBanner(bannerList.get(rand).get("image"), imageButton);
							}
						}
						// Without a url, no click listener is set and the banner only displays.
						if (bannerList.get(rand).get("url") != null && bannerList.get(rand).get("url").length() != 0) {
							imageButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Logs a tap only when an analytics id was supplied, using it
									// as the SELECT_CONTENT item id with category bannerTop.
									if (bannerList.get(rand).get("analytics") != null && bannerList.get(rand).get("analytics").length() != 0) {
										FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, bannerList.get(rand).get("analytics"));
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
										bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "bannerTop");
										mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}
									// Links containing referenceDownload.htm stay inside the app
									// and open ReferenceDownloadFragment on the back stack, like
									// imageButton05. Any other url opens externally through
									// ACTION_VIEW.
									if (bannerList.get(rand).get("url").contains("referenceDownload.htm")) {
										// 印刷用資料のリンクの場合
										InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
										im.hideSoftInputFromWindow(v.getWindowToken(), 0);
										FragmentManager manager = getFragmentManager();
										FragmentTransaction transaction = manager.beginTransaction();
										Fragment fragment = new ReferenceDownloadFragment();
										transaction.replace(R.id.fragment, fragment, "ReferenceDownloadFragment");
										transaction.addToBackStack(null);
										transaction.commit();
									} else {
										// 印刷用資料以外のリンクの場合
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(rand).get("url")));
										// Unlike the notice links, this intent sets no task flags.
										startActivity(intent);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 画像をダウンロードする
	public void getImageAsyncBanner(final String imageUrl, final ImageButton imageButton) {
		// Same download-and-decode path as getImageAsync, used for non-GIF banners. A failed
		// download gives a null bitmap, leaving the button visible with no image.
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
			String result;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				InputStream inputStream = null;

				try {
					URL url = new URL(imageUrl);
					inputStream = url.openStream();
					bitmap = BitmapFactory.decodeStream(inputStream);
				} catch (Exception e) {
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				try {
					// Runs on the main thread once the download completes.
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Callback type held by mListener. Its single method takes a Uri.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
