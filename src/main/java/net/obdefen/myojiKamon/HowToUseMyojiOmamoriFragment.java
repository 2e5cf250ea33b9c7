/*
 * Shows an omamori help page bundled in the app assets and hides the activity's appsWebView while
 * this screen is in the foreground. A link containing omamori.html opens the omamori selection
 * screen with the surname passed in as myojiKanji. Every other link is swallowed. The hide in
 * onResume and the restore in onPause work as a pair, so the shared view is visible again whenever
 * this screen leaves the foreground.
 */
package net.obdefen.myojiKamon;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 姓情報・使い方
 */
public class HowToUseMyojiOmamoriFragment extends Fragment {

	private static final String ARG_PARAM1 = "myojiKanji";

	/**
	 * Surname passed through to the selection screen; it becomes null if arguments exist but lack
	 * this key.
	 */
	String myojiKanji = "";

	private OnFragmentInteractionListener mListener;

	public HowToUseMyojiOmamoriFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			myojiKanji = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if( myojiKanji != null ){
			savedInstanceState.putString(ARG_PARAM1, myojiKanji);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.howtouse_myoji_omamori, container,false);

		WebView howToUseAPIWebView  = view.findViewById(R.id.howToUseWebView);
		howToUseAPIWebView.loadUrl("file:///android_asset/html/howToUseMyojiOmamori.html");
		howToUseAPIWebView.getSettings().setJavaScriptEnabled(true);
		// Returns true for every URL, so the WebView always stays on the asset page.
		howToUseAPIWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if( url == null ) return true;

				// The selection fragment replaces the container and goes on the back stack, so
				// Back returns to this help page.
				if (url.contains("omamori.html")) {
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					Bundle args = new Bundle();
					args.putString("myojiKanji", myojiKanji);

					MyojiOmamoriSelectFragment myojiOmamoriSelectFragment  = new MyojiOmamoriSelectFragment();
					myojiOmamoriSelectFragment.setArguments(args);

					fragmentTransaction.replace(R.id.fragment, myojiOmamoriSelectFragment, "MyojiOmamoriSelectFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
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

		try{
			// Google Analytics
			FirebaseAnalytics mTracker;
			mTracker = FirebaseAnalytics.getInstance(getActivity());
			mTracker.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// appsWebViewを隠す
			WebView appsWebView =  getActivity().findViewById(R.id.appsWebView);
			// A missing appsWebView or activity is logged and ignored, here and in onPause.
			appsWebView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// appsWebViewを再表示する
			WebView appsWebView =  getActivity().findViewById(R.id.appsWebView);
			appsWebView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// ActionBarの設定
			getActivity().getActionBar().setTitle("名字御守について");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

}
