// Stand-in for Google Play services' advertising ID client: only what AJavaTools looks up.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's advertising ID is made once and then kept; the limit-ad-tracking flag is kept
 * beside it, false until the device's settings set it.
 */
public class AdvertisingIdClient
{
	/** Where the device keeps its advertising settings. */
	public static final String PREFS = "advertising-id";
	public static final String KEY_ID = "id";
	public static final String KEY_LIMIT_AD_TRACKING = "limit-ad-tracking";

	public static Info getAdvertisingIdInfo( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
		String id = prefs.getString( KEY_ID, null );
		if( id == null )
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString( KEY_ID, id ).commit();
		}
		return new Info( id, prefs.getBoolean( KEY_LIMIT_AD_TRACKING, false ) );
	}

	public static final class Info
	{
		private final String mId;
		private final boolean mLimitAdTracking;

		Info( String id, boolean limitAdTracking )
		{
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return mId;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return mLimitAdTracking;
		}
	}
}
