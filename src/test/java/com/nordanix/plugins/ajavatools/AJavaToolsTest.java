/*
 * Tests AJavaTools' start-up against the application's preferences. It covers moving run counts
 * from the older ajt preferences into glushared, reading the advertising ID and opt-out flag, and
 * storing the lifetime value.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AJavaToolsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // versionCode 7 makes runcount-7 the count of this version, the one init moves.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void initMovesRunCountsOfThisVersionIntoGluShared() {
        // runcount 12 and runcount-7 3 move to run-count and run-count-7 and leave ajt. runcount-6
        // 9 belongs to another version and stays where it is.
        prefs("ajt").edit().putInt("runcount", 12).putInt("runcount-7", 3).putInt("runcount-6", 9).commit();
        AJavaTools.init(false);
        assertEquals(12, prefs("glushared").getInt("run-count", 0));
        assertEquals(3, prefs("glushared").getInt("run-count-7", 0));
        assertFalse(prefs("ajt").contains("runcount"));
        assertFalse(prefs("ajt").contains("runcount-7"));
        assertEquals(9, prefs("ajt").getInt("runcount-6", 0));
        assertFalse(prefs("glushared").contains("run-count-6"));
    }

    @Test
    public void initKeepsACountAlreadyShared() {
        prefs("glushared").edit().putInt("run-count", 40).commit();
        prefs("ajt").edit().putInt("runcount", 12).commit();
        AJavaTools.init(app, false);
        assertEquals(40, prefs("glushared").getInt("run-count", 0));
        assertEquals(12, prefs("ajt").getInt("runcount", 0));
    }

    @Test
    public void advertisingIdAndOptOutComeFromPlayServices() {
        AJavaTools.init(app, false);
        String id = AJavaTools.getAdvertisingId();
        assertFalse(id.isEmpty());
        assertFalse(AJavaTools.getAdvertisingIdOptOutFlag());

        // Turning on limit-ad-tracking in the preferences AdvertisingIdClient reads sets the
        // opt-out flag at the next init, while the ID stays the same.
        app.getSharedPreferences(AdvertisingIdClient.PREFS, 0).edit().putBoolean(AdvertisingIdClient.KEY_LIMIT_AD_TRACKING, true).commit();
        AJavaTools.init(app, false);
        assertEquals(id, AJavaTools.getAdvertisingId());
        assertTrue(AJavaTools.getAdvertisingIdOptOutFlag());
    }

    @Test
    public void lifetimeValueRoundTrips() {
        AJavaTools.init(app, false);
        AJavaTools.setLifetimeValue(12345);
        assertEquals(12345, AJavaTools.getLifetimeValue());
        // The lifetime value is stored in glushared as a long of cents, the key the
        // customer-support tests seed.
        assertEquals(12345L, prefs("glushared").getLong("lifetime-value-cents", 0));
    }
}
