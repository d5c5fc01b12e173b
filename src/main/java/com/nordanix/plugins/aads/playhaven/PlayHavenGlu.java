package com.nordanix.plugins.aads.playhaven;

import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.unity3d.player.UnityPlayer;

public class PlayHavenGlu {
    /** Asks PlayHaven for the content of this placement on the game's activity. */
    public static void show(String interstitialID) {
        new PHPublisherContentRequest(UnityPlayer.currentActivity, interstitialID).send();
    }
}
