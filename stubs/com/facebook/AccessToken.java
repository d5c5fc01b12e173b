// Stand-in for the Facebook Android SDK 3.x: an access token that a Session opens with.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken
{
	final String mToken;
	final List<String> mPermissions;

	private AccessToken( String token, List<String> permissions )
	{
		mToken = token;
		mPermissions = permissions == null ? new ArrayList<String>() : permissions;
	}

	/** The dates and the source are not kept: the stand-in's tokens don't expire. */
	public static AccessToken createFromExistingAccessToken( String accessToken, Date expirationTime, Date lastRefreshTime, Object source, List<String> permissions )
	{
		return new AccessToken( accessToken, permissions );
	}
}
