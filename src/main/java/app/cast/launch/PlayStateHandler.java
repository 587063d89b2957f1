/*
 * Completes the polling chain started by LaunchCallback. It reaches the saved launch arguments
 * through its PlayStateCheck and, depending on the state, calls CastLauncher.playOrShowError
 * directly or through a dialog listener.
 */
package app.cast.launch;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.globalcanlitvprod.android.R;

/**
 * Acts on the polled play state. Finished goes straight to retry or error. Unknown and failed
 * queries ask the user.
 */
class PlayStateHandler implements MediaControl.PlayStateListener {
    final PlayStateCheck check;

    PlayStateHandler(PlayStateCheck check) {
        this.check = check;
    }

    @Override
    public void onSuccess(MediaControl.PlayStateStatus status) {
        // A Finished state this soon after the launch is taken as a failure: mode 0 retries
        // through the proxy, and mode 1 shows the error.
        if (status == MediaControl.PlayStateStatus.Finished) {
            CastLauncher.playOrShowError(check.callback.activity, check.callback.mediaName, check.callback.description,
                    check.callback.cover, check.callback.url, check.callback.type, check.callback.subtitle,
                    check.callback.headers, check.callback.userAgent, check.callback.mode);
        } else if (status == MediaControl.PlayStateStatus.Unknown && !check.callback.activity.isFinishing()) {
            // ReplayOnYes is handed to DeviceUtils.showDialog and, when invoked, replays the
            // retry-or-error step with the launch's original mode.
            DeviceUtils.showDialog(check.callback.activity, check.callback.activity.getString(R.string.playerstatus_Title),
                    check.callback.activity.getString(R.string.playerstatus_Message),
                    check.callback.activity.getString(R.string.playerstatus_Yes),
                    null, check.callback.activity.getString(R.string.playerstatus_No), new ReplayOnYes(this));
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        // A failed state query is handled like Unknown, as long as the activity is still alive.
        if (!check.callback.activity.isFinishing()) {
            // Shows the same dialog as for Unknown, with ReplayOnError as the listener, which
            // performs the same replay.
            DeviceUtils.showDialog(check.callback.activity, check.callback.activity.getString(R.string.playerstatus_Title),
                    check.callback.activity.getString(R.string.playerstatus_Message),
                    check.callback.activity.getString(R.string.playerstatus_Yes),
                    null, check.callback.activity.getString(R.string.playerstatus_No), new ReplayOnError(this));
        }
    }
}
