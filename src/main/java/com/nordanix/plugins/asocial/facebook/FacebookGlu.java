/*
 * Static entry points that Unity calls to reach one shared FacebookImpl, created lazily on the
 * Android UI thread by Init. Until that posted runnable has run, the instance is null, and each
 * method checks for it, logging an error and returning false or an empty string instead of
 * forwarding. Pause and resume also report app deactivation and activation to AppEventsLogger
 * under the given app id. Post and Request copy a Unity-supplied map into a Bundle, and the
 * session-dependent calls also require the active Session to be opened.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookGlu
{
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookGlu.class);
	/**
	 * Assigned only inside the UI-thread runnable posted by Init, so a call made right after Init
	 * on another thread can still find it null.
	 */
	private static FacebookImpl sFacebookImpl = null;
	private static String unityGameObjectName;

	public static void Init(final String unityObjectName)
	{
		sLog.debug("FacebookGlu.Init()");
		
		// A null or empty name leaves the stored name unchanged. On a first call, that means null
		// is passed to FacebookImpl.Init.
		if (unityObjectName != null && !unityObjectName.equals(""))
		{
			unityGameObjectName = unityObjectName;
		}
		
        // This check runs on the calling thread, so two quick Init calls can both post a runnable.
        // The re-check inside the runnable keeps only one instance.
        if (sFacebookImpl == null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The game object name is read when this runnable runs, so a name set by a
					// later Init before then is the one used. A second Init posted before the
					// first ran finds the instance made and keeps it.
					if (sFacebookImpl == null) {
						sFacebookImpl = new FacebookImpl();
						sFacebookImpl.Init(unityGameObjectName);
					}
				}});
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		sLog.debug("onActivityResult( " + requestCode + ", " + resultCode + ", " + (data == null ? "null" : data.getAction()) + " )");
		// Before Init the result is dropped without the error log that the other lifecycle methods
		// write.
		if (sFacebookImpl != null) {
			sFacebookImpl.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onDestroy()
	{
		sLog.debug("FacebookGlu.onDestroy()");
		if (sFacebookImpl == null)
		{
			sLog.error("onDestroy() called before Init()");
		}
		else
		{
			sFacebookImpl.onDestroy();
		}
	}

	public static void onPause(String AppID)
	{
		sLog.debug("FacebookGlu.onPause()");
		if (sFacebookImpl == null)
		{
			sLog.error("onPause() called before Init()");
		}
		else
		{
			sFacebookImpl.onPause();
			// The deactivation event is sent after the instance is paused, and only once Init has
			// created it.
			logAppDeactivate(AppID);
		}
	}

	public static void onResume(String AppID)
	{
		sLog.debug("FacebookGlu.onResume()");
		if (sFacebookImpl == null)
		{
			sLog.error("onResume() called before Init()");
		}
		else
		{
			sFacebookImpl.onResume();
			// The activation event follows the instance's resume. Like pause, it is skipped
			// entirely before Init.
			logAppActivate(AppID);
		}
	}

	private static void logAppDeactivate( String AppID )
	{
		sLog.debug("FacebookGlu.logAppDeactivate(" + AppID + ")");
		AppEventsLogger.deactivateApp(UnityPlayer.currentActivity, AppID);
	}
	
	private static void logAppActivate( String AppID )
	{
		sLog.debug("FacebookGlu.logAppActivate(" + AppID + ")");
		AppEventsLogger.activateApp(UnityPlayer.currentActivity, AppID);
	}
	
	public static boolean IsLoggedIn()
	{
		sLog.debug("FacebookGlu.IsLoggedIn()");
		boolean result = false;
		// Before Init this returns false without consulting the Session.
		if (sFacebookImpl == null)
		{
			sLog.error("IsLoggedIn() called before Init()");
		}
		else
		{
			Session session = Session.getActiveSession();
			result = session.isOpened();
		}
		return result;
	}

	public static void Post(Map params, boolean pop_ups)
	{
		sLog.debug("FacebookGlu.Post( params )");
		// The && evaluates IsLoggedIn only when the instance exists, so the Session is not read
		// before Init.
		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			// Every key and value must be a String, or the casts throw ClassCastException. For
			// example, {"message":"hi"} becomes a Bundle holding message=hi.
			Iterator it = params.entrySet().iterator();
			
			Bundle parameters = new Bundle();
		    while (it.hasNext()) 
		    {
		        Map.Entry pairs = (Map.Entry)it.next();
		        parameters.putString(  (String)pairs.getKey() , (String)pairs.getValue() );
		        
		        if (params != null) {
			        sLog.debug("Key: {} | Value: {}", pairs.getKey(), pairs.getValue());
				}
				
		        // Each copied entry is removed through the iterator, so the caller's map is empty
		        // after a successful call. The map must support removal.
		        it.remove();
		    }
			
			// Post receives the Bundle first and the pop-up flag second.
			sFacebookImpl.Post(parameters,pop_ups);
		}
		else
		{
			sLog.error("Post() called before Init() OR user not logged in.");
		}
	}

	public static void RequestPermission(String permission)
	{
		sLog.debug("FacebookGlu.RequestPermission( " + permission + " )");
		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			sFacebookImpl.RequestPermission(permission);
		}
		else
		{
			sLog.error("RequestPermission() called before Init() OR user not logged in.");
		}

	}

	public static boolean HasPermission(String permission)
	{
		sLog.debug("FacebookGlu.HasPermission( " + permission + " )");
		boolean retval = false;

		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			retval = sFacebookImpl.HasPermission(permission);
		}
		else
		{
			sLog.error("HasPermission() called before Init() OR user not logged in.");
		}
		return retval;
	}

	public static void Request(boolean pop_ups, Map params)
	{
		sLog.debug("FacebookGlu.Request(" + pop_ups + ",params)");
		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			// Same copy-and-empty loop as Post, with the same String cast and removal requirements
			// on the map.
			Iterator it = params.entrySet().iterator();
			
			Bundle parameters = new Bundle();
		    while (it.hasNext()) 
		    {
		        Map.Entry pairs = (Map.Entry)it.next();
		        parameters.putString(  (String)pairs.getKey() , (String)pairs.getValue() );
		        
		        if (params != null) {
			        sLog.debug("Key:" + pairs.getKey() + " | Value:" + pairs.getValue());
				}
				
		        it.remove();
		    }
			
			// The arguments are passed in the opposite order to Post: the flag first, then the
			// Bundle.
			sFacebookImpl.Request(pop_ups,parameters);
		}
		else
		{
			sLog.error("Request() called before Init() OR user not logged in.");
		}
	}

	@Deprecated
	public static void FQLQuery(String FQL)
	{
		// NOT IMPLEMENTED
	}

	public static void Login()
	{
		sLog.debug("FacebookGlu.Login()");
		if (sFacebookImpl == null)
		{
			sLog.error("Login() called before Init()");
		}
		else
		{
			// Login is forwarded only once the instance exists, and it does not require an open
			// session.
			sFacebookImpl.Login();
		}
	}

	public static void Logout()
	{
		sLog.debug("FacebookGlu.Logout()");
		if (sFacebookImpl == null)
		{
			sLog.error("Logout() called before Init()");
		}
		else
		{
			sFacebookImpl.Logout();
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		sLog.debug("FacebookGlu.onSaveInstanceState(" + outState + ")");
        if (sFacebookImpl == null) {
		   sLog.error("onSaveInstanceState() called before Init()");
        }
        else {
        	// outState is handed to the instance unchanged, so it can store its own state in the
        	// Bundle.
        	sFacebookImpl.onSaveInstanceState(outState);
        }
	}

	public static String GetAppID() {
		sLog.debug("FacebookGlu.GetAppID()");
		// When the guard below fails, the caller gets this initial value back instead of an app
		// id.
		String retval = "";
		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			retval = sFacebookImpl.GetAppID();
		}
		else
		{
			sLog.error("GetAppID() called before Init() OR user not logged in.");
		}
		
		return retval;
	}
	
	public static String GetAccessToken() {
		sLog.debug("FacebookGlu.GetAccessToken()");
		// As in GetAppID, this initial value is returned whenever the instance is missing or the
		// session is not opened.
		String retval = "";
		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			retval =  sFacebookImpl.GetAccessToken();
		}
		else
		{
			sLog.error("GetAccessToken() called before Init() OR user not logged in.");
		}
		
		return retval;
	}
	
	public static String GetUserInfo(String key) {
		sLog.debug("FacebookGlu.GetUserInfo( " + key + " )");
		String retval = "";
		if (sFacebookImpl != null && IsLoggedIn()) 
		{
			// The key is forwarded as given. Its lookup and the value returned come from
			// FacebookImpl.GetUserInfo.
			retval = sFacebookImpl.GetUserInfo(key);
		}
		else
		{
			sLog.error("GetUserInfo() called before Init() OR user not logged in.");
		}
		return retval;
	}
}
