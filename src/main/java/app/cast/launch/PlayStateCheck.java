/*
 * Runs 5000 ms after a successful launch and asks the device for its play state. It does nothing
 * if a newer playOnCast started within 5000 ms or the launch returned no media control.
 */
package app.cast.launch;

import com.connectsdk.service.capability.MediaPlayer;

class PlayStateCheck implements Runnable {
    final LaunchCallback callback;
    final MediaPlayer.MediaLaunchObject launchObject;

    PlayStateCheck(LaunchCallback callback, MediaPlayer.MediaLaunchObject launchObject) {
        this.callback = callback;
        this.launchObject = launchObject;
    }

    @Override
    public void run() {
        if ((int) System.currentTimeMillis() - CastLauncher.launchStartTime >= 5000
                && launchObject != null && launchObject.mediaControl != null) {
            launchObject.mediaControl.getPlayState(new PlayStateHandler(this));
        }
    }
}
