// Stand-in for the second vendor's mobile services (HMS): the result codes that the app reads.
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
