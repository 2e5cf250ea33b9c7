/*
 * Shows a recommended-apps web page inside the fragment and hands every link tapped in it to
 * another app through a view intent, so the page itself never navigates. The page address is
 * shared with the activity's app panel through TemplateActivity.APPS_URL.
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

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * おすすめアプリ
 */
public class AppsFragment extends TemplateFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.apps, container, false);
		WebView webView = (WebView) root.findViewById(R.id.appsFragmentWebView);
		webView.loadUrl(TemplateActivity.APPS_URL);
		webView.setWebViewClient(new WebViewClient() {
			// アプリのリンクはストア・ブラウザで開く
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NEW_TASK together with MULTIPLE_TASK starts the store or browser in a task
					// of its own instead of on top of this activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				// Returning true, even for a null URL, cancels the navigation, so the WebView
				// stays on the app list page.
				return true;
			}
		});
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
			getActivity().getActionBar().setTitle("おすすめアプリ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
