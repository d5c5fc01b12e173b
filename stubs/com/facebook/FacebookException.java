// Stand-in for the Facebook Android SDK 3.x: what its calls fail with.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException( String message )
	{
		super( message );
	}
}
