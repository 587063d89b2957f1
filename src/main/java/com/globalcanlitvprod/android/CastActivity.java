/*
 * Reads the cast's extras from the starting intent and passes them to
 * CastLauncher.startCastPlayback. With SyncUserAgent the URL becomes the user-agent server's with
 * this phone's ID. Without a MediaUrl nothing is cast, and a URL starting with "/" first starts
 * LocalMediaService with the same extras.
 */
package com.globalcanlitvprod.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.connectsdk.core.SubtitleInfo;
import com.globalcanlitvprod.android.service.LocalMediaService;

import app.cast.launch.CastLauncher;
import app.cast.launch.DeviceUtils;
import app.cast.launch.ServerUtils;

/**
 * Casts the media item that the intent's extras describe to the connected TV. With SyncUserAgent
 * it casts the user-agent server's page instead, so that the server learns the TV's user agent.
 */
public class CastActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("MediaUrl");
        String subtitle = intent.getStringExtra("Subtitle");
        boolean syncUserAgent = intent.getBooleanExtra("SyncUserAgent", false);

        if (syncUserAgent) {
            url = getString(R.string.app_useragent_server) + "?id=" + DeviceUtils.getDeviceId(this);
        } else if (url == null) {
            return;
        } else if (url.startsWith("/")) {
            // The copy keeps every extra, so the service reads MediaUrl, Headers and UserAgent
            // from it.
            ServerUtils.startService(this, new Intent(intent).setClass(this, LocalMediaService.class));
        }

        // An absent or empty Subtitle extra passes null rather than a SubtitleInfo with an empty
        // URL.
        CastLauncher.startCastPlayback(this, intent.getStringExtra("MediaName"), intent.getStringExtra("Description"),
                intent.getStringExtra("Cover"), url, intent.getStringExtra("Type"),
                subtitle == null || subtitle.isEmpty() ? null : new SubtitleInfo(subtitle),
                intent.getStringExtra("Headers"), intent.getStringExtra("UserAgent"),
                intent.getBooleanExtra("NoSamsung", false), syncUserAgent, 0);
    }
}
