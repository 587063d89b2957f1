// Stand-in for the Connect SDK (not served by any registry here): only the members that this project calls.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaControl {

    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished }

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    void stop(ResponseListener<Object> listener);

    void getPlayState(PlayStateListener listener);
}
