// Stand-in for a TV reached through the Connect SDK: no TV can be had here.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays media as a TV does: it requests the URL over HTTP with a User-Agent of its own and reads
 * the body. It keeps what it was asked to play and the bytes it received. Listeners are called on
 * the main thread.
 */
public class StandInTV implements MediaControl, MediaPlayer {
    public static final String USER_AGENT = "StandInTV/1.0 (DLNA renderer)";
    public final List<MediaInfo> played = new ArrayList<>();
    /** The bytes of the latest item. */
    public volatile ByteArrayOutputStream received = new ByteArrayOutputStream();
    public volatile PlayStateStatus state = PlayStateStatus.Unknown;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        played.add(mediaInfo);
        received = bytes;
        state = PlayStateStatus.Unknown;
        new Thread(() -> {
            boolean launched = false;

            try {
                HttpURLConnection request = (HttpURLConnection) new URL(mediaInfo.url).openConnection();
                request.setRequestProperty("User-Agent", USER_AGENT);

                if (request.getResponseCode() / 100 != 2) {
                    throw new Exception("HTTP " + request.getResponseCode());
                }
                launched = true;
                main.post(() -> listener.onSuccess(new MediaLaunchObject(this)));
                InputStream in = request.getInputStream();
                byte[] buffer = new byte[65536];
                int count;

                // Reading ends when the item is stopped or replaced.
                while ((count = in.read(buffer)) > 0 && bytes == received) {
                    bytes.write(buffer, 0, count);
                    setState(bytes, PlayStateStatus.Playing);
                }
                if (bytes.size() == 0) {
                    setState(bytes, PlayStateStatus.Finished);
                }
                request.disconnect();
            } catch (Exception ex) {
                if (launched) {
                    setState(bytes, PlayStateStatus.Finished);
                } else {
                    main.post(() -> listener.onError(new ServiceCommandError(ex.toString())));
                }
            }
        }).start();
    }

    /** Only the latest item sets the state. */
    private void setState(ByteArrayOutputStream bytes, PlayStateStatus newState) {
        if (bytes == received) {
            state = newState;
        }
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        received = new ByteArrayOutputStream();
        main.post(() -> listener.onSuccess(null));
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        PlayStateStatus current = state;
        main.post(() -> listener.onSuccess(current));
    }
}
