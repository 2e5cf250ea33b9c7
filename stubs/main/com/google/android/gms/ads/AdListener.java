// Stand-in for Google Mobile Ads (not available here): listener for ad load results.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
