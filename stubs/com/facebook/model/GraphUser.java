// Stand-in for the Facebook Android SDK 3.x: a user of the Graph.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject
{
	public GraphUser( JSONObject jsonObject )
	{
		super( jsonObject );
	}

	public String getId()
	{
		return getInnerJSONObject().optString( "id" );
	}

	public String getName()
	{
		return getInnerJSONObject().optString( "name" );
	}

	public String getUsername()
	{
		return getInnerJSONObject().optString( "username" );
	}
}
