package com.nordanix.plugins.acustomersupport.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

public class AndroidUtils {

    /** Runs the runnable on the main thread; the future completes with result once it has run. */
    public static <V> ListenableFuture<V> runFutureOnUIThread(Runnable runnable, V result) {
        ListenableFutureTask<V> task = ListenableFutureTask.create(runnable, result);
        runOnUIThread(task);
        return task;
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
