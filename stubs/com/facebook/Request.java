// Stand-in for the Facebook Android SDK 3.x: a Graph request, answered from Graph in memory.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Collections;

import org.json.JSONObject;

public class Request
{
	public interface Callback
	{
		void onCompleted( Response response );
	}

	public interface GraphUserCallback
	{
		void onCompleted( GraphUser user, Response response );
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private Callback mCallback;

	public Request( Session session, String graphPath, Bundle parameters, HttpMethod httpMethod )
	{
		this( session, graphPath, parameters, httpMethod, null );
	}

	public Request( Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback )
	{
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public static Request newMeRequest( Session session, final GraphUserCallback callback )
	{
		return new Request( session, "me", null, HttpMethod.GET, response -> {
			GraphObject graphObject = response.getGraphObject();
			callback.onCompleted( graphObject == null ? null : new GraphUser( graphObject.getInnerJSONObject() ), response );
		} );
	}

	public void setCallback( Callback callback )
	{
		mCallback = callback;
	}

	/** Answers on the main looper. */
	public void executeAsync()
	{
		new Handler( Looper.getMainLooper() ).post( () -> {
			Response response = execute();
			if( mCallback != null )
			{
				mCallback.onCompleted( response );
			}
		} );
	}

	private Response execute()
	{
		// Checks only that the Session is open. Unlike the real SDK, nothing reaches Facebook's
		// service, and a POST to any path other than me/feed fails here instead of being sent.
		if( mSession == null || !mSession.isOpened() )
		{
			return error( "An active access token must be used to query information about the current user." );
		}
		if( mHttpMethod == HttpMethod.POST )
		{
			if( !"me/feed".equals( mGraphPath ) )
			{
				return error( "Unsupported post request: " + mGraphPath );
			}
			if( mParameters == null || mParameters.isEmpty() )
			{
				return error( "The post has no content." );
			}
			String id = Graph.addPost( mParameters );
			return new Response( new GraphObject( new JSONObject( Collections.singletonMap( "id", id ) ) ), null );
		}
		// A GET ignores its parameters and reads the path as it is stored in Graph.
		JSONObject stored = Graph.DATA.get( mGraphPath );
		return stored == null ? error( "Unknown path components: /" + mGraphPath ) : new Response( new GraphObject( stored ), null );
	}

	private static Response error( String message )
	{
		return new Response( null, new FacebookRequestError( message ) );
	}
}
