// Stand-in for the Facebook Android SDK 3.x Session: signs in on the device itself, as no sign-in service can be had.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The token and permissions are cached on the device, so a Session made later starts as
 * CREATED_TOKEN_LOADED. State changes reach the callbacks posted to the main looper, one at a time.
 */
public class Session
{
	public interface StatusCallback
	{
		void call( Session session, SessionState state, Exception exception );
	}

	public static class OpenRequest
	{
		private final List<String> mPermissions = new ArrayList<String>();
		private StatusCallback mCallback;

		/**
		 * The activity is ignored here, whereas the real OpenRequest starts the login through it.
		 */
		public OpenRequest( Activity activity )
		{
		}

		public OpenRequest setPermissions( String... permissions )
		{
			mPermissions.addAll( Arrays.asList( permissions ) );
			return this;
		}

		public OpenRequest setCallback( StatusCallback callback )
		{
			mCallback = callback;
			return this;
		}

		/**
		 * The behavior is ignored in this stub, which always signs in at once and shows no login
		 * UI.
		 */
		public OpenRequest setLoginBehavior( SessionLoginBehavior loginBehavior )
		{
			return this;
		}
	}

	public static class NewPermissionsRequest
	{
		private final List<String> mPermissions;

		public NewPermissionsRequest( Activity activity, List<String> permissions )
		{
			mPermissions = permissions;
		}
	}

	private static final String CACHE = "facebook-session";
	private static Session sActiveSession;

	private final Context mContext;
	private final String mApplicationId;
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	private final Set<StatusCallback> mCallbacks = new LinkedHashSet<StatusCallback>();
	private final Set<String> mPermissions = new LinkedHashSet<String>();
	private SessionState mState;
	private String mToken;

	/** The app ID comes from the application's meta-data com.facebook.sdk.ApplicationId. */
	public Session( Context context )
	{
		mContext = context.getApplicationContext();
		String applicationId = null;
		try
		{
			Bundle metaData = mContext.getPackageManager().getApplicationInfo( mContext.getPackageName(), PackageManager.GET_META_DATA ).metaData;
			applicationId = metaData == null ? null : metaData.getString( "com.facebook.sdk.ApplicationId" );
		}
		catch( PackageManager.NameNotFoundException e )
		{
		}
		mApplicationId = applicationId;
		mToken = cache().getString( "token", null );
		if( mToken != null )
		{
			mPermissions.addAll( Arrays.asList( TextUtils.split( cache().getString( "permissions", "" ), "," ) ) );
		}
		mState = mToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession()
	{
		return sActiveSession;
	}

	public static void setActiveSession( Session session )
	{
		sActiveSession = session;
	}

	/** Makes a new active Session and opens it, when a token is cached or sign-in may be shown. */
	public static Session openActiveSession( Activity activity, boolean allowLoginUI, StatusCallback callback )
	{
		Session session = new Session( activity );
		setActiveSession( session );
		if( allowLoginUI || session.mState == SessionState.CREATED_TOKEN_LOADED )
		{
			session.openForRead( new OpenRequest( activity ).setCallback( callback ) );
		}
		return session;
	}

	/** Signs in at once: OPENING, then OPENED with the cached token or one made here. */
	public void openForRead( OpenRequest request )
	{
		addCallback( request.mCallback );
		mPermissions.addAll( request.mPermissions );
		setState( SessionState.OPENING );
		// Makes up a random token on the device, where the real Session would have the user sign
		// in through Facebook.
		mHandler.post( () -> {
			if( mToken == null )
			{
				mToken = UUID.randomUUID().toString().replace( "-", "" );
			}
			save();
			setState( SessionState.OPENED );
		} );
	}

	public void open( AccessToken accessToken, StatusCallback callback )
	{
		addCallback( callback );
		mToken = accessToken.mToken;
		mPermissions.addAll( accessToken.mPermissions );
		save();
		setState( SessionState.OPENED );
	}

	/**
	 * Grants the permissions at once without asking the user, unlike the real Session, which shows
	 * a dialog that the user may refuse.
	 */
	public void requestNewPublishPermissions( NewPermissionsRequest request )
	{
		mPermissions.addAll( request.mPermissions );
		save();
		setState( SessionState.OPENED_TOKEN_UPDATED );
	}

	public void closeAndClearTokenInformation()
	{
		mToken = null;
		mPermissions.clear();
		cache().edit().clear().commit();
		setState( SessionState.CLOSED );
	}

	public void addCallback( StatusCallback callback )
	{
		if( callback != null )
		{
			mCallbacks.add( callback );
		}
	}

	public void removeCallback( StatusCallback callback )
	{
		mCallbacks.remove( callback );
	}

	public SessionState getState()
	{
		return mState;
	}

	public boolean isOpened()
	{
		return mState.isOpened();
	}

	public boolean isClosed()
	{
		return mState.isClosed();
	}

	public String getApplicationId()
	{
		return mApplicationId;
	}

	public String getAccessToken()
	{
		return mToken;
	}

	public List<String> getPermissions()
	{
		return Collections.unmodifiableList( new ArrayList<String>( mPermissions ) );
	}

	@Override
	public String toString()
	{
		return "{Session state:" + mState + ", appId:" + mApplicationId + ", permissions:" + mPermissions + "}";
	}

	private void setState( final SessionState state )
	{
		mState = state;
		for( final StatusCallback callback : new ArrayList<StatusCallback>( mCallbacks ) )
		{
			mHandler.post( () -> callback.call( this, state, null ) );
		}
	}

	private SharedPreferences cache()
	{
		return mContext.getSharedPreferences( CACHE, Context.MODE_PRIVATE );
	}

	private void save()
	{
		cache().edit().putString( "token", mToken ).putString( "permissions", TextUtils.join( ",", mPermissions ) ).commit();
	}
}
