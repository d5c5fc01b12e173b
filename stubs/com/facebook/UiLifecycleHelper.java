// Stand-in for the Facebook Android SDK 3.x: ties the active Session and pending dialogs to the activity's lifecycle.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
	private final Activity mActivity;
	private final Session.StatusCallback mCallback;
	private FacebookDialog.PendingCall mPendingCall;

	public UiLifecycleHelper( Activity activity, Session.StatusCallback callback )
	{
		mActivity = activity;
		mCallback = callback;
	}

	/** Keeps the active Session unless it is closed; else makes one, which loads the cached token. */
	public void onCreate( Bundle savedInstanceState )
	{
		Session session = Session.getActiveSession();
		if( session == null || session.isClosed() )
		{
			session = new Session( mActivity );
			Session.setActiveSession( session );
		}
		session.addCallback( mCallback );
	}

	public void onResume()
	{
		Session session = Session.getActiveSession();
		if( session != null )
		{
			session.addCallback( mCallback );
		}
	}

	public void onPause()
	{
		Session session = Session.getActiveSession();
		if( session != null )
		{
			session.removeCallback( mCallback );
		}
	}

	public void onDestroy()
	{
		onPause();
	}

	/** The Session keeps itself in the device's cache, so nothing more is saved here. */
	public void onSaveInstanceState( Bundle outState )
	{
	}

	public void trackPendingDialogCall( FacebookDialog.PendingCall pendingCall )
	{
		mPendingCall = pendingCall;
	}

	/** Hands the Facebook app's answer to the pending dialog call: an "error" extra fails it. */
	public void onActivityResult( int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback )
	{
		FacebookDialog.PendingCall pendingCall = mPendingCall;
		if( pendingCall == null || pendingCall.getRequestCode() != requestCode )
		{
			return;
		}
		mPendingCall = null;
		Bundle results = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
		String error = results.getString( FacebookDialog.RESULT_ERROR );
		if( error != null )
		{
			callback.onError( pendingCall, new FacebookException( error ), results );
		}
		else
		{
			callback.onComplete( pendingCall, results );
		}
	}
}
