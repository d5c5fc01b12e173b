// Stand-in for the Facebook Android SDK 3.x web dialogs: a plain Dialog that shows its params with Send and Cancel.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Graph;
import com.facebook.Session;

/**
 * Send (android.R.id.button1) completes with values: the feed's "post_id", stored in Graph's
 * me/feed, or the requests' "request" ID. Cancel (android.R.id.button2) or backing out completes
 * with FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete( Bundle values, FacebookException error );
	}

	public static class BuilderBase<T extends BuilderBase<?>>
	{
		private final Context mContext;
		private final String mAction;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		BuilderBase( Context context, String action, Bundle params )
		{
			mContext = context;
			mAction = action;
			mParams = params == null ? new Bundle() : params;
		}

		@SuppressWarnings( "unchecked" )
		public T setOnCompleteListener( OnCompleteListener listener )
		{
			mListener = listener;
			return (T) this;
		}

		public WebDialog build()
		{
			return new WebDialog( mContext, mAction, mParams, mListener );
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder>
	{
		public RequestsDialogBuilder( Context context, Session session, Bundle params )
		{
			// The Session is ignored here, as it is in the feed builder; the real builders use its
			// token.
			super( context, "apprequests", params );
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder>
	{
		public FeedDialogBuilder( Context context, Session session, Bundle params )
		{
			super( context, "feed", params );
		}
	}

	private final OnCompleteListener mListener;
	private boolean mCompleted;

	private WebDialog( Context context, final String action, final Bundle params, OnCompleteListener listener )
	{
		super( context );
		mListener = listener;
		// Shows the action and params as plain text with two buttons, where the real dialog loads
		// Facebook's web page.
		LinearLayout layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );
		TextView text = new TextView( context );
		text.setText( action + " " + params );
		layout.addView( text );
		Button send = new Button( context );
		send.setId( android.R.id.button1 );
		send.setText( "Send" );
		// Send answers without any network call: a feed post is stored in Graph, and a request
		// only gets a new ID.
		send.setOnClickListener( v -> {
			Bundle values = new Bundle();
			if( "feed".equals( action ) )
			{
				values.putString( "post_id", Graph.addPost( params ) );
			}
			else
			{
				values.putString( "request", Graph.newId() );
			}
			complete( values, null );
		} );
		layout.addView( send );
		Button cancel = new Button( context );
		cancel.setId( android.R.id.button2 );
		cancel.setText( "Cancel" );
		cancel.setOnClickListener( v -> cancel() );
		layout.addView( cancel );
		setContentView( layout );
		setOnCancelListener( d -> complete( null, new FacebookOperationCanceledException( "User canceled the dialog" ) ) );
	}

	private void complete( Bundle values, FacebookException error )
	{
		if( !mCompleted )
		{
			mCompleted = true;
			dismiss();
			if( mListener != null )
			{
				mListener.onComplete( values, error );
			}
		}
	}
}
