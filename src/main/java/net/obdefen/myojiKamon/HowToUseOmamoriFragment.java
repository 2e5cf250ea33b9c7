/*
 * Shows the family-crest charm instructions, a bundled HTML asset, in a WebView. A tapped link
 * whose URL contains "omamori.html" leads to KamonOmamoriSelectFragment, which receives the
 * kamonId this fragment was given as an argument. While this fragment is resumed it hides the
 * activity's appsWebView, and it shows that view again on pause. On start it reports the screen to
 * Firebase Analytics under the class's simple name.
 */
package net.obdefen.myojiKamon;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 家紋御守りの使い方表示
 */
public class HowToUseOmamoriFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	private static final String ARG_PARAM1 = "kamonId";
	/**
	 * Stays empty when no arguments are set. If arguments exist but lack the key, getString yields
	 * null, and that null is passed on to the next fragment unchanged.
	 */
	String kamonId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			kamonId = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.howtouse_omamori, container, false);
		
		// 使い方をWebViewでHTML表示
		WebView howToUse = (WebView)view.findViewById(R.id.howToUseWebView);
		String aboutOmamoriUrl = "file:///android_asset/html/howToUseOmamori.html";
		howToUse.loadUrl(aboutOmamoriUrl);
		// JavaSrciptを有効化しておく
		WebSettings settings = howToUse.getSettings();
		settings.setJavaScriptEnabled(true);
		// WebViewでのリンククリック時の処理
		howToUse.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// The handler returns true for every URL, null included, so the WebView never
				// follows a link itself. Only a URL containing "omamori.html" leads anywhere.
				if(url == null) {
					return true;
				}
				// 家紋御守りカスタムの選択
				if(url.contains("omamori.html")) {
					// Replaces whatever occupies the shared R.id.fragment container and adds the
					// change to the back stack, so Back returns to this page.
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("kamonId", kamonId);
					KamonOmamoriSelectFragment kamonOmamoriSelectFragment = new KamonOmamoriSelectFragment();
					kamonOmamoriSelectFragment.setArguments(bundle);
		            transaction.replace(R.id.fragment, kamonOmamoriSelectFragment, "KamonOmamoriSelectFragment");
		            transaction.addToBackStack(null);
		            transaction.commit();
				}
	    		return true;
			}
		});
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Firebaseによるトラッキング
		try {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Wrapped because the activity may have no appsWebView or may already be gone. Any failure
		// is printed and the visibility stays as it was.
		try {
			WebView appsWebView = (WebView)getActivity().findViewById(R.id.appsWebView);
			appsWebView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Restores the view hidden in onResume, so it is hidden only while this fragment is
		// resumed.
		try {
			WebView appsWebView = (WebView)getActivity().findViewById(R.id.appsWebView);
			appsWebView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
	    // If getActionBar returns null, the NullPointerException is caught and the title simply
	    // stays unchanged.
	    try {
	    	// アクションバーのタイトル変更
        	ActionBar actionBar = getActivity().getActionBar(); 
			actionBar.setTitle("家紋御守について");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
}
