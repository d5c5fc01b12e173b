// Stand-in for the Facebook Android SDK 3.x: the native share dialog of the Facebook app.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookDialog
{
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String ACTION_SHARE = "com.facebook.katana.SHARE";
	/** What the Facebook app answers in its result's extras. */
	public static final String RESULT_DID_COMPLETE = "didComplete";
	public static final String RESULT_COMPLETION_GESTURE = "completionGesture";
	public static final String RESULT_ERROR = "error";
	private static final int REQUEST_CODE = 0xface;

	public enum ShareDialogFeature
	{
		SHARE_DIALOG
	}

	public interface Callback
	{
		void onError( PendingCall pendingCall, Exception error, Bundle data );

		void onComplete( PendingCall pendingCall, Bundle data );
	}

	public static class PendingCall
	{
		private final int mRequestCode;

		PendingCall( int requestCode )
		{
			mRequestCode = requestCode;
		}

		public int getRequestCode()
		{
			return mRequestCode;
		}
	}

	public static class ShareDialogBuilder
	{
		private final Activity mActivity;
		private final Bundle mParams = new Bundle();

		public ShareDialogBuilder( Activity activity )
		{
			mActivity = activity;
		}

		public ShareDialogBuilder setName( String name )
		{
			mParams.putString( "name", name );
			return this;
		}

		public ShareDialogBuilder setDescription( String description )
		{
			mParams.putString( "description", description );
			return this;
		}

		public ShareDialogBuilder setLink( String link )
		{
			mParams.putString( "link", link );
			return this;
		}

		public ShareDialogBuilder setCaption( String caption )
		{
			mParams.putString( "caption", caption );
			return this;
		}

		public ShareDialogBuilder setPicture( String picture )
		{
			mParams.putString( "picture", picture );
			return this;
		}

		public FacebookDialog build()
		{
			return new FacebookDialog( mActivity, mParams );
		}
	}

	private final Activity mActivity;
	private final Bundle mParams;

	private FacebookDialog( Activity activity, Bundle params )
	{
		mActivity = activity;
		mParams = params;
	}

	/** True only when the Facebook app is installed. */
	public static boolean canPresentShareDialog( Context context, ShareDialogFeature... features )
	{
		try
		{
			// Ignores the features and checks only that the Facebook app is installed. The real
			// check also needs an app version that supports those features.
			context.getPackageManager().getPackageInfo( FACEBOOK_PACKAGE, 0 );
			return true;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}

	/** Starts the Facebook app for a result, which UiLifecycleHelper.onActivityResult resolves. */
	public PendingCall present()
	{
		// Each PendingCall here holds only the fixed request code, so the answer is matched by
		// that code alone.
		mActivity.startActivityForResult( new Intent( ACTION_SHARE ).setPackage( FACEBOOK_PACKAGE ).putExtras( mParams ), REQUEST_CODE );
		return new PendingCall( REQUEST_CODE );
	}

	public static boolean getNativeDialogDidComplete( Bundle result )
	{
		return result.getBoolean( RESULT_DID_COMPLETE );
	}

	public static String getNativeDialogCompletionGesture( Bundle result )
	{
		return result.getString( RESULT_COMPLETION_GESTURE );
	}
}
