// Stand-in for the Helpshift SDK, a customer-support service: only what the plugin calls.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Helpshift
{
	private static final String TAG = "Helpshift";

	/** Opens the FAQ screen; its Intent carries the config under EXTRA_CONFIG. */
	public static final String ACTION_SHOW_FAQS = "com.helpshift.SHOW_FAQS";
	public static final String EXTRA_CONFIG = "config";

	/** The service's unread replies for this user; the example and tests set it. */
	public static volatile int unreadReplies;

	private static Application sApplication;

	public static void install( Application application, String apiKey, String domain, String appId )
	{
		Log.i( TAG, "install " + appId + " at " + domain );
		sApplication = application;
	}

	public static void clearBreadCrumbs()
	{
		Log.i( TAG, "clearBreadCrumbs" );
	}

	public static void setUserIdentifier( String userId )
	{
		Log.i( TAG, "setUserIdentifier " + userId );
	}

	public static int getNotificationCount()
	{
		return sApplication == null ? 0 : unreadReplies;
	}

	/** Answers through success a Message whose obj is a Bundle holding the count as int "value". */
	public static void getNotificationCount( Handler success, Handler error )
	{
		if( sApplication == null )
		{
			error.sendEmptyMessage( 0 );
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt( "value", unreadReplies );
		success.sendMessage( Message.obtain( success, 0, bundle ) );
	}

	public static void showFAQs( Activity activity, Map<String, Object> config )
	{
		Log.i( TAG, "showFAQs " + config );
		activity.startActivity( new Intent( ACTION_SHOW_FAQS ).setPackage( activity.getPackageName() )
				.putExtra( EXTRA_CONFIG, new HashMap<String, Object>( config ) ) );
	}
}
