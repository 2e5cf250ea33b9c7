/*
 * Shows a family-crest (kamon) access ranking screen: a WebView loading a server page, plus daily
 * and monthly ranking lists filled from a JSON download. onStart shows a progress dialog and
 * starts a background thread on this fragment, whose run method calls doGet and stores the
 * response in the shared jsonText field. run then sends an empty message to handler. handleMessage
 * turns the text into two lists with parseJSON, rebuilds both layouts and dismisses the dialog.
 * Tapping a row replaces this fragment with a KamonDetailFragment that receives the row's crest
 * name, and the change goes on the back stack.
 */
package net.obdefen.myojiKamon;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onStart can hand this fragment itself to a new Thread; run is the
 * body of that worker thread.
 */
public class KamonAccessFragment extends TemplateFragment implements Runnable {
	/**
	 * Created anew on every onStart and dismissed by handler once the fetch has finished, whether
	 * or not it succeeded.
	 */
	private ProgressDialog progressDialog;

	private OnFragmentInteractionListener mListener;

	/**
	 * Written by the worker thread in run and read by handler after the message arrives; it holds
	 * null when doGet failed.
	 */
	String jsonText;

	public KamonAccessFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		setHasOptionsMenu(true);

		View vg = inflater.inflate(R.layout.kamon_access, container, false);

		WebView webView = (WebView) vg.findViewById(R.id.snsWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient() {
		});
		// Only the embedded page comes from this address; the ranking lists come from the separate
		// JSON address used in doGet.
		webView.loadUrl("https://" + getText(R.string.serverUrl) + "/mapp/kamonAccessSns.htm");

		return vg;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Without an attached activity, getActivity would return null, so the method returns
			// before the analytics and dialog code.
			if ( !isAdded() ){
				return;
			}

			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// The back key can cancel the dialog, but a touch outside cannot. Cancelling does not
			// stop the thread, which still posts its message later.
			progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

			// Each onStart starts a fresh thread, so returning to this screen fetches the ranking
			// again and shows the dialog again.
			Thread th = new Thread( this );	//外部からのデータ取得は別スレッドで実行する
			th.start();

		}catch ( Exception e ){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
            // If the activity has no platform action bar, getActionBar returns null. The resulting
            // exception is only printed, and the title stays unchanged.
            getActivity().getActionBar().setTitle("家紋アクセスランキング");
        }catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		//ここからhttpリクエスト
		jsonText = doGet();
		// handleMessage never reads the message code, so 0 only serves to wake it on the handler's
		// thread.
		handler.sendEmptyMessage(0);
	}

	public String doGet(){
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/kamonAccessJSON.htm";
		HttpGet get;
		try{
			get = new HttpGet(url);
			// Sends a custom header that names the client app to the server.
			get.setHeader("ClientName", "myojiAndroid");

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 20000);

	        CloseableHttpClient httpClient = HttpClients.createDefault();
	        HttpResponse httpResponse = httpClient.execute(get);

			// ステータスコードのチェック
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 becomes an exception. The catch below therefore returns
			// null, the same as for a network or read failure.
			if ( statusCode != HttpURLConnection.HTTP_OK ){
				throw new Exception("");
			}

			// HTTPレスポンスデータからHttpEntityを取得
			HttpEntity httpEntity = httpResponse.getEntity();
			// レスポンス内容をstringで取得
			return EntityUtils.toString(httpEntity, "UTF-8");
		}catch ( Exception e ){
			// A null result makes handler skip rebuilding the lists and only dismiss the dialog.
			return null;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				// Null, empty or the literal "fail", or a view that is already gone, leaves the
				// lists untouched. The code then only dismisses the progress dialog.
				if( jsonText!=null && jsonText.length()!=0 && !jsonText.equals("fail") && getView()!=null ){
					// A result with fewer than two inner lists means one of the JSON sections
					// failed to parse; see parseJSON.
					List< List< Map<String, Object> > > list = parseJSON( jsonText );

					LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
			        DisplayMetrics displayMetrics = new DisplayMetrics();
			        wm.getDefaultDisplay().getMetrics(displayMetrics);
					@SuppressWarnings("unused")
					float density	= displayMetrics.density;

		            LinearLayout dailyLayout			= (LinearLayout)getView().findViewById(R.id.dailyLinearLayout);
		            // Clearing first keeps rows from piling up when a new fetch runs on a later
		            // onStart. The clear happens before the size check, so a failed parse leaves
		            // the daily list empty.
		            dailyLayout.removeAllViews();

		            // Rows are built only when both the daily and monthly sections were parsed.
		            // Index 0 holds the daily ranking and index 1 the monthly one.
		            if( list!=null && list.size()==2 ){
		            	for( int i=0; i<list.get(0).size(); i++ ){
							View view = inflater.inflate(R.layout.kamon_access_list, null);

				            TextView rankTextView = (TextView)view.findViewById(R.id.rankTextView);
				            TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);

				    		UrlImageView kamonImageView	= (UrlImageView)view.findViewById(R.id.kamonImageView);

							Map<String,Object> m = list.get(0).get(i);
				            // The rank string gets the suffix 位, so "3" is shown as "3位".
				            rankTextView.setText(m.get("rank").toString()+"位");
				            nameTextView.setText(m.get("kamonName").toString());
				            try{
								// The image address is built from kamonId, so "123" gives
								// .../images/kamon/123.png. A failure is ignored, and that row is
								// left without a picture.
								kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/"+ m.get("kamonId").toString() + ".png");
				            }catch ( Exception e ){}

					    	// Copies the loop index and the list into final locals so the
					    	// anonymous click listener can capture them.
					    	final int position = i;
					    	final List< List< Map<String, Object> > > finalList = list;
					    	view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String kamonName = finalList.get(0).get(position).get("kamonName").toString();
									FragmentManager fm = getFragmentManager();
									if (fm != null) {
										FragmentTransaction ft = fm.beginTransaction();
										Bundle bundle		= new Bundle();
										bundle.putString("kamonName", kamonName );
										KamonDetailFragment kf	= new KamonDetailFragment();
										kf.setArguments( bundle );
										// Swaps the container R.id.fragment to the detail screen.
										// Adding to the back stack lets the back key return to
										// this ranking.
										ft.replace(R.id.fragment, kf, "KamonDetailFragment" );
										ft.addToBackStack(null);
										ft.commit();
									}
								}
							});

				            dailyLayout.addView(view);
		            	}

			            // The monthly layout is refilled the same way as the daily one, reading
			            // from list index 1.
			            LinearLayout monthlyLayout			= (LinearLayout)getView().findViewById(R.id.monthlyLinearLayout);
			            monthlyLayout.removeAllViews();

		            	for( int i=0; i<list.get(1).size(); i++ ){
							View view = inflater.inflate(R.layout.kamon_access_list, null);

				            TextView rankTextView = (TextView)view.findViewById(R.id.rankTextView);
				            TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);

				    		UrlImageView kamonImageView	= (UrlImageView)view.findViewById(R.id.kamonImageView);

							Map<String,Object> m = list.get(1).get(i);
				            rankTextView.setText(m.get("rank").toString()+"位");
				            nameTextView.setText(m.get("kamonName").toString());
				            try{
								kamonImageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/"+ m.get("kamonId").toString() + ".png");
				            }catch ( Exception e ){}

					    	final int position = i;
					    	final List< List< Map<String, Object> > > finalList = list;
					    	view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String kamonName = finalList.get(1).get(position).get("kamonName").toString();
									FragmentManager fm = getFragmentManager();
									if (fm != null) {
										FragmentTransaction ft = fm.beginTransaction();
										Bundle bundle		= new Bundle();
										bundle.putString("kamonName", kamonName );
										KamonDetailFragment kf	= new KamonDetailFragment();
										kf.setArguments( bundle );
										ft.replace(R.id.fragment, kf, "KamonDetailFragment" );
										ft.addToBackStack(null);
										ft.commit();
									}
								}
							});

				            monthlyLayout.addView(view);
		            	}

		            }
				}
                // The dialog is dismissed whether the lists were rebuilt or skipped, provided
                // nothing earlier in the try threw.
                if( progressDialog!=null && progressDialog.isShowing() ){
                    progressDialog.dismiss();
                }
			}catch ( Exception e ){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Parses the text twice, once for each key, each time inside its own try. A missing or
	 * malformed section is simply left out. If "listDaily" fails but "listMonthly" succeeds, the
	 * result has size 1 with the monthly rows at index 0, which handler rejects by its size check.
	 */
	public List< List< Map<String, Object> > > parseJSON( String jsonText ) {
		List< List< Map<String, Object> > > list	= new ArrayList< List< Map<String, Object> > >();

		//日別アクセス数
		try {
			List<Map<String, Object>> lx = new ArrayList<Map<String, Object>>();

	        JSONObject	jsonObject	= new JSONObject(jsonText);
	        JSONArray jsonArray		= jsonObject.getJSONArray("listDaily");
	        for ( int i=0; i<jsonArray.length(); i++ ){
	        	Map<String, Object> listMap = new HashMap<String, Object>();
	        	// getString also accepts numeric JSON values and returns their text form, so a
	        	// RANK of 1 is stored as "1".
	        	listMap.put("rank",				jsonArray.getJSONObject(i).getString("RANK") );
				listMap.put("kamonId",			jsonArray.getJSONObject(i).getString("KAMONID") );
				listMap.put("kamonName",		jsonArray.getJSONObject(i).getString("KAMONNAME") );
				lx.add(listMap);
	        }
			list.add(lx);
		} catch (JSONException e) {
		}

		//月別アクセス数
		try {
			List<Map<String, Object>> mx = new ArrayList<Map<String, Object>>();

	        JSONObject	jsonObject	= new JSONObject(jsonText);
	        JSONArray jsonArray		= jsonObject.getJSONArray("listMonthly");
	        for ( int i=0; i<jsonArray.length(); i++ ){
	        	Map<String, Object> listMap = new HashMap<String, Object>();
	        	listMap.put("rank",				jsonArray.getJSONObject(i).getString("RANK") );
				listMap.put("kamonId",			jsonArray.getJSONObject(i).getString("KAMONID") );
				listMap.put("kamonName",		jsonArray.getJSONObject(i).getString("KAMONNAME") );
				mx.add(listMap);
	        }
	        // Added only after every monthly row has been read, so an error in any row drops the
	        // whole monthly list rather than leaving part of it.
	        list.add(mx);
		} catch (JSONException e) {
		}

		return list;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
