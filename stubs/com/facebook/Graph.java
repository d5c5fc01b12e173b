// Stand-in for Facebook's Graph service: the data that Request and WebDialog answer from, held in memory.
package com.facebook;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class Graph
{
	/** Objects by path, such as "me", or "me/friends" with its "data" array; the example and tests fill it. */
	public static final Map<String, JSONObject> DATA = new ConcurrentHashMap<String, JSONObject>();

	private static final AtomicLong sLastId = new AtomicLong( 100000 );

	public static String newId()
	{
		return String.valueOf( sLastId.incrementAndGet() );
	}

	/** Stores the post in the "data" array of me/feed and returns its new ID. */
	public static synchronized String addPost( Bundle params )
	{
		String id = newId();
		Map<String, Object> post = new HashMap<String, Object>();
		for( String key : params.keySet() )
		{
			post.put( key, params.get( key ) );
		}
		post.put( "id", id );
		JSONObject feed = DATA.get( "me/feed" );
		if( feed == null )
		{
			feed = new JSONObject( Collections.singletonMap( "data", new JSONArray() ) );
			DATA.put( "me/feed", feed );
		}
		feed.optJSONArray( "data" ).put( new JSONObject( post ) );
		return id;
	}
}
