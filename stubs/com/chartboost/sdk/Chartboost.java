// Stand-in for the Chartboost SDK, an ad network: only the call that ChartboostGlu makes.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost
{
	/** Logs the interstitial it was asked to show. */
	public static void showInterstitial( Activity activity, String location )
	{
		Log.i( "Chartboost", "show interstitial " + location + " on " + activity.getClass().getSimpleName() );
	}
}
