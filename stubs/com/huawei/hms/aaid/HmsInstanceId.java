// Stand-in for HMS's HmsInstanceId: a random id and a random token per app id and scope, kept
// until they are deleted.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HmsInstanceId {
    private static final HmsInstanceId instance = new HmsInstanceId();
    private String aaid;
    private final Map<String, String> tokens = new HashMap<String, String>();

    public static HmsInstanceId getInstance(Context context) {
        return instance;
    }

    public synchronized Task<AAIDResult> getAAID() {
        if (aaid == null) aaid = UUID.randomUUID().toString();
        return new Task<AAIDResult>(new AAIDResult(aaid), null);
    }

    public synchronized void deleteAAID() throws ApiException {
        aaid = null;
    }

    /**
     * Unlike HMS, whose getToken asks its server, blocks and throws ApiException on failure, this
     * stub answers at once and never throws.
     */
    public synchronized String getToken(String appId, String scope) throws ApiException {
        String key = appId + "/" + scope;
        if (!tokens.containsKey(key)) tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
        return tokens.get(key);
    }

    public synchronized void deleteToken(String appId, String scope) throws ApiException {
        tokens.remove(appId + "/" + scope);
    }
}
