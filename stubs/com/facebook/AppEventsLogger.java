// Stand-in for the Facebook Android SDK 3.x app events: logs each event instead of sending it.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp( Context context, String applicationId )
	{
		Log.i( "AppEventsLogger", "activateApp " + applicationId );
	}

	public static void deactivateApp( Context context, String applicationId )
	{
		Log.i( "AppEventsLogger", "deactivateApp " + applicationId );
	}
}
