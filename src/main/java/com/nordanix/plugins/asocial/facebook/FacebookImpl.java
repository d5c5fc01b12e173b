/*
 * Connects a Unity game to the Facebook Android SDK session API for login, publish-permission
 * requests, feed posts, app-request dialogs, friend lists and user info. Init registers a single
 * instance and builds the SDK UiLifecycleHelper. The host activity must forward its onResume,
 * onPause, onDestroy, onActivityResult and onSaveInstanceState calls here, and these dereference
 * uiHelper, so Init must run first. Every session change is routed through onSessionStateChange,
 * which fetches profile data and asks for publish rights. Results return asynchronously by
 * UnitySendMessage to the game object named at Init, as pipe-separated payloads such as "success|"
 * plus a post id. Static fields hold the pending story and its dialog flag between Post, a
 * permission grant and the publish callbacks.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookImpl
{
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookImpl.class);

	// Instance reference
	public static FacebookImpl mInstance = null;

	// Unity object name
	private static String unityGameObjectName;

	// Facebook vars
	private String mAppID = null;
	/**
	 * Copied from the session on each new opened state and reset by Logout; mAppID becomes an
	 * empty string there rather than null.
	 */
	private String mAccessToken = null;

	// Shared preferences
	private static final String PERMISSIONS = "publish_actions";
	private static final String SHAREDPREF_KEY_ACCESS_TOK = "ACCESS_TOKEN";
	private static final String SHAREDPREF_KEY_ACCESS_EXP = "ACCESS_EXPIRES";
	/**
	 * Private "asocial" preferences opened in Init; only its legacy "access_token" entry is read
	 * and cleared.
	 */
	private static SharedPreferences sprefs;

	// Story data
	private static Bundle mPostFeedBundle = null;
	/**
	 * publishStory resets this when it takes the dialog path, so a later retry of the same story
	 * posts without a dialog.
	 */
	private static boolean mShowFeedDialog = false;

	// Request Dialog
	private static WebDialog mRequestDialog = null;

	// User info
	private HashMap<String, String> mUserInfo = null;
	private boolean mUserInfoRetreivalComplete = false;

	/**
	 * Moves from Login to LoginComplete only if it already holds Login when an opened state
	 * arrives.
	 */
	public static FacebookImpl.States currentState = FacebookImpl.States.Invalid;

	private Bundle mSavedInstanceState;

	private UiLifecycleHelper uiHelper = null;
	private boolean isResumed = false;
	/**
	 * Set just before a publish permission request and read back from saved state in Init;
	 * onSessionStateChange consumes it on OPENED_TOKEN_UPDATED.
	 */
	private boolean pendingPublishReauthorization = false;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	public enum States
	{
		Invalid,
		Login,
		LoginComplete,
		PostFeed,
		PostFeedRequestPermissions,
		PostFeedRequestPermissionsComplete,
		PostFeedComplete
	}

	/**
	 * Lets onSessionStateChange act once per distinct state, because onResume replays the current
	 * state on every resume.
	 */
	private SessionState mPreviousState = null;
	/**
	 * Each session open path in this class passes this callback, so every state change reaches
	 * onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback()
	{
		public void call( Session session, SessionState state, Exception exception )
		{
			onSessionStateChange( session, state, exception );
		}
	};

	private Request.GraphUserCallback userInfoRequestCallback = new Request.GraphUserCallback()
	{
		@Override
		public void onCompleted( GraphUser user, Response response )
		{
			onUserInfoRequestComplete( user, response );
		}
	};

	/**
	 * Fetches one friend list asynchronously and sends it to Unity as "onFriendsListRetreived".
	 * Only "friends" and "invitable_friends" are accepted; any other string throws before a
	 * request is built.
	 */
	private static void getUserFriends( final String requestType )
	{
		sLog.entry( requestType );

		Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		String graphPath;
		if( requestType.equals( "friends" ) )
		{
			params.putString( "fields", "id,name,picture" );
			graphPath = "me/friends";
		}
		else if( requestType.equals( "invitable_friends" ) )
		{
			// With no params the invitable list comes back with the endpoint's default fields, not
			// the id, name and picture asked for above.
			params = null;
			graphPath = "me/invitable_friends";
		}
		else
		{
			throw new IllegalArgumentException( String.format( "Unknown request type: %s", requestType ) );
		}

		Request friendRequest = new Request( session, graphPath, params, HttpMethod.GET, new Request.Callback()
		{
			@Override
			public void onCompleted( Response response )
			{
				try
				{
					// A missing graph object or inner JSON object sends nothing, and a missing
					// "data" key throws JSONException, which is only logged, so Unity gets no
					// message on any failure.
					GraphObject go = response.getGraphObject();
					if( go != null )
					{
						JSONObject jso = go.getInnerJSONObject();
						if( jso != null )
						{
							JSONArray arrayFriends = jso.getJSONArray( "data" );
							if( arrayFriends != null )
							{
								if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
								{
									// The payload is the JSON array text, a pipe and the request
									// type, e.g. [{"id":"1",...}]|friends. The request type has no
									// pipe, so the receiver should split at the last one.
									UnityPlayer.UnitySendMessage( unityGameObjectName, "onFriendsListRetreived", arrayFriends.toString() + "|" + requestType );
								}
							}
						}
					}
				}
				catch( JSONException e )
				{
					sLog.error( e.toString() );
				}
			}
		} );
		// Returns at once; the list only ever reaches Unity through the callback above.
		friendRequest.executeAsync();
	}

	@Deprecated
	public static void FQLQueryToGetFriendsWithApp()
	{
	}

	@Deprecated
	public static void FQLQuery( String query )
	{
	}

	/**
	 * Stores the Unity target and registers this instance. It then either migrates a legacy stored
	 * token into a new session or restores the SDK helper from ASocial's saved state, and logs in
	 * at once if a cached token was loaded.
	 */
	public void Init( String gameObjectName )
	{
		sLog.debug( "FacebookImpl.Init()" );

		unityGameObjectName = gameObjectName;
		mInstance = this;
		sprefs = UnityPlayer.currentActivity.getSharedPreferences( "asocial", Context.MODE_PRIVATE );
		final String access_token = sprefs.getString( "access_token", null );
		if( access_token != null )
		{
			sLog.debug( "FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0" );
			// In this branch uiHelper.onCreate is not called; the session is built by hand on the
			// UI thread instead.
			uiHelper = new UiLifecycleHelper( UnityPlayer.currentActivity, statusCallback );
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					Session session = Session.getActiveSession();
					// The legacy token is cleared only when no session is active yet; otherwise it
					// stays stored and the migration runs again on the next Init.
					if( session == null )
					{
						Session newSession = new Session( UnityPlayer.currentActivity.getApplicationContext() );
						SharedPreferences.Editor editor = sprefs.edit();
						// Cleared before the session opens so the migration cannot repeat after it
						// succeeds.
						editor.putString( "access_token", null );
						editor.commit();

						// Only the token string is known, so the expiry, permissions and other
						// fields are passed as null.
						AccessToken accessToken = AccessToken.createFromExistingAccessToken( access_token, null, null, null, null );
						newSession.open( accessToken, statusCallback );
						Session.setActiveSession( newSession );
					}
				}
			} );
		}
		else
		{
			if( ASocial.mSavedInstanceState != null )
			{
				pendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean( PENDING_PUBLISH_KEY, false );
			}

			uiHelper = new UiLifecycleHelper( UnityPlayer.currentActivity, statusCallback );
			uiHelper.onCreate( ASocial.mSavedInstanceState );
		}

		// Both this line and the check below dereference the active session, so one must exist
		// here. In the migration branch that holds only once the posted runnable has run.
		sLog.debug( "SessionState = " + Session.getActiveSession().getState() );
		// If a cached token was loaded, log in right away
		if( SessionState.CREATED_TOKEN_LOADED == Session.getActiveSession().getState() )
		{
			Login();
		}
	}

	/**
	 * A session that is neither opened nor closed (e.g. CREATED or CREATED_TOKEN_LOADED) is opened
	 * for read with public_profile and user_friends, using single sign-on with a web fallback. An
	 * opened or closed session instead goes through openActiveSession, which builds and activates
	 * a new session with the login UI allowed.
	 */
	public void Login()
	{
		sLog.debug( "FacebookImpl.Login()" );
		// start Facebook Login
		if( !Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed() )
		{
			sLog.debug( "FacebookImpl.Login(), calling Session.getActiveSession().openForRead()" );
			Session.getActiveSession().openForRead( new Session.OpenRequest( UnityPlayer.currentActivity ).setPermissions( "public_profile", "user_friends" )
					.setCallback( statusCallback ).setLoginBehavior( SessionLoginBehavior.SSO_WITH_FALLBACK ) );
		}
		else
		{
			sLog.debug( "FacebookImpl.Login(), calling Session.openActiveSession()" );
			Session.openActiveSession( UnityPlayer.currentActivity, true, statusCallback );
		}
	}

	public void Logout()
	{
		sLog.debug( "FacebookImpl.Logout()" );
		mAppID = "";
		mAccessToken = null;

		if( mUserInfo != null )
		{
			mUserInfo.clear();
		}

		Session session = Session.getActiveSession();
		// Clearing the token means the next Init will not see CREATED_TOKEN_LOADED. Closing also
		// fires statusCallback with a closed state.
		if( !session.isClosed() )
		{
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * popUps is only logged; the apprequests dialog is shown whatever its value.
	 */
	public void Request( boolean popUps, Bundle bundle )
	{
		sLog.debug( "FacebookImpl.Request(" + popUps + ", " + bundle + ")" );
		showDialogWithoutNotificationBar( "apprequests", bundle );
	}

	/**
	 * Does nothing if the permission is already granted. Otherwise it asks for it as a publish
	 * permission on the UI thread, and the grant comes back later as OPENED_TOKEN_UPDATED.
	 */
	public void RequestPermission( String requestedPermission )
	{
		sLog.debug( "FacebookImpl.RequestPermission(" + requestedPermission + ")" );

		final Session session = Session.getActiveSession();
		List<String> permissions = session.getPermissions();

		final List<String> newPermissions = Arrays.asList( new String[] { requestedPermission } );
		if( !isSubsetOf( newPermissions, permissions ) )
		{
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					// Set before the request so the token-update callback finds the flag and
					// publishes any stored story.
					pendingPublishReauthorization = true;
					FacebookImpl.currentState = FacebookImpl.States.PostFeedRequestPermissions;

					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest( UnityPlayer.currentActivity, newPermissions );
					session.requestNewPublishPermissions( newPermissionsRequest );
				}
			} );
		}
	}

	/**
	 * True when the active session's permission list contains this exact name; needs an active
	 * session.
	 */
	public boolean HasPermission( String permission )
	{
		sLog.debug( "FacebookImpl.HasPermission(" + permission + ")" );

		Session session = Session.getActiveSession();
		List<String> permissions = session.getPermissions();

		List<String> requestedPermissions = Arrays.asList( new String[] { permission } );
		return isSubsetOf( requestedPermissions, permissions );
	}

	/**
	 * Stores the story and tries to publish it at once. If the silent post fails, for example for
	 * lack of publish_actions, the bundle stays stored and a later grant publishes it.
	 */
	public void Post( Bundle feedBundle, boolean showDialog )
	{
		sLog.debug( "FacebookImpl.setStoryToPost( " + feedBundle + "," + showDialog + " )" );

		mPostFeedBundle = feedBundle;
		mShowFeedDialog = showDialog;

		if( Session.getActiveSession() != null )
		{
			publishStory();
		}
	}

	/**
	 * Starts an asynchronous /me request; its result arrives in onUserInfoRequestComplete.
	 */
	public void RetreiveUserInfo()
	{
		sLog.debug( "FacebookImpl.RetreiveUserInfo()" );

		mUserInfoRetreivalComplete = false;

		final Session session = Session.getActiveSession();
		final Request request = Request.newMeRequest( session, userInfoRequestCallback );
		request.executeAsync();
	}

	/**
	 * On success it replaces the map's contents and sends an empty success message, after which
	 * Unity reads the fields through GetUserInfo. On failure the payload is the response's string
	 * form.
	 */
	public void onUserInfoRequestComplete( GraphUser user, Response response )
	{
		sLog.debug( "FacebookImpl.OnUserInfoRequestComplete(" + user + " ," + response + ")" );

		FacebookRequestError error = response.getError();
		if( error == null )
		{
			if( mUserInfo == null )
			{
				mUserInfo = new HashMap<String, String>();
			}
			mUserInfo.clear();
			mUserInfo.put( "id", user.getId() );
			mUserInfo.put( "name", user.getName() );
			mUserInfo.put( "username", user.getUsername() );

			if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
			{
				UnityPlayer.UnitySendMessage( unityGameObjectName, "onUserInfoRetreivalSuccess", "" );
			}
		}
		else
		{
			if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
			{
				UnityPlayer.UnitySendMessage( unityGameObjectName, "onUserInfoRetreivalFailed", "" + response );
			}
		}
	}

	/**
	 * Call only after onUserInfoRetreivalSuccess: before the first success the map is null and
	 * this throws, and an unknown key returns null.
	 */
	public String GetUserInfo( String key )
	{
		sLog.debug( "FacebookIml.GetUserInfo( " + key + " )" );
		return mUserInfo.get( key );
	}

	/**
	 * Null until a session first opens, and an empty string after Logout.
	 */
	public String GetAppID()
	{
		sLog.debug( "FacebookImpl.GetAppID()" );
		return mAppID;
	}

	public String GetAccessToken()
	{
		sLog.debug( "FacebookImpl.GetAccessToken()" );
		return mAccessToken;
	}

	/**
	 * Need to override onResume, onPause, onDestroy and onActivityResult so the UiHelper can manage the facebook lifecycle
	 */
	public void onResume()
	{
		sLog.debug( "FacebookImpl.onResume()" );
		// The helper must resume before the state replay below, so the SDK session is active again
		// when it is read.
		uiHelper.onResume();
		isResumed = true;

		Session session = Session.getActiveSession();
		if( session != null && (session.isOpened() || session.isClosed()) )
		{
			// Replays an opened or closed state that may have changed while paused; mPreviousState
			// stops a repeat from being handled twice.
			onSessionStateChange( session, session.getState(), null );
		}
	}

	public void onPause()
	{
		sLog.debug( "FacebookImpl.onPause()" );
		// The helper is paused whatever the session's state, as onResume resumes it each time.
		uiHelper.onPause();
		isResumed = false;
	}

	public void onDestroy()
	{
		sLog.debug( "FacebookImpl.onDestroy()" );
		uiHelper.onDestroy();
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		sLog.debug( "FacebookImpl.onActivityResult()" );
		// The helper finishes pending login and permission activities and routes native
		// share-dialog results to this callback.
		uiHelper.onActivityResult( requestCode, resultCode, data, new FacebookDialog.Callback()
		{

			@Override
			public void onError( FacebookDialog.PendingCall pendingCall, Exception error, Bundle data )
			{
				if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
				{
					UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "error|" + error.toString() );
				}
			}

			@Override
			public void onComplete( FacebookDialog.PendingCall pendingCall, Bundle data )
			{
				// An incomplete dialog, a null gesture or the gesture "cancel" all report
				// "cancelled". Any other gesture reports "success|" plus post_id, which reads
				// "success|null" if the data has none.
				if( FacebookDialog.getNativeDialogDidComplete( data ) )
				{
					if( FacebookDialog.getNativeDialogCompletionGesture( data ) == null || "cancel".equals( FacebookDialog.getNativeDialogCompletionGesture( data ) ) )
					{
						if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
						{
							UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "cancelled" );
						}
					}
					else
					{
						// Success!
						// Get the post Id
						String postId = data.getString( "post_id" );
						if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
						{
							UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "success|" + postId );
						}
					}
				}
				else
				{
					if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
					{
						UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "cancelled" );
					}
				}
			}
		} );
	}

	public void onSaveInstanceState( Bundle outState )
	{
		sLog.debug( "FacebookImpl.onSaveInstanceState()" );
		// The flag is written into outState before the bundle is handed on, so Init can restore it
		// from ASocial's saved state.
		outState.putBoolean( PENDING_PUBLISH_KEY, pendingPublishReauthorization );
		ASocial.SetBundleInstance( outState );
		uiHelper.onSaveInstanceState( outState );
	}

	/*
	 * Facebook implementation methods
	 */
	private boolean isSubsetOf( Collection<String> subset, Collection<String> superset )
	{
		for( String string : subset )
		{
			if( !superset.contains( string ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the app-request web dialog on the UI thread. It reports "cancelled" for a cancel
	 * exception, "failed|" plus the error for any other error and "success" when there is no
	 * error.
	 */
	private void showDialogWithoutNotificationBar( String action, final Bundle params )
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				WebDialog.RequestsDialogBuilder requestsDialogBuilder = new WebDialog.RequestsDialogBuilder( UnityPlayer.currentActivity, Session.getActiveSession(), params )
						.setOnCompleteListener( new WebDialog.OnCompleteListener()
						{
							@Override
							public void onComplete( Bundle values, FacebookException error )
							{
								mRequestDialog = null;

								if( error != null && !(error instanceof FacebookOperationCanceledException) )
								{
									sLog.error( error.toString() );
									if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
									{
										UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookRequestComplete", "failed|" + error.toString() );
									}
								}
								else if( error != null )
								{
									if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
									{
										UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookRequestComplete", "cancelled" );
									}
								}
								else
								{
									if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
									{
										UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookRequestComplete", "success" );
									}
								}
							}
						} );
				mRequestDialog = requestsDialogBuilder.build();
				// Transparent background so only the dialog's own content is drawn over the game.
				mRequestDialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );
				mRequestDialog.show();
			}
		} );
	}

	/**
	 * Uses the native share dialog when the Facebook app can present it, filling each missing
	 * field with an empty string. Otherwise it shows the web feed dialog with the raw bundle.
	 */
	private void publishStoryWithDialog()
	{
		sLog.debug( "FacebookImpl.publishStoryWithDialog( )" );

		final boolean canPresentNativeDialog = FacebookDialog.canPresentShareDialog( UnityPlayer.currentActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG );

		if( canPresentNativeDialog )
		{
			// Reads from a copy, so the stored bundle is left untouched until it is cleared below.
			Bundle params = new Bundle( mPostFeedBundle );

			FacebookDialog.ShareDialogBuilder shareDialogBuilder = new FacebookDialog.ShareDialogBuilder( UnityPlayer.currentActivity );
			shareDialogBuilder.setName( params.getString( "name", "" ) );
			shareDialogBuilder.setDescription( params.getString( "description", "" ) );
			shareDialogBuilder.setLink( params.getString( "link", "" ) );
			shareDialogBuilder.setCaption( params.getString( "caption", "" ) );
			shareDialogBuilder.setPicture( params.getString( "picture", "" ) );
			FacebookDialog shareDialog = shareDialogBuilder.build();
			// Tracking the call lets onActivityResult match the dialog's result to its callback.
			uiHelper.trackPendingDialogCall( shareDialog.present() );
			// The story now belongs to the dialog, so a later grant does not post it again.
			mPostFeedBundle = null;
		}
		else
		{
			UnityPlayer.currentActivity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					// mPostFeedBundle is read when the runnable runs on the UI thread, not when
					// this method is called.
					WebDialog feedDialog = new WebDialog.FeedDialogBuilder( UnityPlayer.currentActivity, Session.getActiveSession(), mPostFeedBundle ).setOnCompleteListener( new WebDialog.OnCompleteListener()
					{
						@Override
						public void onComplete( Bundle values, FacebookException error )
						{
							// Cleared on every outcome, including cancel and error, unlike the
							// silent path, so a web-dialog story is never retried.
							mPostFeedBundle = null;
							FacebookImpl.currentState = FacebookImpl.States.PostFeedComplete;

							if( error == null )
							{
								// When the story is posted, echo the success and the post Id.
								final String postId = values.getString( "post_id" );
								// A result with no error and no post_id means the dialog closed
								// without posting, so it is reported as cancelled.
								if( postId != null )
								{
									if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
									{
										UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "success|" + postId );
									}
								}
								else
								{
									if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
									{
										UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "cancelled" );
									}
								}
							}
							else if( error instanceof FacebookOperationCanceledException )
							{
								if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
								{
									UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "cancelled" );
								}
							}
							else
							{
								if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
								{
									UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "error|" + error.toString() );
								}
							}
						}
					} ).build();
					feedDialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );
					feedDialog.show();
				}
			} );
		}
	}

	/**
	 * POSTs the stored bundle's fields to me/feed with no UI and reports the new post id to Unity.
	 */
	private void publishStoryQuitely()
	{
		sLog.debug( "FacebookImpl.publishStoryQuitely( )" );

		final Request request = new Request( Session.getActiveSession(), "me/feed", mPostFeedBundle, HttpMethod.POST );
		Request.Callback callback = new Request.Callback()
		{
			@Override
			public void onCompleted( Response response )
			{
				sLog.debug( "FacebookImpl.publishStoryQuitely.OnComplete(" + response + ")" );

				FacebookRequestError error = response.getError();
				// On a Graph error a toast is shown and Unity gets the error. The bundle and state
				// stay as they were, so a later grant can still publish the story.
				if( error != null )
				{
					Toast.makeText( UnityPlayer.currentActivity.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT ).show();
					if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
					{
						UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "error|" + error.toString() );
					}
				}
				else
				{
					mPostFeedBundle = null;
					FacebookImpl.currentState = FacebookImpl.States.PostFeedComplete;
					try
					{
						JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
						// On success the Graph response's "id" is the new post's id.
						String postId = graphResponse.getString( "id" );
						if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
						{
							UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookPostFeedComplete", "success|" + postId );
						}
					}
					catch( JSONException ex )
					{
						// The bundle is already cleared here, so a malformed success response is
						// only logged and Unity gets no message.
						sLog.debug( "JSON error " + ex.getMessage() );
					}
				}
			}
		};
		request.setCallback( callback );
		request.executeAsync();
	}

	/**
	 * Picks the dialog or silent path; the flag is consumed so only the first publish after Post
	 * shows a dialog.
	 */
	private void publishStory()
	{
		sLog.debug( "FacebookImpl.publishStory( )" );
		if( mShowFeedDialog )
		{
			mShowFeedDialog = false;
			publishStoryWithDialog();
		}
		else
		{
			publishStoryQuitely();
		}
	}

	/**
	 * Handles every session change. Each distinct state may publish a pending story and, when the
	 * session is open, refreshes the id, token, friend lists and user info and asks for
	 * publish_actions if missing. Unity then gets the state.
	 */
	private void onSessionStateChange( Session session, SessionState state, Exception exception )
	{
		sLog.debug( "FacebookImpl.onSessionStateChange( " + session + "," + state + "," + exception + " )" );

		// Track facebook states
		if( state != SessionState.OPENING && state != SessionState.CLOSED )
		{
			if( currentState == States.Login && session.isOpened() )
			{
				currentState = States.LoginComplete;
			}
		}

		// Repeated states, such as those replayed by onResume, skip all the work below.
		if( !state.equals( mPreviousState ) )
		{
			mPreviousState = state;

			// Set by RequestPermission. When the grant refreshes the token, a story that Post
			// stored is published once.
			if( pendingPublishReauthorization && state.equals( SessionState.OPENED_TOKEN_UPDATED ) )
			{
				pendingPublishReauthorization = false;
				if( mPostFeedBundle != null )
				{
					publishStory();
				}
			}

			// Both OPENED and OPENED_TOKEN_UPDATED land here, so a permission grant also fires the
			// three requests again.
			if( session.isOpened() )
			{
				mAppID = session.getApplicationId();
				mAccessToken = session.getAccessToken();

				getUserFriends( "friends" );
				getUserFriends( "invitable_friends" );
				RetreiveUserInfo();

				// Every new open state asks for publish_actions if missing. That sets
				// pendingPublishReauthorization, so a granted token then publishes a stored story.
				if( !HasPermission( PERMISSIONS ) )
				{
					RequestPermission( PERMISSIONS );
				}
			}

			if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
			{
				// The payload is the state's name, e.g. "OPENED" or "CLOSED_LOGIN_FAILED".
				UnityPlayer.UnitySendMessage( unityGameObjectName, "onFacebookLoginComplete", "" + state );
			}
		}
	}

}
