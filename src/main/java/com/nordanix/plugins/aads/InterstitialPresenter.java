package com.nordanix.plugins.aads;

/**
 * Shows an interstitial ad by its ID.
 */
interface InterstitialPresenter {
    void show(String interstitialID);
}
