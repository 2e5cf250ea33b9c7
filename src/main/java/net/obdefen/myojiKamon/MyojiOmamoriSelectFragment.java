/*
 * Shows the server page for making a surname charm for the kanji passed as the myojiKanji
 * argument. It reuses the omamori_select layout, turns JavaScript on and keeps links inside the
 * WebView.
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
 * 名字御守の選択
 */
public class MyojiOmamoriSelectFragment extends TemplateFragment {
	private static final String ARG_PARAM1 = "myojiKanji";

	String myojiKanji = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getString without a default would return null for an absent key, so this test keeps
		// myojiKanji at "".
		if (getArguments() != null && getArguments().getString(ARG_PARAM1) != null) {
			myojiKanji = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.omamori_select, container, false);
		WebView webView = (WebView) root.findViewById(R.id.omamoriSelectWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// Uri.encode turns the kanji into UTF-8 percent sequences, so non-ASCII surnames travel as
		// %XX groups in the query.
		webView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/myojiOmamori.htm?myojiKanji=" + Uri.encode(myojiKanji));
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
			// The title is fixed text and does not include the surname.
			getActivity().getActionBar().setTitle("名字御守を作る");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
