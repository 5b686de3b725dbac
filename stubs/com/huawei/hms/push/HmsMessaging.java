// Stand-in for HMS's HmsMessaging: it keeps whether push is on.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

public class HmsMessaging {
    private static final HmsMessaging instance = new HmsMessaging();
    public boolean pushOn;

    public static HmsMessaging getInstance(Context context) {
        return instance;
    }

    /**
     * Here the flag changes at once and the returned Task has already succeeded, so it cannot
     * fail.
     */
    public Task<Void> turnOnPush() {
        pushOn = true;
        return new Task<Void>(null, null);
    }

    public Task<Void> turnOffPush() {
        pushOn = false;
        return new Task<Void>(null, null);
    }
}
