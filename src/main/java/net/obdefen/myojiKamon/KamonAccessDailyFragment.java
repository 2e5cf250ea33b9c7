/*
 * Shows a daily access ranking of family crests. onCreateView shows a progress dialog and starts a
 * worker thread; run fetches JSON through doGet into responseText and signals the handler. On the
 * thread that built the fragment, the handler parses the text with parseJSON, rebuilds the rows in
 * dailyLinearLayout with two native-ad frames spliced in at fixed positions, and dismisses the
 * dialog. One second later it shows an interstitial if one has loaded. All ads are requested in
 * onCreate and destroyed in onDetach; tapping a row opens KamonDetailFragment for that crest's
 * name.
 */
package net.obdefen.myojiKamon;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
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
 * 家紋アクセスランキングの日別表示 
 */
public class KamonAccessDailyFragment extends Fragment implements Runnable {
	private OnFragmentInteractionListener mListener;
	
    /**
     * Set by the load callback and cleared when the ad is dismissed. So one load gives at most one
     * showing.
     */
    private InterstitialAd interstitial;
    /**
     * Hold the most recent ad for each slot so it can be destroyed when a newer one arrives or
     * when the fragment detaches.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    // ランキングJSON情報の準備
   	private ProgressDialog progressDialog;
   	/**
   	 * Written by the worker thread before the message is sent, then read by the handler. It is
   	 * null when doGet failed.
   	 */
   	String responseText;

	/**
	 * Created once in onCreate, so they outlive view recreation. Each rebuilt list re-attaches the
	 * same frames, together with any ad already inside them.
	 */
	FrameLayout adFrame1;
	FrameLayout adFrame2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The frames exist before any ad loads, so an ad arriving after the list is built still
		// appears, because its frame is already placed.
		adFrame1 = new FrameLayout(getActivity());
		adFrame2 = new FrameLayout(getActivity());
		
		// Native広告ご指定
		AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
		       .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
		               @Override
		               public void onNativeAdLoaded(NativeAd nativead) {
		            	   try {
			                   // onDetach has already destroyed the slot's ad, so an ad that
			                   // arrives after it is destroyed and not kept.
			                   if (getContext() == null) {
			                	   nativead.destroy();
			                	   return;
			                   }
			                   // A newer ad for this slot replaces the older one, and the older
			                   // one is destroyed first. Without this step it would never be
			                   // destroyed, since only the current reference reaches onDetach.
			                   if (nativeAd1 != null) {
			                	   nativeAd1.destroy();
			                   }
			                   nativeAd1 = nativead;
			                   LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                   // Inflated with no parent so the view can then be added to adFrame1
			                   // as its single child.
			                   NativeAdView nativeAdView = (NativeAdView)mInflater.inflate(R.layout.native_ad_list, null);
			                   displayNativeAd(nativead, nativeAdView);
			       				if(adFrame1 != null) {
			       					adFrame1.addView(nativeAdView);
			       				}
		            	   } catch(Exception e) {
		            		   e.printStackTrace();
		            	   }
		               }
		       })
		       .withAdListener(new AdListener() {
		           @Override
		           public void onAdFailedToLoad(LoadAdError errorCode) {
		           }
		       })
		       .withNativeAdOptions(new NativeAdOptions.Builder()
		             .build())
		       .build();
		   // Loading is asynchronous. A failure is ignored, and the frame stays empty but still
		   // takes its place in the list.
		   adLoader1.loadAd(new AdRequest.Builder().build());

		// Native広告ご指定
		AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
		       .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
		               @Override
		               public void onNativeAdLoaded(NativeAd nativead) {
		            	   try {
			                   // Same lifecycle as the first slot, but it writes nativeAd2 and
			                   // fills adFrame2.
			                   if (getContext() == null) {
			                	   nativead.destroy();
			                	   return;
			                   }
			                   if (nativeAd2 != null) {
			                	   nativeAd2.destroy();
			                   }
			                   nativeAd2 = nativead;
			                   LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                   NativeAdView nativeAdView = (NativeAdView)mInflater.inflate(R.layout.native_ad_list, null);
			                   displayNativeAd(nativead, nativeAdView);
			       				if(adFrame2 != null) {
			       					adFrame2.addView(nativeAdView);
			       				}
		            	   } catch(Exception e) {
		            		   e.printStackTrace();
		            	   }
		               }
		       })
		       .withAdListener(new AdListener() {
		           @Override
		           public void onAdFailedToLoad(LoadAdError errorCode) {
		           }
		       })
		       .withNativeAdOptions(new NativeAdOptions.Builder()
		             .build())
		       .build();
		   adLoader2.loadAd(new AdRequest.Builder().build());

	   // Requested here, in parallel with the ranking fetch, so the ad may be ready when the
	   // handler's delayed show runs.
	   loadInterstitial();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.kamon_access_daily, container, false);

        // Shown before the worker starts and dismissed by the handler whatever the outcome. Back
        // cancels it; a touch outside it does not.
        progressDialog = new ProgressDialog(getActivity());
 		progressDialog.setTitle("通信中");
 		progressDialog.setMessage("データ取得中・・・");
 		progressDialog.setIndeterminate(false);
 		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 		progressDialog.setCancelable(true);
 		progressDialog.setCanceledOnTouchOutside(false);
 		progressDialog.show();
		// スレッドを作って別スレッドで処理を回す runメソッドが呼ばれる
 		Thread thread = new Thread(this);
 		thread.start();
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		// Destroys the held ads. Any ad that arrives later is destroyed by the getContext check in
		// its listener.
		if (nativeAd1 != null) {
			nativeAd1.destroy();
		}
		if (nativeAd2 != null) {
			nativeAd2.destroy();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Skips the analytics call when the fragment is no longer attached, because
			// getActivity would then be null.
			if(!isAdded()){
				return;
			}
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
	    try {
	    	// アクションバーのタイトル変更
        	ActionBar actionBar = getActivity().getActionBar(); 
			actionBar.setTitle("日別アクセスランキング");//これだけでアクションバー書きかわる
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Clearing first drops items added by the activity or by other fragments, so only
			// menu_kamon_detail's items remain.
			menu.clear();
			inflater.inflate(R.menu.menu_kamon_detail, menu);
			
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Only the share item is handled here. It opens a chooser with a plain-text message and
		// the ranking page link, and any failure is printed.
		if (item.getItemId() == R.id.menu_share) {
			try {
				//SNSへの共有
				ShareCompat.IntentBuilder builder =ShareCompat.IntentBuilder.from(getActivity());
				builder.setChooserTitle("共有");
				builder.setSubject("【家紋】注目の家紋日別アクセスランキングはこちら！ #家紋 ");
				builder.setText("【家紋】注目の家紋日別アクセスランキングはこちら！ #家紋 "+" "+"https://kamon.site.example/rankingDaily.htm");
				builder.setType("text/plain");
				builder.startChooser();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// All other items go to the default handling, and its result is returned.
			return super.onOptionsItemSelected(item);
		}

		return(true);
	}
	
    /**
     * 広告のロード
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
 
        // This callback is attached to each loaded ad, so dismissing it resets the interstitial
        // field.
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
            	interstitial = null;
            }
        };
                
        // Success stores the ad in the interstitial field and attaches the dismissal callback. A
        // failure leaves the field null, so showInterstitial does nothing.
        InterstitialAd.load(getActivity(),"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitial = interstitialAd;
                interstitial.setFullScreenContentCallback(fullScreenContentCallback);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        });
    }
    
    public void showInterstitial() {
        // Safe to call at any time: it does nothing until an ad has loaded, and nothing again
        // after a dismissal until another load.
        if (interstitial != null) {
        	interstitial.show(getActivity());
        }
    }
    
 	// 別スレッドで取得し、結果はhandler経由でメインスレッドに返す
 	@Override
 	public void run() {
 		// The network call blocks this worker thread only. The message (what = 0) only signals
 		// that the fetch is done; the data itself goes through responseText.
 		responseText = doGet();
 		handler.sendEmptyMessage(0);	// 処理の終わりをpost
 	}
 	
 	// Handler 結果を戻す Message引数が必要
 	private Handler handler = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			try {
	 	        // null means the network failed; an empty string or "fail" means no data. In those
	 	        // cases, and when the view is already gone, the list is left untouched but the
	 	        // dialog is still dismissed.
	 	        if(responseText != null && responseText.length() != 0 && !responseText.equals("fail") && getView() != null) {
		            // レスポンスから家紋ランキングをリストに取得
		            final List<Map<String, Object>> list = parseJSON(responseText);
	
					// These steps need getActivity, which the getView check above implies is still
					// present.
					final LayoutInflater mInflater = (LayoutInflater) getActivity()
							.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					WindowManager winDisplay = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
					final DisplayMetrics dm = new DisplayMetrics();
					winDisplay.getDefaultDisplay().getMetrics(dm);
					// 面によって密度を取得
					final float density = dm.density;

					LinearLayout dailyLinearLayout = (LinearLayout)getView().findViewById(R.id.dailyLinearLayout);
					// リストから動的に生成
					dailyLinearLayout.removeAllViews(); // 一度削除
					if(list != null) {
						// Adds one slot per ad. For example, 25 records give 27 slots: ad 1 at
						// slot 5 and ad 2 at slot 21. With 5 to 19 records only ad 1 is added, and
						// under 5 records no ad appears.
						int itemCount = list.size();
						// 広告分両面は足す
						if(itemCount >= 20) {
							itemCount = itemCount + 2;
						} else if(itemCount >= 5) {
							// 最初の広告分は追加
							itemCount = itemCount + 1;
						}
						for(int i = 0; i < itemCount; i++) {
							// 広告の位置に達したら指定のものを出す
							if(i == 5) {
								// 既に自身の親（背景のLayout）があるものは取得できないので取得してremoveする
								ViewGroup adParent = (ViewGroup)adFrame1.getParent();
								if(adParent != null) {
									adParent.removeView(adFrame1);
								}
								// まずレイアウトから削除してから表示
								dailyLinearLayout.addView(adFrame1);
							} else if(i == 21) {
								// 既に自身の親（背景のLayout）があるものは取得できないので取得してremoveする
								ViewGroup adParent = (ViewGroup)adFrame2.getParent();
								if(adParent != null) {
									adParent.removeView(adFrame2);
								}
								// まずレイアウトから削除してから表示
								dailyLinearLayout.addView(adFrame2);
							} else {
								// 広告が入ったからずれるのを補正
								int adjustI = i;
								if(i > 5) {
									adjustI = i - 1;
								}
								if(adjustI >= 20) {
									adjustI = adjustI - 1;
								}
								// ListItemインフレーター呼び出し
								View listItem = mInflater.inflate(R.layout.kamon_access_list, null);
								// テキストビュー
								TextView rankTextView = (TextView)listItem.findViewById(R.id.rankTextView);
								TextView nameTextView = (TextView)listItem.findViewById(R.id.nameTextView);
								// イメージビュー家紋
								UrlImageView kamonImageView  = (UrlImageView)listItem.findViewById(R.id.kamonImageView);

								// Captured as final so the click listener opens the crest from
								// this row, not the loop's last value.
								final int position = adjustI;
								Map<String, Object> listItemMap = list.get(adjustI); 
								rankTextView.setText(listItemMap.get("rank").toString() + "位");
								nameTextView.setText(listItemMap.get("kamonName").toString());
								
								// 家紋画像をpngで取得する
								try {
									// The image box is 60 dp converted to pixels. For example, at
									// density 3.0 it is 180 px. The image is scaled to fit inside
									// it, and a failed load leaves the view empty.
									int imageDp = (int)(60*density);
									Picasso.get()
										.load("https://" + getText(R.string.serverUrl) + "/images/kamon/" + listItemMap.get("kamonId").toString() + ".png")
									    .resize(imageDp, imageDp)
									    .centerInside()
									    .into(kamonImageView);
								} catch (Exception e) {
									// 取得失敗したら何もしない
								}
								
								listItem.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The name is read from the parsed list when the row is
										// clicked. It is passed to the detail fragment as the
										// "kamonName" argument.
										final String kamonName = list.get(position).get("kamonName").toString();
										// 家紋詳細
										FragmentManager fragmentManager = getFragmentManager();
										// The fragment manager is null once the fragment is
										// detached, and then the click does nothing.
										if(fragmentManager != null) {
											FragmentTransaction transaction = fragmentManager.beginTransaction();
											Bundle bundle = new Bundle();
											bundle.putString("kamonName", kamonName);
											KamonDetailFragment kamonDetailFragment = new KamonDetailFragment();
											kamonDetailFragment.setArguments(bundle);
								            transaction.replace(R.id.fragment, kamonDetailFragment, "KamonDetailFragment");
								            transaction.addToBackStack(null);
								            transaction.commit();
										}
									}
								});
								// レイアウトに追加
								dailyLinearLayout.addView(listItem);
							}
						}
						
					}
	 	        }
				
				// 成功失敗に関係なくProgress削除
				if (progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}

				// 終わった遅延でpostするようにする。
	            Handler mHandler = new Handler();
	            mHandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
						if (interstitial != null) {
							showInterstitial();
						}
	                }
	            }, 1000);
	                    
			} catch(Exception e) {
				e.printStackTrace();
			}
 		}
 	};

    // HTTPクライアントで通信をしよう doGet
    public String doGet() {
    	// Blocking network I/O, so it must run off the main thread, as run does.
    	String url ="https://" + getText(R.string.serverUrl) + "/mapp/kamonAccessDailyJSON.htm";
        try {
	        HttpGet get = new HttpGet(url);
	        // ヘッダー設定
			get.setHeader("ClientName", "myojiAndroid");
			
	        // タイムアウトの設定
	        HttpParams params = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(params, 10*1000); // timeout 10sec
	        HttpConnectionParams.setSoTimeout(params, 20*1000);
	
	        // HTTPClientの実行とレスポンスのコンテンツを文字列で取得
	        HttpClient client = HttpClients.createDefault();
	        HttpResponse response = client.execute(get);
	        int status = response.getStatusLine().getStatusCode();
	        // Any status other than 200 is turned into an exception. The catch below then returns
	        // null, the same as a connection failure.
	        if (status != HttpStatus.SC_OK) {
	            throw new Exception("");
	        }
	        HttpEntity entity = response.getEntity();
	        // 文字コードに関わる設定をする。第2引数にnullを指定すると、デフォルトISO-8859-1になり化ける。
	        String content = EntityUtils.toString(entity, "UTF-8");
	        return content;
        } catch (Exception e) {
        	// 例外であろうがnullとして無視
        }
        return null;
    }
    
    // jsonの文字列をリストに変換、解析エラー時はそれまでの結果を返す
    public List<Map<String, Object>> parseJSON(String sJson){
		// Expects an object whose "list" array holds records with RANK, KAMONID and KAMONNAME.
		// Each value is read as a string.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// JSONデコード。root直下に配列は無いのでobjから取得。JSONObjectとArrayが切り替わるので注意
		try {
            JSONObject jsonRoot = new JSONObject(sJson);
            // 配列を解析
            JSONArray records = jsonRoot.getJSONArray("list");
	        for(int i = 0; i < records.length(); ++i){
	        	Map<String, Object> map = new HashMap<String, Object>();
	        	// A missing key or a malformed record throws JSONException, which ends the loop.
	        	// For example, if record 3 lacks KAMONID, records 0 to 2 are returned.
	        	map.put("rank", records.getJSONObject(i).getString("RANK"));
	        	map.put("kamonId", records.getJSONObject(i).getString("KAMONID"));
	            map.put("kamonName", records.getJSONObject(i).getString("KAMONNAME"));
	        	list.add(map);
	        }
		} catch(JSONException e) {
		    // 空の場合の例外
		}

        // Never null. Text that is not a JSON object, or has no "list", gives an empty list.
        return list;
    }
	
	/*
	 * 以下ネイティブ広告用のメソッド
	 */
	   private void displayNativeAd(NativeAd nativeAd, NativeAdView nativeAdView) {
	       // Select the views from the layout and populate them with native ad
	       // assets.
	       nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(R.id.mediaView));
	       // Set other ad assets.
	       TextView headlineView = (TextView) nativeAdView.findViewById(R.id.headlineTextView);
	       headlineView.setText(nativeAd.getHeadline());
	       nativeAdView.setHeadlineView(headlineView);
	       TextView bodyText = (TextView) nativeAdView.findViewById(R.id.bodyTextView);
	       bodyText.setText(nativeAd.getBody());
	       nativeAdView.setBodyView(bodyText);
	       Button callToActionButton = (Button) nativeAdView.findViewById(R.id.button);
	       callToActionButton.setText(nativeAd.getCallToAction());
	       nativeAdView.setCallToActionView(callToActionButton);
	       nativeAdView.setNativeAd(nativeAd);
	   }

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
}
