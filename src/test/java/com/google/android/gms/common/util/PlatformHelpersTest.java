/*
 * Runs under Robolectric and checks a group of helper overloads against the platform: each result
 * is compared with the object passed in, with an object built directly, or with the field it
 * should have set.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRouting;
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;
import android.media.RouteDiscoveryPreference;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {

    @Test
    public void helpersMakeThePlatformCalls() {
        AudioRouting.OnRoutingChangedListener listener = router -> { };
        assertSame(listener, zzc$$ExternalSyntheticApiModelOutline0.m((Object) listener));
        // A plain Object is not a routing listener, so the test expects a ClassCastException here.
        assertThrows(ClassCastException.class, () -> zzc$$ExternalSyntheticApiModelOutline0.m(new Object()));

        assertEquals(new PerformancePoint(1920, 1080, 30), zzc$$ExternalSyntheticApiModelOutline0.m(1920, 1080, 30));

        List<String> features = Collections.singletonList(android.media.MediaRoute2Info.FEATURE_LIVE_AUDIO);
        // The returned builder is built here, and the test expects the feature list and the
        // active-scan flag to carry through into the preference.
        RouteDiscoveryPreference preference = zzc$$ExternalSyntheticApiModelOutline0.m(features, true).build();
        assertEquals(features, preference.getPreferredFeatures());
        assertTrue(preference.shouldPerformActiveScan());

        ClassLoader parent = getClass().getClassLoader();
        DelegateLastClassLoader loader = zzc$$ExternalSyntheticApiModelOutline0.m("", parent);
        // Only the parent of the returned loader is checked.
        assertSame(parent, loader.getParent());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        zzc$$ExternalSyntheticApiModelOutline0.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        // The result of the call is not used; the check reads the field back from the same params
        // object.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
    }
}
