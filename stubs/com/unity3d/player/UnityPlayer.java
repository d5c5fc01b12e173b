// Stand-in for the Unity engine's player: only what the plugins call. The game brings the real one.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Writes each message that reaches the game to the Android log, one line each. */
	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.i( "Unity", gameObject + "." + method + "(" + message + ")" );
	}
}
