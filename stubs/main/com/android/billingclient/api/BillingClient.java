// Stand-in for the Play Billing Library 4 client (not available here): the store answers
// UNPAID, so a purchase flow ends cancelled with no purchase unless a test approves it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    /** Purchase tokens bought and not consumed yet; the store keeps them across clients. */
    private static final Set<String> ownedTokens = new HashSet<>();
    private static boolean approveNextPurchase;
    private static boolean refuseNextConsume;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Only tests call this: the next purchase flow ends with a PURCHASED purchase. */
    public static synchronized void approveNextPurchase() {
        approveNextPurchase = true;
    }

    /** Only tests call this: the next consume call answers ITEM_NOT_OWNED. */
    public static synchronized void refuseNextConsume() {
        refuseNextConsume = true;
    }

    private static synchronized boolean takeApproveNextPurchase() {
        boolean approved = approveNextPurchase;
        approveNextPurchase = false;
        return approved;
    }

    /** Forgets the token if it may be consumed; uses up a pending refuseNextConsume. */
    private static synchronized boolean consumeToken(String token) {
        boolean refused = refuseNextConsume;
        refuseNextConsume = false;
        return !refused && ownedTokens.remove(token);
    }

    private static synchronized void addOwnedToken(String token) {
        ownedTokens.add(token);
    }

    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult result = closed ? disconnected() : new BillingResult(BillingResponseCode.OK);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    /**
     * Every requested SKU gets a SkuDetails here, even one that names no product, and the SKU type
     * is ignored. The Play Billing Library asks Google Play instead and leaves unknown SKUs out.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (closed) {
            final BillingResult result = disconnected();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(result, null);
                }
            });
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (closed) {
            return disconnected();
        }
        final BillingResult result;
        final List<Purchase> purchases;
        // No purchase screen is shown here. The result is posted straight to the listener:
        // USER_CANCELED unless approveNextPurchase was called. The Play Billing Library opens the
        // Google Play purchase flow and reports what the user chose.
        if (takeApproveNextPurchase()) {
            String token = UUID.randomUUID().toString();
            addOwnedToken(token);
            result = new BillingResult(BillingResponseCode.OK);
            purchases = Collections.singletonList(
                    new Purchase(Purchase.PurchaseState.PURCHASED, params.getSkuDetails().getSku(), token));
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED);
            purchases = null;
        }
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
                }
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        if (closed) {
            result = disconnected();
        } else if (consumeToken(token)) {
            result = new BillingResult(BillingResponseCode.OK);
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    public void endConnection() {
        closed = true;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Nothing is ever pending here.
            return this;
        }

        /**
         * This build accepts a missing listener and does not require enablePendingPurchases.
         * Version 4 of the library throws IllegalArgumentException for either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }
}
