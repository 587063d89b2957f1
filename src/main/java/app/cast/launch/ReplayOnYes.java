package app.cast.launch;

import android.content.DialogInterface;

/**
 * Dialog listener for the Unknown play state. It runs the same retry-or-error step with the
 * launch's original mode.
 */
class ReplayOnYes implements DialogInterface.OnClickListener {
    final PlayStateHandler handler;

    ReplayOnYes(PlayStateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        CastLauncher.playOrShowError(handler.check.callback.activity, handler.check.callback.mediaName, handler.check.callback.description,
                handler.check.callback.cover, handler.check.callback.url, handler.check.callback.type, handler.check.callback.subtitle,
                handler.check.callback.headers, handler.check.callback.userAgent, handler.check.callback.mode);
    }
}
