// Stand-in for the Facebook Android SDK 3.x: an object of the Graph, around its JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject
{
	private final JSONObject mJSONObject;

	public GraphObject( JSONObject jsonObject )
	{
		mJSONObject = jsonObject;
	}

	public JSONObject getInnerJSONObject()
	{
		return mJSONObject;
	}

	@Override
	public String toString()
	{
		return String.valueOf( mJSONObject );
	}
}
