/*
 * Holds launch-wide collapsible-banner counters and records the date of the first launch in the
 * app's private preferences.
 */
package net.obdefen.myojiKamon;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyojiKamonApplication extends Application {
	// 折りたたみバナーを出すか
	boolean showCollapsibleBanner = true;
	// 起動してから折りたたみバナーを要求した回数
	int collapsibleBannerCount = 0;
	// 1回の起動で折りたたみバナーにする上限
	int maxCollapsibleBanner = 3;

	@Override
	public void onCreate() {
		super.onCreate();
		// 初回起動日を保存する(TopFragmentが初回起動日には折りたたみバナーを出さない)
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		if (!prefs.contains("firstBootDate")) {
			// Written only while the key is absent, so later launches keep the first date, stored
			// as eight digits in year, month, day order.
			prefs.edit().putString("firstBootDate", new SimpleDateFormat("yyyyMMdd").format(new Date())).apply();
		}
	}
}
