// Stand-in for the Facebook Android SDK 3.x: the methods of a Graph request.
package com.facebook;

public enum HttpMethod
{
	GET, POST
}
