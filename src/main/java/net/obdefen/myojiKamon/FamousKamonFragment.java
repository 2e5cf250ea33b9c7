/*
 * Shows the famous-crest page from the server named by the serverUrl string resource. Links to a
 * crest detail page become a native KamonDetailFragment pushed onto the back stack, and every
 * other link keeps loading in the same WebView.
 */
package net.obdefen.myojiKamon;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 有名家紋
 */
public class FamousKamonFragment extends TemplateFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.famous_kamon, container, false);
		WebView webView = (WebView) root.findViewById(R.id.famousKamonWebView);
		webView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/famousKamon.htm");
		webView.setWebViewClient(new WebViewClient() {
			// 家紋詳細のリンクはアプリの家紋詳細画面で開く
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) {
					return true;
				}
				// This is a substring test, so any URL containing kamonDetail.htm, whatever its
				// host or query, is taken over here.
				if (url.contains("kamonDetail.htm")) {
					Bundle args = new Bundle();
					// A link ending in ?kamonName=X passes X. If the parameter is missing, a null
					// is stored and KamonDetailFragment falls back to an empty name.
					args.putString("kamonName", Uri.parse(url).getQueryParameter("kamonName"));
					KamonDetailFragment nextFragment = new KamonDetailFragment();
					nextFragment.setArguments(args);
					FragmentTransaction tr = getFragmentManager().beginTransaction();
					tr.replace(R.id.fragment, nextFragment, "KamonDetailFragment");
					// With a back stack entry, the back button returns to this list.
					tr.addToBackStack(null);
					tr.commit();
					return true;
				}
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
			getActivity().getActionBar().setTitle("有名家紋");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
