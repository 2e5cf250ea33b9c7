/*
 * Six overloaded static methods each make one platform call (a cast, three constructors, a field
 * write and a view setter), so callers reach these newer Android APIs through one small method;
 * the other three have empty bodies. No state is shared, so calls may come in any order.
 */
package com.google.android.gms.common.util;

import android.media.AudioRouting;
import android.media.MediaCodecInfo;
import android.media.RouteDiscoveryPreference;
import android.view.WindowManager;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

/**
 * Static helpers that wrap platform API calls available only on newer Android versions.
 */
public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static AudioRouting.OnRoutingChangedListener m(Object obj) {
        // The cast returns null for null and throws ClassCastException when obj is not a
        // routing-change listener.
        return (AudioRouting.OnRoutingChangedListener) obj;
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static RouteDiscoveryPreference.Builder m(List list, boolean activeScan) {
        // The list names the preferred route features, and a true activeScan requests active
        // discovery.
        return new RouteDiscoveryPreference.Builder(list, activeScan);
    }

    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static void m() {
    }

    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
