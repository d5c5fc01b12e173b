/*
 * Handles every interstitial show request by forwarding the same interstitial ID to the PlayHaven
 * glue and then to the Chartboost glue.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;

class PlayHavenChartboostInterstitialPresenter implements InterstitialPresenter {
    @Override
    public void show(String interstitialID) {
        PlayHavenGlu.show(interstitialID);
        ChartboostGlu.show(interstitialID);
    }
}
