/*
 * Broadcast receiver base that logs each received intent's action and the app's package name, then
 * passes the context to the subclass's startCustomizationService, which decides how the
 * customization service is launched.
 */
package org.cyberix.android.app.lib_customizationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class CustomizationEventListener extends BroadcastReceiver {
    private static final String TAG = "CustomizationEventListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Starting CustomizationService with action: " + intent.getAction() + " for package: " + context.getPackageName());

        startCustomizationService(context);
    }

    public abstract void startCustomizationService(Context context);
}
