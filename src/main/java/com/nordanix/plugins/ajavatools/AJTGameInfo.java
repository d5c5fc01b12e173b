package com.nordanix.plugins.ajavatools;

import android.content.pm.PackageManager;

/**
 * Facts about the game, read for the application that AJavaTools.init was given.
 */
class AJTGameInfo
{
    /** The game's versionCode from its package, or 0 when the package can't be read. */
    static int getVersionCode()
    {
        try
        {
            return AJavaTools.applicationContext.getPackageManager()
                    .getPackageInfo(AJavaTools.applicationContext.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }
}
