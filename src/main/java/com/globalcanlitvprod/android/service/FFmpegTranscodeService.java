package com.globalcanlitvprod.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's ffmpeg service; the cast code only stops it.
 */
public class FFmpegTranscodeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
