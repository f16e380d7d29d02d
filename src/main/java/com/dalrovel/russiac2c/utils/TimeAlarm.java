package com.dalrovel.russiac2c.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
        String str = paramIntent.getExtras().getString("text");
        AppHelper.notification(paramContext, str);
    }
}
