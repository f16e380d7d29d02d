/*
 * Broadcast receiver that takes the "text" string extra from the delivered intent and passes it
 * with the context to AppHelper.notification.
 */
package com.dalrovel.russiac2c.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String text = intent.getExtras().getString("text");
        AppHelper.notification(context, text);
    }
}
