/*
 * Shows the per-warlord charm instructions, a bundled HTML asset, in a WebView. A tapped link
 * whose URL contains "omamori.html" leads to SengokuOmamoriSelectFragment, which receives the
 * surname string (myojiKanji) this fragment was given as an argument. While this fragment is
 * resumed it hides the activity's appsWebView, and it shows that view again on pause. On start it
 * logs the screen to Firebase Analytics under the class's simple name.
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
 * 武将ごと御守りの使い方表示
 */
public class HowToUseSengokuOmamoriFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	private static final String ARG_PARAM1 = "myojiKanji";
	/**
	 * Starts empty and is overwritten only when the argument exists and is non-null. So with no
	 * arguments, or a missing key, the empty string is what gets passed on.
	 */
	String myojiKanji = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Both checks are needed: getArguments can be null, and getString returns null for an
			// absent key.
			if(getArguments().getString(ARG_PARAM1) != null) {
				myojiKanji = getArguments().getString(ARG_PARAM1);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Fragment破棄時に保存したいデータをoutStateに置いておく
		if(myojiKanji != null) {
			outState.putString(ARG_PARAM1, myojiKanji);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.howtouse_sengoku_omamori, container, false);
		
		// 使い方をWebViewでHTML表示
		WebView howToUse = (WebView)view.findViewById(R.id.howToUseWebView);
		String aboutOmamoriUrl = "file:///android_asset/html/howToUseSengokuOmamori.html";
		howToUse.loadUrl(aboutOmamoriUrl);
		// JavaSrciptを有効化しておく
		WebSettings settings = howToUse.getSettings();
		settings.setJavaScriptEnabled(true);
		// WebViewでのリンククリック時の処理
		howToUse.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Every URL returns true, null included, so the WebView itself never navigates.
				// Only a URL containing "omamori.html" opens the selection screen.
				if(url == null) {
					return true;
				}
				// 武将ごと御守りカスタムの選択
				if(url.contains("omamori.html")) {
					// Replaces the shared R.id.fragment container and records the change on the
					// back stack, so Back returns to these instructions.
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("myojiKanji", myojiKanji);
					SengokuOmamoriSelectFragment sengokuOmamoriSelectFragment= new SengokuOmamoriSelectFragment();
					sengokuOmamoriSelectFragment.setArguments(bundle);
		            transaction.replace(R.id.fragment, sengokuOmamoriSelectFragment, "SengokuOmamoriSelectFragment");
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
		// Guarded because appsWebView may not exist in the activity, or the activity may be
		// detached. Any exception is printed and otherwise ignored.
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
		// Makes the view hidden by onResume visible again, so it is hidden only while this
		// fragment is in the foreground.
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
	    // A null action bar throws inside the try and is caught, leaving the previous title.
	    try {
	    	// アクションバーのタイトル変更
        	ActionBar actionBar = getActivity().getActionBar(); 
			actionBar.setTitle("武将御守について");//これだけでアクションバー書きかわる
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
}
