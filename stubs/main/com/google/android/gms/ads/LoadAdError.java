// Stand-in for Google Mobile Ads (not available here): the error a failed ad load reports.
package com.google.android.gms.ads;

public class LoadAdError {
}
