package com.pridebex.phoneandroid;

import android.os.DropBoxManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;

/** Robolectric's drop box has no service behind it; as on a device, every tag is enabled. */
@Implements(DropBoxManager.class)
public class DropBoxTagsShadow extends ShadowDropBoxManager {
    @Implementation
    protected boolean isTagEnabled(String tag) {
        return true;
    }
}
