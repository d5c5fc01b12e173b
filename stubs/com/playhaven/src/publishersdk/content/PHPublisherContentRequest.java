// Stand-in for the PlayHaven SDK, an ad network: only the content request that PlayHavenGlu sends.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.util.Log;

public class PHPublisherContentRequest
{
	private final Activity mActivity;
	private final String mPlacement;

	public PHPublisherContentRequest( Activity activity, String placement )
	{
		mActivity = activity;
		mPlacement = placement;
	}

	/** Logs the interstitial it was asked to show. */
	public void send()
	{
		Log.i( "PlayHaven", "show interstitial " + mPlacement + " on " + mActivity.getClass().getSimpleName() );
	}
}
