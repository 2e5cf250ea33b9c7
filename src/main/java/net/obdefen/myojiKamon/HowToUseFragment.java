/*
 * Shows the web help and Q&A page in a WebView, optionally jumping to an anchor named by the
 * "name" argument. It also handles every link the page follows: the registration page opens the
 * in-app registration screen, other http links open in an external browser, and the WebView never
 * navigates itself. A separate inquiry button asks for confirmation before opening the contact
 * page in the browser.
 */
package net.obdefen.myojiKamon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 姓情報・使い方
 */
public class HowToUseFragment extends TemplateFragment {

	private static final String ARG_PARAM1 = "name";

	/**
	 * Anchor suffix for the help URL, empty by default so the page opens at its top.
	 */
	String name = "";

	private OnFragmentInteractionListener mListener;

	public HowToUseFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if(getArguments().containsKey(ARG_PARAM1)){
				// Prefixes "#" so the value works as a URL fragment, e.g. "kamon" turns the
				// address into howToUse.html#kamon.
				name = "#" + getArguments().getString(ARG_PARAM1);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if( name != null ){
			// The saved value keeps its leading "#".
			savedInstanceState.putString(ARG_PARAM1, name);
			}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.howtouse, container,false);

		WebView howToUseWebView = view.findViewById(R.id.howToUseWebView);
		howToUseWebView.getSettings().setJavaScriptEnabled(true);
		// キャッシュを無効化する
		howToUseWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		howToUseWebView.loadUrl("https://www.company.example/howToUseAndroid/myojiKamon/howToUse.html"+name);
		// Every branch returns true, so the WebView stays on the help page and the app handles
		// each link.
		howToUseWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if( url == null ) return true;

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				Bundle args = new Bundle();

				// Registration links open UserRegistFragment with isPremium false, added to the
				// back stack so Back returns here.
				if( url.contains("userRegist.htm") ){
					args.putBoolean("isPremium",false);

					UserRegistFragment userRegistFragment = new UserRegistFragment();
					userRegistFragment.setArguments(args);

					fragmentTransaction.replace(R.id.fragment, userRegistFragment, "UserRegistFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					return true;
				}

				// Matches both http and https; URLs without "http" in them are dropped.
				if (url.contains("http")) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					// NEW_TASK together with MULTIPLE_TASK starts the browser in a task of its
					// own, apart from this app's back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				return true;
			}
		});

		Button inquiryButton = (Button)view.findViewById(R.id.inquiryButton);

		inquiryButton.setOnClickListener(inquiryListener);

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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// ActionBarの設定
			getActivity().getActionBar().setTitle("使い方・Q&A");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Confirmation dialog: only OK goes on to the browser, and Cancel just closes it.
	 */
	View.OnClickListener inquiryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			new AlertDialog.Builder(getActivity())
					.setTitle("お問い合わせ")
					.setMessage("お問い合わせページに移動します。\nよろしいですか？\n(ブラウザが開きます)")
					.setPositiveButton("OK", new OkListener())
					.setNegativeButton("キャンセル", null)
					.show();
		}
	};

	public class OkListener implements android.content.DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button uses this listener, and the switch ignores any other button
			// value.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.company.example/contact_app.html"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	}
}
