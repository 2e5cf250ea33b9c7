// Stand-in for the Play Billing Library (not available here): a purchase of one sku.
package com.android.billingclient.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {
    private final int purchaseState;
    private final String sku;
    private final String purchaseToken;

    Purchase(@PurchaseState int purchaseState, String sku, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    @PurchaseState
    public int getPurchaseState() {
        return purchaseState;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Defines only PURCHASED, while the library's PurchaseState also has UNSPECIFIED_STATE and
     * PENDING.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
