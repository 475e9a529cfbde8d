/*
 * Reacts to any broadcast it receives by opening CallDialog2, copying the broadcast's extras into
 * the launch intent.
 */
package com.syrono.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrono.androiddialer.CallDialog2;

public class IncommingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent dialIntent = new Intent(context, CallDialog2.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        dialIntent.putExtras(intent.getExtras());
        context.startActivity(dialIntent);
    }
}
