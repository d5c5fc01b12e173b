package com.nordanix.plugins.aads.chartboost;

import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

public class ChartboostGlu {
    /** Asks Chartboost for the interstitial at this location on the game's activity. */
    public static void show(String interstitialID) {
        Chartboost.showInterstitial(UnityPlayer.currentActivity, interstitialID);
    }
}
