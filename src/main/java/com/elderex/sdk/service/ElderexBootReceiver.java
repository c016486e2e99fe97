package com.elderex.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderex.sdk.ElderexSDK;

public class ElderexBootReceiver extends BroadcastReceiver {

    /**
     * Registered for BOOT_COMPLETED: starts ElderexService's AFTER_BOOT action, which resumes the
     * last scan type.
     */
    public void onReceive(Context context, Intent intent) {
        ElderexSDK.startFromBoot(context);
    }
}
