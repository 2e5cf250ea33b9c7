/*
 * Shows the crest column pages in a WebView and routes their links. Crest detail links open the
 * detail fragment inside the app, links matching one marker string go to an external app, and all
 * other links stay in the WebView. The name argument is appended to the start URL. onPause stores
 * the WebView's current URL and onResume loads it again. So after Back from a detail fragment,
 * where the recreated view starts on the top page, the last column page is restored.
 */
package net.obdefen.myojiKamon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class KamonColumnFragment extends TemplateFragment {
	// 引数キー
	private static final String ARG_PARAM1 = "name";

	private OnFragmentInteractionListener mListener;

	// 引数値
	String name = "";

	//  表示URLキャッシュ
	String showUrl;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			name = args.getString(ARG_PARAM1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (name != null) {
			outState.putString(ARG_PARAM1, name);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// 使用するレイアウトリソースファイルを指定
		View root = inflater.inflate(R.layout.kamon_column, container, false);
		WebView webView = (WebView) root.findViewById(R.id.kamonColumnWebView);
		// name comes from the arguments and is appended unchanged, so an empty name loads the base
		// page.
		webView.loadUrl(getText(R.string.https).toString() + "www.crest-site.example/mapp/columnTop.htm" + name );
		webView.setWebViewClient(new WebViewClient(){
			// URLリンククリックの判定処理
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) {
					return true;
				}
				// Example: a link to kamonDetail.htm?kamonName=X opens KamonDetailFragment with X.
				// If the parameter is missing, getQueryParameter gives null and null is passed on.
				if (url.contains("kamonDetail.htm")) {
					Uri uri = Uri.parse(url);
					String kamonName = "";
					if (uri != null) {
						kamonName = uri.getQueryParameter("kamonName");
					}
					// フラグメントオブジェクト
					FragmentTransaction tr = getFragmentManager().beginTransaction();
					// 渡す引数インスタンス
					Bundle args = new Bundle();
					args.putString("kamonName", kamonName);
					KamonDetailFragment nextFragment = new KamonDetailFragment();
					nextFragment.setArguments(args);
					// Replace plus the back stack lets Back return here, where onResume restores
					// the saved column URL.
					tr.replace(R.id.fragment, nextFragment, "KamonDetailFragment");
					tr.addToBackStack(null);
					tr.commit();
					return true;
				} else if (url.contains("mynavi")) {
					// URLs containing the marker string open in an external app in a new task, and
					// returning true keeps the WebView from loading them.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				}
				// Every remaining link loads inside this WebView, so column-to-column browsing
				// stays in the app.
				view.loadUrl(url);
				return true;
			}
		});
		return root;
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
			// アナリティクス対応
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView on each return, so the saved URL replaces the start URL loaded
		// there. On first display showUrl is still null and nothing is reloaded.
		WebView webView = (WebView) getView().findViewById(R.id.kamonColumnWebView);
		if (showUrl != null && showUrl.length() != 0) {
			webView.loadUrl(showUrl);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		WebView webView = (WebView) getView().findViewById(R.id.kamonColumnWebView);
		// Saved while the view still exists, before a fragment replacement can destroy it.
		showUrl = webView.getUrl();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("家紋コラム");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** インタラクションリスナーインタフェース */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
}
