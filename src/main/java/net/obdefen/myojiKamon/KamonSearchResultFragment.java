/*
 * Searches crests on the server by the keyword and genre arguments and lists the results as
 * image-and-name rows, each of which opens KamonDetailFragment. onStart shows a progress dialog
 * and starts a thread running run(), which stores the HTTP body in jsonText and then posts an
 * empty message. The handler parses that text, rebuilds the list and dismisses the dialog. Because
 * the fetch starts in onStart, every return to this screen repeats the search.
 */
package net.obdefen.myojiKamon;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家紋検索結果
 */
public class KamonSearchResultFragment extends TemplateFragment implements Runnable {
	private static final String ARG_PARAM1 = "keyword";
	private static final String ARG_PARAM2 = "genre";

	private ProgressDialog progressDialog;

	String keyword = "";
	String genre = "0";
	/**
	 * Written by the worker thread before the message is posted and read by the handler
	 * afterwards; null means the request failed.
	 */
	String jsonText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			keyword = getArguments().getString(ARG_PARAM1, "");
			genre = getArguments().getString(ARG_PARAM2, "0");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.kamon_search_result, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Without an attached activity there is nothing to build the dialog on, so the search
			// is skipped.
			if (!isAdded()) {
				return;
			}
			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back closes the dialog but a touch outside it does not; closing it does not stop the
			// request already running.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// 外部からのデータ取得は別スレッドで実行する
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getActivity().getActionBar().setTitle("家紋検索結果");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		jsonText = doGet();
		handler.sendEmptyMessage(0);
	}

	public String doGet() {
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/kamonSearchJSON.htm?";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("keyword", keyword));
			params.add(new BasicNameValuePair("genre", genre));
			// Parameters are form-encoded in UTF-8, so keyword "a b" with genre "0" gives
			// kamonSearchJSON.htm?keyword=a+b&genre=0.
			HttpGet get = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
			get.setHeader("ClientName", "myojiAndroid");
			HttpResponse httpResponse = HttpClients.createDefault().execute(get);
			// A status other than 200, like any network or read error, lands in the catch and
			// makes the method return null.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("");
			}
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Built by a field initializer, so it uses the looper of the thread that constructs the
	 * fragment, and handleMessage runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// A null, empty or "fail" body leaves the current rows untouched; only the dialog
				// is dismissed.
				if (jsonText != null && jsonText.length() != 0 && !jsonText.equals("fail")) {
					final List<Map<String, String>> list = parseJSON(jsonText);
					LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.searchResultLinearLayout);
					linearLayout.removeAllViews();
					for (int i = 0; i < list.size(); i++) {
						View view = inflater.inflate(R.layout.kamon_search_result_list, null);
						// Captured per row, so each click listener opens the crest of its own row.
						final String kamonName = list.get(i).get("kamonName");
						((TextView) view.findViewById(R.id.nameTextView)).setText(kamonName);
						((UrlImageView) view.findViewById(R.id.kamonImageView)).setImageUrl("https://" + getText(R.string.serverUrl) + "/images/kamon/" + list.get(i).get("kamonId") + ".png");
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 家紋詳細へ
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								Bundle args = new Bundle();
								args.putString("kamonName", kamonName);
								KamonDetailFragment fragment = new KamonDetailFragment();
								fragment.setArguments(args);
								transaction.replace(R.id.fragment, fragment, "KamonDetailFragment");
								transaction.addToBackStack(null);
								transaction.commit();
							}
						});
						linearLayout.addView(view);
					}
					// 該当なしの場合はメッセージを1行表示する
					if (list.size() == 0) {
						View view = inflater.inflate(R.layout.kamon_search_result_list, null);
						((TextView) view.findViewById(R.id.nameTextView)).setText("該当する家紋がありませんでした。");
						view.findViewById(R.id.kamonImageView).setVisibility(View.GONE);
						linearLayout.addView(view);
					}
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Expects an object whose "list" array holds objects with KAMONID and KAMONNAME strings, which
	 * are stored under the keys kamonId and kamonName.
	 */
	public List<Map<String, String>> parseJSON(String json) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			JSONArray jsonArray = new JSONObject(json).getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("kamonId", jsonArray.getJSONObject(i).getString("KAMONID"));
				map.put("kamonName", jsonArray.getJSONObject(i).getString("KAMONNAME"));
				list.add(map);
			}
		} catch (JSONException e) {
		}
		// On a JSONException the entries read before the bad one are kept: a missing "list" gives
		// no rows, and a bad third entry gives two rows.
		return list;
	}
}
