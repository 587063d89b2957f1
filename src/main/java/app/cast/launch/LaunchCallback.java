/*
 * Receives the device's answer to a play request and keeps a copy of the launch's arguments, so a
 * later step can replay the same item. On success it either fetches a user agent in the background
 * or schedules a play state check 5000 ms later. On failure it calls CastLauncher.playOrShowError,
 * except during a user agent sync.
 */
package app.cast.launch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.globalcanlitvprod.android.R;
import com.globalcanlitvprod.android.service.CastCommunicationService;

final class LaunchCallback implements MediaPlayer.LaunchListener {

    /**
     * When true, the launch exists only to fetch a user agent, so both the retry and the play
     * check are skipped.
     */
    final boolean syncUserAgent;
    final Activity activity;
    final SharedPreferences prefs;
    final String mediaName;
    final String description;
    final String cover;
    final String url;
    final String type;
    final SubtitleInfo subtitle;
    final String headers;
    final String userAgent;
    final int mode;

    LaunchCallback(boolean syncUserAgent, Activity activity, SharedPreferences prefs,
                   String mediaName, String description, String cover, String url, String type, SubtitleInfo subtitle,
                   String headers, String userAgent, int mode) {
        this.syncUserAgent = syncUserAgent;
        this.activity = activity;
        this.prefs = prefs;
        this.mediaName = mediaName;
        this.description = description;
        this.cover = cover;
        this.url = url;
        this.type = type;
        this.subtitle = subtitle;
        this.headers = headers;
        this.userAgent = userAgent;
        this.mode = mode;
    }

    @Override
    public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
        if (syncUserAgent) {
            // The network fetch runs on a new thread; only the toast is posted back to the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String friendlyName = "Unknown";

                        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null) {
                            friendlyName = CastCommunicationService.connectedDevice.getFriendlyName();
                        }

                        // Asks a server, whose base URL comes from a string resource, for this
                        // phone's user agent by device id. A reply of "error" is treated as a
                        // failure.
                        String myUserAgent = new HttpClient().fetch(activity.getString(R.string.app_useragent_server)
                                + "return.php?id=" + DeviceUtils.getDeviceId(activity), null, null, null);

                        if (!myUserAgent.equals("error")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stored per device under "CastUserAgent-" followed by the key of the
                            // friendly name, or the key of "Unknown" when no name is available.
                            editor.putString("CastUserAgent-" + DeviceUtils.toKey(friendlyName), myUserAgent);
                            editor.apply();
                        }

                        // The completion toast appears even when the reply was "error"; only an
                        // exception prevents it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.synchronized_Completed), Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } else {
            // The delay matches the 5000 ms threshold in PlayStateCheck, so this launch's check
            // runs unless a newer launch has started meanwhile.
            new Handler().postDelayed(new PlayStateCheck(this, mediaLaunchObject), 5000);
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        if (!syncUserAgent) {
            CastLauncher.playOrShowError(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent, mode);
        }
    }
}
