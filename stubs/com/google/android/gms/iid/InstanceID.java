// Stand-in for Google Play services' InstanceID: a random token per sender and scope, kept for
// the life of the process, as the provider keeps one per installation.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID instance = new InstanceID();
    private final Map<String, String> tokens = new HashMap<String, String>();

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "/" + scope;
        if (!tokens.containsKey(key)) tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
        return tokens.get(key);
    }
}
