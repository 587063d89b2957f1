/*
 * Routes one media item to the device held in CastCommunicationService.connectedDevice.
 * startCastPlayback picks one of three paths from the device's name, its service type and the URL:
 * play directly after a short delay, play through a local proxy restarted for the item, or play
 * through a local transcoder, possibly after asking the user and remembering the answer per
 * device. Each path ends in playOnCast, which guesses a mime type, stores the item in the "DB"
 * preferences, stops current playback and hands a MediaInfo to launchMedia. A LaunchCallback then
 * watches the outcome and calls playOrShowError, where the mode argument decides between one proxy
 * retry and stopping the local services with an error.
 */
package app.cast.launch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.globalcanlitvprod.android.R;
import com.globalcanlitvprod.android.service.CastCommunicationService;
import com.globalcanlitvprod.android.service.FFmpegTranscodeService;
import com.globalcanlitvprod.android.service.LocalMediaService;
import com.globalcanlitvprod.android.service.ProxyService;
import com.globalcanlitvprod.android.service.TranscodeService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Starts playback of one media item on the device held in
 * CastCommunicationService.connectedDevice. Depending on the device and the URL, it plays the item
 * directly, through a local proxy or through a local transcoder. If playback then fails, it retries
 * once through the proxy.
 */
public class CastLauncher {

    /**
     * Time of the latest playOnCast call, truncated to int. Every launch overwrites it.
     * PlayStateCheck compares it with the current truncated time so that a check scheduled for an
     * older launch is dropped when a newer launch began less than 5000 ms ago. The int subtraction
     * still gives the right gap across wraparound as long as the gap stays under about 24 days.
     */
    static int launchStartTime = 0;

    /**
     * Casts the URL unchanged after 500 ms and passes the caller's syncUserAgent and mode through.
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the UI thread.
     */
    private static void scheduleStreamPlay(final Activity activity, final String mediaName, final String description,
            final String cover, final String url, final String type, final SubtitleInfo subtitle,
            final String headers, final String userAgent, final boolean syncUserAgent, final int mode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String mediaUrl = url;

                if (mediaUrl.startsWith("/")) {
                    mediaUrl = "http://" + ServerUtils.getLocalAddress() + ":3489" + url;
                }

                playOnCast(activity, mediaName, description, cover, mediaUrl, type, subtitle, headers, userAgent, syncUserAgent, mode);
            }
        }, 500);
    }

    /**
     * Restarts the transcoder and casts its output. The service is stopped at once and started
     * again after 500 ms with the item's name, URL, headers and user agent. The fixed stream
     * address on port 3491 is cast at 1000 ms, so the restarted service gets about 500 ms to
     * begin. The cast uses mode 1 and syncUserAgent false, so if this attempt fails the error is
     * shown and no retry follows.
     */
    private static void startTranscodedPlay(final Activity activity, final String mediaName, final String description,
            final String cover, final String url, final String type, final SubtitleInfo subtitle,
            final String headers, final String userAgent) {
        // Stopping before the delayed start means the service is started anew with this item's
        // extras.
        activity.stopService(new Intent(activity, TranscodeService.class));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent transcodeServiceIntent = new Intent(activity, TranscodeService.class);
                transcodeServiceIntent.putExtra("MediaName", mediaName);
                transcodeServiceIntent.putExtra("MediaUrl", url);
                transcodeServiceIntent.putExtra("Headers", headers);
                transcodeServiceIntent.putExtra("UserAgent", userAgent);
                ServerUtils.startService(activity, transcodeServiceIntent);
            }
        }, 500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playOnCast(activity, mediaName, description, cover, "http://" + ServerUtils.getLocalAddress() + ":3491/stream.mpeg",
                        type, subtitle, headers, userAgent, false, 1);
            }
        }, 1000);
    }

    /**
     * Builds the MediaInfo for the item and launches it on the connected device, or shows a toast
     * if no device is connected. The mime type is guessed from the URL path and the type hint. The
     * mode and syncUserAgent values travel unchanged to LaunchCallback.
     */
    public static void playOnCast(final Activity activity, String mediaName, String description, String cover, final String url, String type,
                                  final SubtitleInfo subtitle, final String headers, final String userAgent, boolean syncUserAgent, int mode) {
        // Marks this launch as the newest, so play state checks still pending from earlier
        // launches give up (see PlayStateCheck).
        launchStartTime = (int) System.currentTimeMillis();

        // Stays in force when no rule below matches or when the URL cannot be parsed.
        String mimetype = "video/mp4";
        final SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        ConnectableDevice device = CastCommunicationService.connectedDevice;

        if (device != null && device.isConnected()) {
            try {
                // Only the path is tested, so the query string never affects the match. A
                // malformed URL throws here and leaves the default type.
                String path = new URL(url).getPath();

                if (path.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                    mimetype = ServerUtils.getMimeType("mp3");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
                    mimetype = ServerUtils.getMimeType("gif");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".jpg")
                    || path.toLowerCase(Locale.ENGLISH).endsWith(".jpeg")) {
                    mimetype = ServerUtils.getMimeType("jpg");
                } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
                    mimetype = ServerUtils.getMimeType("png");
                } else if (!path.toLowerCase(Locale.ENGLISH).endsWith(".m3u8") && (type==null || !type.equals("m3u8"))) {
                    if (path.toLowerCase(Locale.ENGLISH).endsWith(".mpd") || (type!=null && type.equals("mpd"))) {
                        mimetype = ServerUtils.getMimeType("mpd");
                    } else if (path.toLowerCase(Locale.ENGLISH).endsWith(".ts")) {
                        mimetype = ServerUtils.getMimeType("ts");
                    }
                } else {
                    mimetype = "video/m3u8";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A missing or empty cover gets a stock image. The audio image is used only when the
            // guessed type is exactly the string "audio/mp3".
            if (cover == null || cover.equals("")) {
                if (mimetype.equals("audio/mp3")) {
                    cover = activity.getString(R.string.app_cover_audio);
                } else {
                    cover = activity.getString(R.string.app_cover_video);
                }
            }

            // Records the item under CastPlayer_ keys in the DB preferences. The stored URL keeps
            // its spaces; only the copy sent to the device gets %20.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("CastPlayer_MediaName", mediaName);
            editor.putString("CastPlayer_ThumbUrl", cover);
            editor.putString("CastPlayer_MediaUrl", url);
            editor.putString("CastPlayer_Headers", headers);
            editor.putString("CastPlayer_UserAgent", userAgent);
            // The subtitle list is copied as it is, with an empty JSON array when none is saved.
            editor.putString("CastPlayer_SubtitleFiles", prefs.getString("SubtitleList", "[]"));
            editor.apply();

            final String coverfile = cover;
            final MediaInfo mediaInfo;

            // With no subtitle, the three subtitle files in the subtitle directory are deleted,
            // unless the directory lookup returned "error".
            if (subtitle == null) {
                String dirPath = SubtitleFiles.getDirectory(activity);

                if (!dirPath.equals("error")) {
                    SubtitleFiles.delete(dirPath + "/subtitle.raw");
                    SubtitleFiles.delete(dirPath + "/subtitle.srt");
                    SubtitleFiles.delete(dirPath + "/subtitle.vtt");
                }

                // With HideMediaInfo set, the device sees only the app name as the title, with no
                // description or icon. Spaces in the URL become %20; no other character is
                // escaped.
                if (prefs.getBoolean("HideMediaInfo", false)) {
                    mediaInfo = new MediaInfo.Builder(url.replace(" ", "%20"), mimetype)
                            .setTitle(activity.getString(R.string.app_name)).build();
                } else {
                    mediaInfo = new MediaInfo.Builder(url.replace(" ", "%20"), mimetype)
                            .setTitle(mediaName).setDescription(description).setIcon(cover).build();
                }
            } else {
                if (prefs.getBoolean("HideMediaInfo", false)) {
                    mediaInfo = new MediaInfo.Builder(url.replace(" ", "%20"), mimetype)
                            .setTitle(activity.getString(R.string.app_name)).setSubtitleInfo(subtitle).build();
                } else {
                    mediaInfo = new MediaInfo.Builder(url.replace(" ", "%20"), mimetype)
                            .setTitle(mediaName).setDescription(description).setIcon(cover).setSubtitleInfo(subtitle).build();
                }
            }

            final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

            if (mediaControl != null) {
                // Current playback is stopped first. The launch follows whether stop succeeds or
                // fails, so a device that rejects stop still receives the new item.
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        launchMedia(activity, mediaInfo, mediaName, description, coverfile, url, type, subtitle, headers, userAgent, syncUserAgent, mode);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        launchMedia(activity, mediaInfo, mediaName, description, coverfile, url, type, subtitle, headers, userAgent, syncUserAgent, mode);
                    }
                });
            } else {
                // A device without media control has nothing to stop, so the launch runs at once
                launchMedia(activity, mediaInfo, mediaName, description, coverfile, url, type, subtitle, headers, userAgent, syncUserAgent, mode);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts the proxy and casts the item through it on port 3490, using the same timing as the
     * transcoder: the service starts at 500 ms and the cast follows at 1000 ms. The cast always
     * uses mode 1 and syncUserAgent false, so a failed proxy attempt ends in the error message and
     * is not retried.
     */
    private static void startProxyPlay(final Activity activity, final String mediaName, final String description,
            final String cover, final String url, final String type, final SubtitleInfo subtitle,
            final String headers, final String userAgent) {
        activity.stopService(new Intent(activity, ProxyService.class));
        // Stays empty if the URL is malformed, and the proxy address is then cast with no path.
        String downloadFile = "";

        try {
            // A playlist type without the .m3u8 extension is served under a proxy playlist path
            if (!url.contains(".m3u8") && type != null && type.equals("m3u8")) {
                URL sourceUrl = new URL(url);
                String downloadUrl = sourceUrl.getProtocol() + "://" + sourceUrl.getHost();

                // getPort() returns -1 when the URL has no explicit port, so in that case the
                // default port is left implicit.
                if (sourceUrl.getPort() != -1) {
                    downloadUrl += ":" + sourceUrl.getPort();
                }

                downloadUrl += sourceUrl.getPath() + "-new-proxy-playlist.m3u8";

                if (sourceUrl.getQuery() != null) {
                    downloadUrl += "?" + sourceUrl.getQuery();
                }

                downloadFile = new URL(downloadUrl).getFile();
            } else {
                // getFile() keeps both path and query, so the proxy is asked for the same path and
                // query as the source.
                downloadFile = new URL(url).getFile();
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        final String fileName = downloadFile;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent proxyServiceIntent = new Intent(activity, ProxyService.class);
                proxyServiceIntent.putExtra("MediaName", mediaName);
                proxyServiceIntent.putExtra("MediaUrl", url);
                proxyServiceIntent.putExtra("Headers", headers);
                proxyServiceIntent.putExtra("UserAgent", userAgent);
                ServerUtils.startService(activity, proxyServiceIntent);
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playOnCast(activity, mediaName, description, cover, "http://" + ServerUtils.getLocalAddress() + ":3490" + fileName,
                        type, subtitle, headers, userAgent, false, 1);
            }
        }, 1000);
    }

    /**
     * Entry point. It requires a connected device and otherwise shows a toast. nosamsung forces
     * the proxy for any http or https URL, whatever the device's name.
     */
    public static void startCastPlayback(final Activity activity, String mediaName, String description, final String cover, final String url,
                                         String type, final SubtitleInfo subtitle, final String headers, final String userAgent,
                                         boolean nosamsung, boolean syncUserAgent, int mode) {
        final SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        boolean useProxy = false;

        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            String friendlyName = "Unknown";

            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null) {
                // A device with no friendly name is handled under the name "Unknown".
                friendlyName = CastCommunicationService.connectedDevice.getFriendlyName();
            }

            // The proxy is possible only for http or https URLs. It is chosen when the friendly
            // name, lower-cased in the default locale, contains a fixed vendor string, or when the
            // caller sets nosamsung.
            if ((friendlyName.toLowerCase().contains("samsung") || nosamsung) && (url.startsWith("http://") || url.startsWith("https://"))) {
                useProxy = true;
            }

            // Transcoding is considered only for HLS items (the URL contains .m3u8 or the type is
            // "m3u8"), on a device whose connected service names are exactly "DLNA" and whose
            // friendly name does not start with a fixed prefix.
            if (CastCommunicationService.connectedDevice.getConnectedServiceNames().equals("DLNA") && !friendlyName.toLowerCase(Locale.ENGLISH).startsWith("kodi (")
                    && (url.contains(".m3u8") || (type!=null && type.equals("m3u8")))) {
                // The device is identified by DeviceUtils.toKey of its friendly name and compared
                // with the key saved when the user ticked the skip box.
                final String deviceKey = DeviceUtils.toKey(friendlyName);
                String savedDeviceKey = prefs.getString("TranscodeDeviceKey", "");

                // The dialog appears unless this device's key is the saved one. A matching device
                // skips the dialog and reuses the stored TranscodeStatus. Only one key is kept, so
                // ticking skip for another device replaces it.
                if (savedDeviceKey != null && !savedDeviceKey.equals(deviceKey)) {
                    // The proxy decision is copied into a final local so the No listener can read
                    // it later.
                    final boolean final_useProxy = useProxy;

                    DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes stores TranscodeStatus as true, which a remembered device reuses
                            // later, and then starts transcoding.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("TranscodeStatus", true);
                            editor.apply();
                            startTranscodedPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent);
                        }
                    };
                    DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No stores false and falls back to the proxy or direct path chosen
                            // above.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("TranscodeStatus", false);
                            editor.apply();
                            if (final_useProxy) {
                                startProxyPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent);
                            } else {
                                scheduleStreamPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent, syncUserAgent, mode);
                            }
                        }
                    };

                    AlertDialog.Builder dialogBox = new AlertDialog.Builder(activity);
                    dialogBox.setView(R.layout.dialog_checkbox);
                    dialogBox.setTitle(activity.getString(R.string.convertmessage_Title));
                    dialogBox.setMessage(activity.getString(R.string.convertmessage_Message));
                    dialogBox.setPositiveButton(activity.getString(R.string.convertmessage_Yes), listenerYes);
                    dialogBox.setNegativeButton(activity.getString(R.string.convertmessage_No), listenerNo);
                    AlertDialog showDialog = dialogBox.create();
                    showDialog.show();

                    // The lookup comes after show() because the dialog's custom view exists only
                    // once it has been shown. If the box is not found, the skip option simply has
                    // no effect.
                    CheckBox checkBox = showDialog.findViewById(R.id.skip);

                    if (checkBox != null) {
                        // The box writes the preference on every toggle, whichever button is
                        // pressed afterwards. Ticking saves this device's key; unticking clears it
                        // to "".
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = prefs.edit();

                                if (isChecked) {
                                    editor.putString("TranscodeDeviceKey", deviceKey);
                                } else {
                                    editor.putString("TranscodeDeviceKey", "");
                                }
                                editor.apply();
                            }
                        });
                    }
                } else {
                    // For a remembered device the stored choice decides, and transcoding takes
                    // precedence over the proxy.
                    if (prefs.getBoolean("TranscodeStatus", false)) {
                        startTranscodedPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent);
                    } else if (useProxy) {
                        startProxyPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent);
                    } else {
                        scheduleStreamPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent, syncUserAgent, mode);
                    }
                }
            } else if (useProxy) {
                startProxyPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent);
            } else {
                scheduleStreamPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent, syncUserAgent, mode);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Final step of a launch. It checks the connection again, because it may run later from stop's
     * callback, and then plays with looping off. If the device has no MediaPlayer capability,
     * nothing is played and no message is shown.
     */
    private static void launchMedia(final Activity activity, final MediaInfo mediaInfo, final String mediaName, final String description,
            final String cover, final String url, final String type, final SubtitleInfo subtitle,
            final String headers, final String userAgent, final boolean syncUserAgent, final int mode) {
        final SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            final MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);

            if (mediaPlayer != null) {
                // LaunchCallback keeps every argument of the item, so the retry or error step can
                // replay the same launch.
                mediaPlayer.playMedia(mediaInfo, false, new LaunchCallback(syncUserAgent, activity, prefs, mediaName,
                        description, cover, url, type, subtitle, headers, userAgent, mode));
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
        }
    }

    static void playOrShowError(Activity activity, String mediaName, String description, String cover, String url,
                                String type, SubtitleInfo subtitle, String headers, String userAgent, int mode) {
        // Mode 0 retries once through the proxy, which replays with mode 1
        if (mode == 0) {
            startProxyPlay(activity, mediaName, description, cover, url, type, subtitle, headers, userAgent);
        } else {
            // Any mode other than 0 stops all four local services that may be serving the item,
            // then shows the player error.
            activity.stopService(new Intent(activity, FFmpegTranscodeService.class));
            activity.stopService(new Intent(activity, LocalMediaService.class));
            activity.stopService(new Intent(activity, ProxyService.class));
            activity.stopService(new Intent(activity, TranscodeService.class));
            Toast.makeText(activity, activity.getString(R.string.player_Error), Toast.LENGTH_LONG).show();
        }
    }
}
