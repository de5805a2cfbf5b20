/*
 * Starts InarisService whenever a broadcast arrives and InarisService.isStarted() reports it is
 * not running; otherwise does nothing.
 */
package de.brilario.inarisservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InarisServiceBootReceiver extends BroadcastReceiver {

    public static final String TAG = "InarisServiceBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!InarisService.isStarted()){
            Intent inarisIntent = new Intent(context, InarisService.class);
            Log.w(TAG, "InarisService was not running !!!");
            context.startService(inarisIntent);
        }

    }
}
