/*
 * Starts the connectivity service when this receiver gets a broadcast, and logs instead of failing
 * if starting it throws.
 */
package com.lorberia.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Wearable", "BootReceiver::onReceive() - Starting Wearable Connectivity service on boot.");

        try {
            // The explicit class in the intent means only ConnectivityService is started.
            context.startService(new Intent(context.getApplicationContext(), ConnectivityService.class));
            Log.d("Wearable", "BootReceiver::onReceive() - Starting Wearable Connectivity service started.");
        } catch( Exception ex ) {
            Log.e("Wearable", "BootReceiver::onReceive() - Error Starting Wearable Connectivity service on boot:" + ex);
        }
    }
}
