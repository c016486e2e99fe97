package com.elderex.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ElderexBootReceiver extends BroadcastReceiver {

    /**
     * The body is empty, so receiving a broadcast here starts no work by itself.
     */
    public void onReceive(Context context, Intent intent) {
    }
}
