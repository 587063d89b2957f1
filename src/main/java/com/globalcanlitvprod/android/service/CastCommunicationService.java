package com.globalcanlitvprod.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.connectsdk.device.ConnectableDevice;

/**
 * Holds the TV that the app is connected to.
 */
public class CastCommunicationService extends Service {

    /** The connected TV, or null when there is none. */
    public static ConnectableDevice connectedDevice;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
