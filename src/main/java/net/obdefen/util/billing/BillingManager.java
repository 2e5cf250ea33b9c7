/*
 * Connects to the billing service as soon as it is constructed, and reports back through one
 * BillingUpdatesListener: setup success, completed purchases and consume results. A purchase takes
 * two asynchronous steps, a product-details query and then the billing screen. Its outcome arrives
 * later in onPurchasesUpdated, because this object is registered as the client's purchases
 * listener. Consumption is a separate call made with a purchase token. destroy ends the connection
 * and clears the client, so it must be the last call made.
 */
package net.obdefen.util.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * アプリ内課金の窓口
 * 作成時に接続し、購入・消費の結果をBillingUpdatesListenerに渡す
 */
public class BillingManager implements PurchasesUpdatedListener {

	/**
	 * Setup is reported only on an OK response, so a failed connection produces no callback at
	 * all.
	 */
	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished();

		void onConsumeFinished(String token, @BillingResponseCode int result);

		void onPurchasesUpdated(List<Purchase> purchases);
	}

	private final Activity mActivity;
	private final BillingUpdatesListener mBillingUpdatesListener;
	private BillingClient mBillingClient;

	public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
		mActivity = activity;
		mBillingUpdatesListener = updatesListener;
		// Pending purchases are enabled on the client. Passing this object as the listener routes
		// every purchase result to onPurchasesUpdated below.
		mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					mBillingUpdatesListener.onBillingClientSetupFinished();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * 商品情報を取得してから購入画面を開く
	 */
	public void initiatePurchaseFlow(String skuId, String billingType) {
		// Only one SKU is queried, so only the first entry of the reply is used to launch the
		// flow.
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(skuId))
				.setType(billingType)
				.build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// A failed query, or a null or empty list, ends silently: no billing screen opens
				// and the listener is not told.
				if (billingResult.getResponseCode() != BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
					return;
				}
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
				mBillingClient.launchBillingFlow(mActivity, flowParams);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// 購入できたときだけ渡す(キャンセル・未払いは何もしない)
		if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
			// The list is passed whole. Nothing here consumes the purchases; consumeAsync must be
			// called separately with each purchase token.
			mBillingUpdatesListener.onPurchasesUpdated(purchases);
		}
	}

	public void consumeAsync(String purchaseToken) {
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String token) {
				// The response code is forwarded whether the consume succeeded or not, so the
				// listener must compare it with OK itself.
				mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
			}
		});
	}

	public void destroy() {
		// The null check makes a second call to destroy do nothing.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}
}
