/*
 * Adapts the Helpshift SDK to the CustomerSupport callbacks. init moves any old lifetime value
 * into the shared preferences, installs the SDK on the UI thread and stores the result as the
 * mInitialized future. Later SDK calls go through runAfterInit, so they run on the UI thread only
 * after that future succeeds; runAfterInit reads mInitialized, which only init sets. launchCore
 * turns the stored lifetime value in cents into a tier and builds the FAQ config with metadata and
 * tags. Notification counts arrive through NotificationCountHandler, and mLaunching makes the next
 * resume refresh them after FAQs were shown.
 */
package com.nordanix.plugins.acustomersupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nordanix.plugins.acustomersupport.util.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Helpshift extends CustomerSupport {

    /**
     * Preferences file holding the install timestamp (seconds) and the migrated lifetime value in
     * cents.
     */
    private static final String GLU_SHARED_PREFS = "glushared";
    private static final String ACS_SHARED_PREFS = "ACustomerSupport";
    private final ACustomerSupportPlatformEnvironment mPlatformEnvironment;
    /**
     * Users whose tier is below this value lose the Contact Us option; 0 never hides it, since
     * tiers start at 0.
     */
    private final int mTierConversationEnabled;
    private final boolean mRequireEmail;
    private final Collection<String> mTags;
    private final XLogger mLog = getXLogger();
    private ListenableFuture<?> mInitialized;
    /**
     * Ascending tier bounds in cents: 0 gives tier 0, 1–4999 tier 1, 5000–9999 tier 2, 10000–49999
     * tier 3, 50000 and up tier 4.
     */
    private static final long[] TIERS = { 1, 5000, 10000, 50000 };

    private long mInstallTimestamp;
    private final String TIMESTAMP_PROPERTY = "install-timestamp";
    private final String LTV_PROPERTY       = "lifetime-value-cents";
    private Handler mCachedHandler;
    private Handler mCachedErrorHandler;
    /**
     * Set once FAQs are shown, so the next resumeCore knows to refresh the notification count.
     */
    private boolean mLaunching;

    public Helpshift(ACustomerSupportPlatformEnvironment platformEnvironment, CustomerSupport.Callbacks callbacks, Collection<String> tags, int tierConversationEnabled) {
        super(callbacks, getXLogger());
        mLog.entry(platformEnvironment, callbacks);
        Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        mPlatformEnvironment = platformEnvironment;
        Preconditions.checkArgument(tierConversationEnabled >= 0, "tierConversationEnabled < 0");
        mTierConversationEnabled = tierConversationEnabled;
        mRequireEmail = true;
        // Tags are copied into a set, so duplicates collapse and a null collection leaves it
        // empty.
        mTags = new HashSet<String>();
        if (tags != null) {
            mTags.addAll(tags);
        }
    }

    private static XLogger getXLogger() {
        return XLoggerFactory.getXLogger(Helpshift.class);
    }

    /**
     * Returns the index of the first bound strictly greater than the value, or TIERS.length past
     * the last; e.g. 5000 is not below 5000 but is below 10000, giving tier 2.
     */
    private static int getUserTier(long lifetimeValueInCents) {
        int i;
        for (i = 0; i < TIERS.length; i++) {
            if (lifetimeValueInCents < TIERS[i]) {
                return i;
            }
        }
        return i;
    }

    public void init(final String apiKey, final String domain, final String appId, final String userId) {
        Preconditions.checkNotNull(apiKey, "apiKey == null");
        Preconditions.checkNotNull(domain, "domain == null");
        Preconditions.checkNotNull(appId, "appId == null");

        // Runs before any read, so readLtv in launchCore sees a value moved from the old
        // preferences.
        migrateLtvInCents();

        final SharedPreferences prefs = getSharedPreferences(GLU_SHARED_PREFS);
        // An absent timestamp reads as 0, which isFirstDayOfPlaying treats as unknown and answers
        // false.
        mInstallTimestamp =  prefs.getLong(TIMESTAMP_PROPERTY, 0);

        mInitialized = AndroidUtils.runFutureOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Install needs the Application, taken from whichever activity is current at the
                // time this runs.
                com.helpshift.Helpshift.install(mPlatformEnvironment.getCurrentActivity().getApplication(), apiKey, domain, appId);

                com.helpshift.Helpshift.clearBreadCrumbs();

                if (!TextUtils.isEmpty(userId)) {
                    com.helpshift.Helpshift.setUserIdentifier(userId);
                }

                // The count is reported synchronously here; onSuccess then also asks for it
                // through the asynchronous handler path.
                int notificationCount = com.helpshift.Helpshift.getNotificationCount();
                updateNotificationCount(notificationCount);
            }
        }, null);

        Futures.addCallback(mInitialized, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                mLog.debug("Helpshift is initialized");
                getNotificationCountAsync();
            }

            @Override
            public void onFailure(Throwable t) {
                mLog.error("Failed to initialize Helpshift", t);
            }
        });
    }

    @Override
    protected void resumeCore() {
        // Only a resume that follows a FAQ launch triggers a refresh; the flag is cleared either
        // way.
        if (mLaunching) {
            // refresh notifications after exiting FAQs.
            getNotificationCountAsync();
        }
        mLaunching = false;
    }

    @Override
    protected void launchCore() {
        final long ltv = readLtv();
        final int userTier = getUserTier(ltv);

        boolean firstDayOfGamePlay = isFirstDayOfPlaying(mInstallTimestamp);
        final Map<String, Object> config = new HashMap<>();
        // Contact Us is hidden only when the tier is below the threshold and no notifications are
        // pending; e.g. threshold 2 and 3000 cents gives tier 1, hidden if the count is 0.
        if (userTier < mTierConversationEnabled && getNotificationCount() <= 0) {
            config.put("enableContactUs", false);
        }

        // add custom meta data, only along with API call.
        Map<String, Object> customMetaData = new HashMap<String, Object>(getUserData());
        // Cents to dollars with two decimals; e.g. 12345 becomes 123.45 and 5 becomes 0.05;
        // dividing by 100 is always exact.
        BigDecimal ltvDollars = BigDecimal.valueOf(ltv).divide(BigDecimal.valueOf(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
        String lifetimeValue = String.valueOf(ltvDollars);
        customMetaData.put("lifetimeValue", lifetimeValue);
        // add HS tags to add to the issue, only along with API call
        ArrayList<String> hsTagsList = new ArrayList<String>();
        hsTagsList.addAll(mTags);
        // Tier tag text such as "tier3" for a 20000-cent user.
        hsTagsList.add(String.format("tier%s", userTier));
        if (firstDayOfGamePlay) {
            hsTagsList.add("isFirstDayOfPlaying");
        }
        // The metadata carries the tags as a String array, so the list is copied into one.
        String[] hsTags = new String[hsTagsList.size()];
        hsTagsList.toArray(hsTags);
        customMetaData.put("hs-tags", hsTags);
        config.put("hs-custom-metadata", customMetaData);
        config.put("requireEmail", mRequireEmail);

        // The config is built on the calling thread now; only showing the FAQs and setting
        // mLaunching wait for init and run on the UI thread.
        runAfterInit(new Runnable() {
            @Override
            public void run() {
                mLog.debug("Launch FAQ with config: {}", config);
                com.helpshift.Helpshift.showFAQs(mPlatformEnvironment.getCurrentActivity(), config);
                mLaunching = true;
            }
        });
    }

    @Override
    protected void queryNotificationsCore() {
        getNotificationCountAsync();
    }

    @Override
    protected void setUserIdCore(final String userId) {
        runAfterInit(new Runnable() {
            @Override
            public void run() {
                // Empty or null IDs are ignored, leaving any earlier identifier in place.
                if (!TextUtils.isEmpty(userId)) {
                    com.helpshift.Helpshift.setUserIdentifier(userId);
                }
            }
        });
    }

    protected void getNotificationCountAsync() {
        runAfterInit(new Runnable() {
            @Override
            public void run() {
                // Handlers are created lazily inside the UI-thread runnable, so they bind to that
                // thread's looper, and are reused for every later query.
                if (mCachedHandler == null) {
                    mCachedHandler = new NotificationCountHandler();
                }
                if (mCachedErrorHandler == null) {
                    mCachedErrorHandler = new Handler();
                }
                com.helpshift.Helpshift.getNotificationCount(mCachedHandler, mCachedErrorHandler);
            }
        });
    }

    private SharedPreferences getSharedPreferences(final String sharedPrefsName ) {
        return mPlatformEnvironment.getCurrentActivity().getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * If init failed, the runnable is dropped without any error reaching the caller.
     */
    private void runAfterInit(final Runnable runnable) {
        Futures.addCallback(mInitialized, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // once fully initted, perform operation on UI thread
                AndroidUtils.runOnUIThread(runnable);
            }

            @Override
            public void onFailure(Throwable t) {
                // no operation
            }
        });
    }

    // Moves the lifetime value from the ACS preferences into the shared Glu preferences.
    private void migrateLtvInCents() {
        final SharedPreferences acsPrefs = getSharedPreferences(ACS_SHARED_PREFS);
        long tempLTV = 0;

        try {
            // A value stored under another type throws ClassCastException, which is logged and
            // treated as 0.
            tempLTV = acsPrefs.getLong("lifetimeValue", 0);
            mLog.debug("Read lifetimeValue from ACS = {}", tempLTV);
        } catch (ClassCastException e) {
            mLog.warn("Failed to read lifetimeValue - ignore", e);
        }

        // Only positive values move; resetting the old key to 0 stops a later init from migrating
        // again and overwriting a newer value.
        if (tempLTV > 0) {
            final SharedPreferences.Editor gluPrefs = getSharedPreferences(GLU_SHARED_PREFS).edit();

            gluPrefs.putLong(LTV_PROPERTY, tempLTV);
            gluPrefs.apply();

            final SharedPreferences.Editor editor = acsPrefs.edit();
            editor.putLong("lifetimeValue", 0);
            editor.apply();
        }
    }

    private long readLtv() {
        final SharedPreferences sharedPreferences = getSharedPreferences(GLU_SHARED_PREFS);
        return sharedPreferences.getLong(LTV_PROPERTY, 0);
    }

    private boolean isFirstDayOfPlaying(long installTimestamp) {
        boolean firstDayOfGamePlay = false;
        // determine if the first day of game play
        // installTimestamp is in seconds, create date for it
        if (installTimestamp != 0) {
            // convert seconds into Java-based milliseconds
            Date installDate = new Date(installTimestamp * 1000);
            Date todayDate = new Date();
            // Whole 24-hour periods since install, not calendar days; e.g. 23 hours ago gives 0
            // (first day) and 25 hours ago gives 1.
            int diff = (int) ((todayDate.getTime() - installDate.getTime()) / (24 * 60 * 60 * 1000));
            if (diff == 0) {
                firstDayOfGamePlay = true;
            }
        }

        return firstDayOfGamePlay;
    }

    private class NotificationCountHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Expects msg.obj to be a Bundle with the count under the int key "value".
            Bundle bundle = (Bundle) msg.obj;
            int count = bundle.getInt("value");
            updateNotificationCount(count);
        }
    }
}
