// Stand-in for HMS's HuaweiApiAvailability. The device services cannot be had here: a run or
// test says whether they are there through "available" (they are not, by default).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    public static int available = ConnectionResult.SERVICE_MISSING;
    private static final HuaweiApiAvailability instance = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return instance;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return available;
    }
}
