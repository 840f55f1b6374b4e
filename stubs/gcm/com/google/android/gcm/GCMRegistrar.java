/*
 * Stand-in for Google's GCM client library and push service, which can't be had here. The checks
 * look at this device and manifest for real; register issues a new registration id itself and
 * delivers it to the app's GCMIntentService, as Android would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {}

    /**
     * The GCM library also throws when the Google Services Framework is not installed; this stub
     * checks only the API level.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo declared : info.permissions) {
                    if (permission.equals(declared.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get info of " + context.getPackageName(), e);
        }
        throw new IllegalStateException("Application does not define permission " + permission);
    }

    /**
     * The sender ids are ignored here, unlike in the library, which sends them in its registration
     * request.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", UUID.randomUUID().toString());
        context.startService(intent);
    }
}
