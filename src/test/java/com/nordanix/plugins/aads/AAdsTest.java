/*
 * Checks that one ShowInterstitial call reaches both ad networks in order, by reading the
 * PlayHaven and Chartboost log tags.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AAdsTest {
    @Test
    public void showInterstitialAsksPlayHavenThenChartboost() {
        // Both networks are asked on the activity UnityPlayer holds, so it must be set before the
        // call.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        AAds.ShowInterstitial("level-end");
        // Other tags are filtered out and log order is kept, so the list also proves PlayHaven is
        // asked before Chartboost.
        assertEquals(Arrays.asList("PlayHaven: show interstitial level-end on Activity", "Chartboost: show interstitial level-end on Activity"),
                ShadowLog.getLogs().stream().filter(item -> item.tag.equals("PlayHaven") || item.tag.equals("Chartboost"))
                        .map(item -> item.tag + ": " + item.msg).collect(Collectors.toList()));
    }
}
