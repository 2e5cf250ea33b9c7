/*
 * Shows one crest's detail page, named by the kamonName argument, loaded from the configured
 * server with JavaScript on. The same name is the action bar title.
 */
package net.obdefen.myojiKamon;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 家紋詳細
 */
public class KamonDetailFragment extends TemplateFragment {
	private static final String ARG_PARAM1 = "kamonName";

	String kamonName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// If the argument is missing or null, the name stays empty: the page still loads with
			// an empty query value and the title is blank.
			kamonName = getArguments().getString(ARG_PARAM1, "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.kamon_detail, container, false);
		WebView webView = (WebView) root.findViewById(R.id.kamonDetailWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps tapped links inside this WebView instead of handing them to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		// Uri.encode percent-encodes the name, so "a b" is sent as kamonName=a%20b.
		webView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/kamonDetail.htm?kamonName=" + Uri.encode(kamonName));
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle(kamonName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
