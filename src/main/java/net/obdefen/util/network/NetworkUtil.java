/*
 * Performs a blocking HTTP GET: the request runs on a new thread, the caller waits for it with
 * join, and then reads the body through getData. The body is kept only for a 200 response; each
 * call first clears it, so any other status or a thrown exception leaves it null.
 */
package net.obdefen.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.List;

/**
 * 通信ユーティリティ
 * 通信は別スレッドで行い終わるまで待つので、メインスレッドから呼び出せる
 */
public class NetworkUtil {
	// 200で返ってきたレスポンス本文
	private String data;

	public void doGetHttp(final String url, final List<NameValuePair> params) {
		data = null;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The URL passed in must already end where a query can start, for example with
					// a question mark, because the encoded pairs are appended directly. Email a@b
					// and isPremium false become email=a%40b&isPremium=false.
					HttpGet get = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
					get.setHeader("ClientName", "myojiAndroid");
					HttpResponse httpResponse = HttpClients.createDefault().execute(get);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// An interrupted wait restores the interrupt flag and returns, possibly before data is
			// set.
			Thread.currentThread().interrupt();
		}
	}

	public String getData() {
		return data;
	}
}
