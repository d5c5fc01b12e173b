/*
 * Immutable pair of the advertising ID and the opt-out flag that the background advertising ID
 * lookup hands back.
 */
package com.nordanix.plugins.ajavatools;

/**
 * What the background advertising ID lookup returns.
 */
class AdvertisingInfo
{
    final String  advertisingId;
    final boolean userOptedOutFromAdvertising;

    AdvertisingInfo(String advertisingId, boolean userOptedOutFromAdvertising)
    {
        this.advertisingId = advertisingId;
        this.userOptedOutFromAdvertising = userOptedOutFromAdvertising;
    }
}
