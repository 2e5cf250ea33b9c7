/*
 * Shows a bundled HTML page on crest basics in a WebView. Links containing "http" open in an
 * external app, and other links load in the same WebView. The name argument is read in onCreate
 * and saved again with the instance state, and onStart and onActivityCreated report the screen to
 * analytics and set the action bar title.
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

public class KamonBasicKnowledgeFragment extends TemplateFragment {
	// 引数キー
	private static final String ARG_PARAM1 = "name";

	private OnFragmentInteractionListener mListener;

	// 引数値
	String name = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads name only from the arguments; without arguments it stays empty.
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
		View root = inflater.inflate(R.layout.kamon_basic_knowledge, container, false);
		WebView webView = (WebView) root.findViewById(R.id.basicKnowledgeWebView);
		webView.loadUrl("file:///android_asset/html/kamonBasicKnowledge.html");
		webView.setWebViewClient(new WebViewClient(){
			// URLリンククリックの判定処理
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null URL is consumed without any navigation.
				if (url == null) {
					return true;
				}
				// フラグメントオブジェクト
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// 渡す引数インスタンス
				Bundle args = new Bundle();

				// Any URL containing "http", https included, leaves the app through ACTION_VIEW,
				// and returning true stops the WebView from loading it.
				if (url.contains("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				}
				// Other links, such as further local asset pages, load in place.
				view.loadUrl(url);
				return true;
			}
		});
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// mListener is only ever cleared here.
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("家紋の基礎知識");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** インタラクションリスナーインタフェース */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
}
