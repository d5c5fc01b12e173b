/*
 * Static entry points for the game's scripts, over one Helpshift-backed CustomerSupport kept in a
 * static field. Init builds it with an environment that returns UnityPlayer.currentActivity and
 * with callbacks that forward the notification count to the named game object. Every other method
 * hands on to that instance.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

/**
 * Static entry points that the game's scripts call; Init must come first.
 */
public class ACustomerSupport
{
	/**
	 * Null until Init, so any other entry point called first throws NullPointerException; a later
	 * Init replaces it.
	 */
	private static CustomerSupport sCustomerSupport;

	/** The notification count reaches the game object as onNotificationCountUpdated. */
	public static void Init(final String gameObjectName, String apiKey, String domain, String appId, String userId, String[] tags, int tierConversationEnabled)
	{
		// The activity is read on each call rather than captured, so it follows whatever
		// UnityPlayer.currentActivity holds at the time.
		Helpshift helpshift = new Helpshift(new ACustomerSupportPlatformEnvironment() {
			@Override
			public Activity getCurrentActivity() {
				return UnityPlayer.currentActivity;
			}
		}, new CustomerSupport.Callbacks() {
			@Override
			public void onNotificationCountUpdated(int count) {
				// The count is sent as its decimal string; a count of 3 arrives as
				// Support.onNotificationCountUpdated(3) in the tests.
				UnityPlayer.UnitySendMessage(gameObjectName, "onNotificationCountUpdated", String.valueOf(count));
			}
		}, tags == null ? null : Arrays.asList(tags), tierConversationEnabled);
		helpshift.init(apiKey, domain, appId, userId);
		// Stored only after init returns, so if init throws, the previous instance stays.
		sCustomerSupport = helpshift;
	}

	public static void Launch()
	{
		sCustomerSupport.launch();
	}

	public static void Resume()
	{
		sCustomerSupport.resume();
	}

	public static void QueryNotifications()
	{
		sCustomerSupport.queryNotifications();
	}

	public static void SetUserId(String userId)
	{
		sCustomerSupport.setUserId(userId);
	}

	public static void SetUserData(Map<String, String> userData)
	{
		sCustomerSupport.setUserData(userData);
	}
}
