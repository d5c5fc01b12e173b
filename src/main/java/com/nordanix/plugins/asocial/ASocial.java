package com.nordanix.plugins.asocial;

import android.os.Bundle;

/**
 * Holds the activity's saved state for the social plugins. The game's activity hands it on from
 * onCreate; FacebookImpl reads it on Init and writes it on onSaveInstanceState.
 */
public class ASocial
{
	public static Bundle mSavedInstanceState = null;

	public static void SetBundleInstance( Bundle bundle )
	{
		mSavedInstanceState = bundle;
	}
}
