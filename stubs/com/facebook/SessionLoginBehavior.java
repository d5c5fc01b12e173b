// Stand-in for the Facebook Android SDK 3.x: how a Session signs in; the stand-in signs in at once.
package com.facebook;

public enum SessionLoginBehavior
{
	SSO_WITH_FALLBACK
}
