/*
 * Sets up shared state from an Android context, then answers static calls for advertising info and
 * a stored lifetime value. init must run first. It keeps the application context that the
 * preference methods use, and it starts a background thread that fetches the advertising ID and
 * opt-out flag through reflection into a future. It also moves run counts from the "ajt"
 * preferences into the shared preferences file. The advertising getters block on that future and
 * fall back to an empty ID and false if the lookup failed.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

///////////////////////////////////////////////////////////////////////////////
//
// AJavaTools: Collection of helper methods.
//
///////////////////////////////////////////////////////////////////////////////

public class AJavaTools
{
    private static final String VERSION                = "2.10.1";
    private static final String GLU_SHARED_PREFS       = "glushared";
    private static final String LTV_PROPERTY           = "lifetime-value-cents";
    private static final XLogger sLog                  = XLoggerFactory.getXLogger(AJavaTools.class);
    /**
     * This flag only limits the version log to the first call; init repeats all its other work on
     * every call.
     */
    private static boolean      didInit                = false;
    static Context              applicationContext     = null;
    /**
     * Each init call replaces this future, so a repeated init starts a new lookup thread and later
     * getters wait on the newest one.
     */
    private static FutureTask<AdvertisingInfo> sAdvertisingIdClientFuture;

    public static void init(boolean debug)
    {
        // Uses the activity that Unity currently exposes as the context.
        init(UnityPlayer.currentActivity, debug);
    }

    public static void init(Context context, boolean debug)
    {
        if(!didInit) sLog.info("AJavaTools Version: {}", VERSION);
        sLog.entry(context, debug);

        // Save off the context to be used from other static methods
        applicationContext = context.getApplicationContext();

        // Look up the advertising ID info in the background via reflection
        sAdvertisingIdClientFuture = new FutureTask<>(new Callable<AdvertisingInfo>()
        {
            @Override
            public AdvertisingInfo call() throws Exception
            {
                // The class is looked up by name, so it is needed only at run time; if it is
                // absent, Class.forName throws inside the future and the getters get the fallback.
                Class<?> aidc = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method m = aidc.getMethod("getAdvertisingIdInfo", Context.class);
                Object aidcInfoObj = m.invoke(null, applicationContext);

                Class<?> aidcInfo = aidcInfoObj.getClass();
                m = aidcInfo.getMethod("getId");
                String advertisingId = (String) m.invoke(aidcInfoObj);

                m = aidcInfo.getMethod("isLimitAdTrackingEnabled");
                boolean optedOut = (boolean) m.invoke(aidcInfoObj);

                return new AdvertisingInfo(advertisingId, optedOut);
            }
        });
        // The lookup runs on its own thread because getAdvertisingIdInfo is a blocking call.
        new Thread(sAdvertisingIdClientFuture).start();

        // Only log the version on the first call
        didInit = true;

        // Migrating from per-game shared prefs to global storage.
        migrateRunCount(applicationContext);
    }

	public static String getAdvertisingId()
    {
        return getAdvertisingIdClientInfo().advertisingId;
    }

    public static boolean getAdvertisingIdOptOutFlag()
    {
        return getAdvertisingIdClientInfo().userOptedOutFromAdvertising;
    }

    private static AdvertisingInfo getAdvertisingIdClientInfo()
    {
        AdvertisingInfo info;
        // get() blocks the caller until the background lookup finishes; any exception, including
        // one thrown inside call(), is caught below.
        try
        {
            info = sAdvertisingIdClientFuture.get();
        }
        catch(Exception e)
        {
            sLog.warn("Failed to get advertising info", e);
            info = new AdvertisingInfo("", false);
        }
        return info;
    }

    /**
     * The value is stored as a long but read back through an int cast, with 0 when nothing has
     * been stored.
     */
    public static void setLifetimeValue(int lifetimeValueInCents) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(LTV_PROPERTY, lifetimeValueInCents).apply();
    }

    public static int getLifetimeValue() {
        SharedPreferences prefs = applicationContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);
        return (int) prefs.getLong(LTV_PROPERTY, 0);
    }

    private static void migrateRunCount(Context context) {
        // Version-specific keys take the current version code as a suffix, so for code 42
        // "runcount-42" moves to "run-count-42".
        String versionCode = String.valueOf(AJTGameInfo.getVersionCode());
        Map<String, String> migrateKeys = new HashMap<>();
        migrateKeys.put("runcount", "run-count");
        migrateKeys.put("runcount-" + versionCode, "run-count-" + versionCode);

        SharedPreferences src = context.getSharedPreferences("ajt", Context.MODE_PRIVATE);
        SharedPreferences dst = context.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);

        for (Map.Entry<String, String> kv : migrateKeys.entrySet()) {
            // Only migrate into empty destinations.
            int sharedValue = dst.getInt(kv.getValue(), 0);
            // A stored 0 counts as empty, so an existing non-zero count is kept and its source key
            // stays in place.
            if (sharedValue == 0) {
                int oldValue = src.getInt(kv.getKey(), 0);
                sLog.debug("Shared storage {} : {}", kv.getValue(), oldValue);

                // The code below assumes the destinations are 0
                dst.edit().putInt(kv.getValue(), oldValue).apply();
                // The source key is dropped once it has been copied, so later runs read 0 from it.
                src.edit().remove(kv.getKey()).apply();
            }
        }
    }
}
