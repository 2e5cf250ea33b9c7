/*
 * Builds the app's single window: a WebView panel of recommended apps, an adaptive banner ad and
 * the content area where screens are swapped. TopFragment is the first screen. Three options-menu
 * items push other screens with back stack entries, so back returns to the previous screen.
 */
package net.obdefen.myojiKamon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 各画面のフラグメントをR.id.fragmentに載せるアクティビティ
 */
public class TemplateActivity extends FragmentActivity {
	// おすすめアプリのページ(AppsFragmentと同じ)
	static final String APPS_URL = "https://www.company.example/apps/android.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template);

		// おすすめアプリ欄 リンクはブラウザで開く
		WebView appsWebView = (WebView) findViewById(R.id.appsWebView);
		// Every link in the panel, whatever its address, opens in another app, and the panel
		// itself never navigates.
		appsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				return true;
			}
		});
		appsWebView.loadUrl(APPS_URL);

		AdView adView = (AdView) findViewById(R.id.adView);
		// The ad size has to be set before loadAd is called.
		adView.setAdSize(getAdSize());
		adView.loadAd(new AdRequest.Builder().build());

		// On re-creation the FragmentManager restores the screen that was shown, so TopFragment is
		// added only on a fresh start. It has no back stack entry, so back from it leaves the
		// activity.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment, new TopFragment(), "TopFragment");
			transaction.commit();
		}
	}

	/**
	 * 画面幅に合わせたアンカー型アダプティブバナーのサイズ
	 */
	public AdSize getAdSize() {
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		// Pixels divided by density give dp; 1080 pixels at density 2.75 gives 392 dp after
		// truncation.
		int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_template, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fragment;
		String tag;
		int id = item.getItemId();
		if (id == R.id.menu_how_to_use) {
			fragment = new HowToUseFragment();
			tag = "HowToUseFragment";
		} else if (id == R.id.menu_kamon_column) {
			fragment = new KamonColumnFragment();
			tag = "KamonColumnFragment";
		} else if (id == R.id.menu_kamon_access) {
			fragment = new KamonAccessFragment();
			tag = "KamonAccessFragment";
		} else {
			// Items other than the three handled here get the default handling.
			return super.onOptionsItemSelected(item);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment, fragment, tag);
		transaction.addToBackStack(null);
		transaction.commit();
		return true;
	}
}
