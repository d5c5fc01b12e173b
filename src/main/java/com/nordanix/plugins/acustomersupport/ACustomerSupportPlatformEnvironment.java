package com.nordanix.plugins.acustomersupport;

import android.app.Activity;

/**
 * What the customer-support service needs from the platform it runs on.
 */
public interface ACustomerSupportPlatformEnvironment {
    Activity getCurrentActivity();
}
