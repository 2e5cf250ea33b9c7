/*
 * Shows a page of printable material in a WebView. Links containing "http" go to an external app;
 * other links load in place.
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
 * 印刷用資料
 */
public class ReferenceDownloadFragment extends TemplateFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.reference_download, container, false);
		WebView webView = (WebView) root.findViewById(R.id.referenceDownloadWebView);
		webView.loadUrl("https://main-host.example/referenceDownload.htm");
		webView.setWebViewClient(new WebViewClient() {
			// 資料のリンクはブラウザで開く
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) {
					return true;
				}
				// This is a plain substring match, so http and https links, and any URL with
				// "http" elsewhere in it, leave the app.
				if (url.contains("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The viewer opens in a separate task, leaving this screen behind it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				}
				// Links without "http", such as other schemes, load in this WebView.
				view.loadUrl(url);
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
			getActivity().getActionBar().setTitle("印刷用資料");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
