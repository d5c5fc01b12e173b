// Stand-in for the Facebook Android SDK 3.x: the error that a Graph request answers.
package com.facebook;

public class FacebookRequestError
{
	private final String mErrorMessage;

	FacebookRequestError( String errorMessage )
	{
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	@Override
	public String toString()
	{
		return "{FacebookRequestError: " + mErrorMessage + "}";
	}
}
