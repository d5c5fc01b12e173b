// Stand-in for the Facebook Android SDK 3.x: what a Graph request answers.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response( GraphObject graphObject, FacebookRequestError error )
	{
		mGraphObject = graphObject;
		mError = error;
	}

	public GraphObject getGraphObject()
	{
		return mGraphObject;
	}

	public FacebookRequestError getError()
	{
		return mError;
	}

	@Override
	public String toString()
	{
		return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
	}
}
