package com.nordanix.plugins.aads;

/**
 * Static entry point that the game's scripts call to show an interstitial.
 */
public class AAds {
    private static final InterstitialPresenter sPresenter = new PlayHavenChartboostInterstitialPresenter();

    public static void ShowInterstitial(String interstitialID) {
        sPresenter.show(interstitialID);
    }
}
