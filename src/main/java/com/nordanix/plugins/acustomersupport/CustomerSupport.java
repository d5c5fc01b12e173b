package com.nordanix.plugins.acustomersupport;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;

/**
 * The calls a game makes on a customer-support service. Each hands on to its *Core method, which
 * the service's class implements.
 */
public abstract class CustomerSupport {

    /** Tells the game about the service. */
    public interface Callbacks {
        void onNotificationCountUpdated(int count);
    }

    private final Callbacks mCallbacks;
    private final XLogger mLog;
    private final Map<String, String> mUserData = new HashMap<String, String>();
    private int mNotificationCount;

    protected CustomerSupport(Callbacks callbacks, XLogger log) {
        mCallbacks = callbacks;
        mLog = log;
    }

    public void launch() {
        mLog.entry();
        launchCore();
    }

    public void resume() {
        mLog.entry();
        resumeCore();
    }

    public void queryNotifications() {
        mLog.entry();
        queryNotificationsCore();
    }

    public void setUserId(String userId) {
        mLog.entry(userId);
        setUserIdCore(userId);
    }

    public int getNotificationCount() {
        return mNotificationCount;
    }

    protected void updateNotificationCount(int count) {
        mLog.debug("Notification count: {}", count);
        mNotificationCount = count;
        mCallbacks.onNotificationCountUpdated(count);
    }

    /** The user data that the next launch sends along. */
    public Map<String, String> getUserData() {
        return mUserData;
    }

    public void setUserData(Map<String, String> userData) {
        mUserData.clear();
        mUserData.putAll(userData);
    }

    protected abstract void launchCore();

    protected abstract void resumeCore();

    protected abstract void queryNotificationsCore();

    protected abstract void setUserIdCore(String userId);
}
