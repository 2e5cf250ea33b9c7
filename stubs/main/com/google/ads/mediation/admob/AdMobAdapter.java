// Stand-in for the AdMob mediation adapter (not available here): used only as the
// key for network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
