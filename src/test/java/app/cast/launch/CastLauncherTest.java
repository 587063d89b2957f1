/*
 * Runs whole cast jobs through CastHost, each built from "key=value" settings over defaults that
 * serve the temporary folder on port 3493 and cast for 3 seconds. The tests then check what
 * StandInTV was asked to play and the bytes it received, along with saved prefs, toasts, dialogs
 * and the host's log. They cover direct play, a local file through port 3489, the proxy on 3490,
 * transcoding on 3491, retries and user-agent sync. One test drives PlayStateCheck alone against
 * CastLauncher.launchStartTime.
 */
package app.cast.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.StandInTV;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.globalcanlitvprod.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import app.cast.host.CastHost;

/**
 * Each job run as the start command runs it: CastActivity under the host, the real services, the
 * stand-in TV, and media sources on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CastLauncherTest {
    static final String SOURCE = "http://127.0.0.1:3493/";
    static final String LOCAL = "http://" + ServerUtils.getLocalAddress();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    /**
     * Defaults go first so that settings passed in replace them, as cast.seconds=5 does in the HLS
     * test.
     */
    CastHost run(CastHost host, String... settings) throws Exception {
        host.settings.setProperty("source.dir", folder.getRoot().getPath());
        host.settings.setProperty("source.port", "3493");
        host.settings.setProperty("cast.seconds", "3");

        for (String setting : settings) {
            host.settings.setProperty(setting.split("=")[0], setting.substring(setting.indexOf('=') + 1));
        }
        host.run();
        return host;
    }

    CastHost run(String... settings) throws Exception {
        return run(new CastHost(), settings);
    }

    byte[] source(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded by size, so each size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(folder.getRoot().toPath().resolve(name), bytes);
        return bytes;
    }

    boolean logged(CastHost host, String start) {
        return host.log.stream().anyMatch(line -> line.startsWith(start));
    }

    @Test
    public void directCastPlaysWithTypeAndDefaultCoverAndSavesTheLaunch() throws Exception {
        source("a.mp4", 1000);
        source("b.mp3", 10);
        // Two space-separated URLs are played in order, and the saved launch is the last one,
        // b.mp3.
        List<MediaInfo> played = run("cast.url=" + SOURCE + "a.mp4 " + SOURCE + "b.mp3", "cast.name=Film").tv.played;

        assertEquals(SOURCE + "a.mp4", played.get(0).url);
        assertEquals("video/mp4", played.get(0).mimeType);
        assertEquals("Film", played.get(0).title);
        assertEquals(app.getString(R.string.app_cover_video), played.get(0).icon);
        // mp3 maps to "audio/mp3" in ServerUtils.getMimeType, which selects the audio cover.
        assertEquals("audio/mp3", played.get(1).mimeType);
        assertEquals(app.getString(R.string.app_cover_audio), played.get(1).icon);
        assertEquals(SOURCE + "b.mp3", prefs.getString("CastPlayer_MediaUrl", null));
        assertEquals("Film", prefs.getString("CastPlayer_MediaName", null));
        assertEquals(app.getString(R.string.app_cover_audio), prefs.getString("CastPlayer_ThumbUrl", null));
    }

    @Test
    public void hiddenMediaInfoShowsTheAppNameAndTypesFollowTheExtension() throws Exception {
        source("c.png", 5);
        source("d.ts", 5);
        // The ?x=1 query does not change the type taken from the .ts extension.
        List<MediaInfo> played = run("cast.url=" + SOURCE + "c.png " + SOURCE + "d.ts?x=1", "db.HideMediaInfo=true",
                "cast.name=Film", "cast.description=About").tv.played;

        assertEquals("image/png", played.get(0).mimeType);
        assertEquals("video/mp2t", played.get(1).mimeType);
        assertEquals(app.getString(R.string.app_name), played.get(1).title);
        assertNull(played.get(1).description);
        assertNull(played.get(1).icon);
    }

    @Test
    public void localFileReachesTheTvThroughPort3489() throws Exception {
        byte[] bytes = source("local.mp4", 200000);
        // A path starting with "/" makes CastActivity start LocalMediaService; 200000 bytes take
        // several 65536-byte chunks.
        String path = folder.getRoot().getPath() + "/local.mp4";
        CastHost host = run("cast.url=" + path);

        assertEquals(LOCAL + ":3489" + path, host.tv.played.get(0).url);
        assertArrayEquals(bytes, host.tv.received.toByteArray());
    }

    @Test
    public void subtitleIsCarriedAndCachedFilesGoWithoutOne() throws Exception {
        source("a.mp4", 10);
        // Created beforehand: it survives a cast that carries a subtitle and is deleted by one
        // that has none.
        File cached = new File(SubtitleFiles.getDirectory(app), "subtitle.srt");
        cached.createNewFile();
        CastHost host = run("cast.url=" + SOURCE + "a.mp4", "cast.subtitle=" + SOURCE + "a.vtt");

        assertEquals(SOURCE + "a.vtt", host.tv.played.get(0).subtitle.url);
        assertTrue(cached.exists());
        run("cast.url=" + SOURCE + "a.mp4");
        assertFalse(cached.exists());
    }

    @Test
    public void withoutTvTheCastErrorIsShown() throws Exception {
        // An empty tv.name is expected to leave no connected TV, so nothing plays and the cast
        // error toast shows.
        CastHost host = run("tv.name=", "cast.url=" + SOURCE + "a.mp4");

        assertEquals(app.getString(R.string.mediaList_CastError), ShadowToast.getTextOfLatestToast());
        assertTrue(host.tv.played.isEmpty());
    }

    @Test
    public void samsungTvPlaysThroughTheProxyWithHeadersAndUserAgent() throws Exception {
        byte[] bytes = source("a.mp4", 100000);
        // A TV named Samsung TV is expected to play through the proxy on 3490, which must pass the
        // cast's headers and user agent on to the source.
        CastHost host = run("tv.name=Samsung TV", "cast.url=" + SOURCE + "a.mp4?token=1",
                "cast.headers=X-Token: abc", "cast.useragent=Agent/1");

        assertEquals(LOCAL + ":3490/a.mp4?token=1", host.tv.played.get(0).url);
        assertArrayEquals(bytes, host.tv.received.toByteArray());
        // The line shows the request as the source saw it: the cast's User-Agent and header, not
        // StandInTV's.
        assertTrue(host.log.stream().anyMatch(line -> line.startsWith("source: GET /a.mp4?token=1")
                && line.contains("User-agent=[Agent/1]") && line.contains("X-token=[abc]")));
    }

    @Test
    public void playlistTypeWithoutExtensionIsAskedForUnderTheProxyPlaylistPath() throws Exception {
        byte[] playlist = "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes();
        Files.write(folder.getRoot().toPath().resolve("live"), playlist);
        // With no extension, type m3u8 sends the TV to "live-new-proxy-playlist.m3u8", and
        // ProxyService strips that suffix to fetch /live from the source.
        CastHost host = run("tv.services=Chromecast", "cast.nosamsung=true", "cast.type=m3u8", "cast.url=" + SOURCE + "live");

        assertEquals(LOCAL + ":3490/live-new-proxy-playlist.m3u8", host.tv.played.get(0).url);
        assertEquals("video/m3u8", host.tv.played.get(0).mimeType);
        assertArrayEquals(playlist, host.tv.received.toByteArray());
    }

    @Test
    public void failedLaunchIsRetriedOnceThroughTheProxyThenStopsTheServices() throws Exception {
        // missing.mp4 is never written, so the source answers an error: the first launch fails and
        // the proxy retry fails too, then the services stop and the player error toast shows.
        CastHost host = run("cast.url=" + SOURCE + "missing.mp4");

        assertEquals(2, host.tv.played.size());
        assertEquals(LOCAL + ":3490/missing.mp4", host.tv.played.get(1).url);
        assertTrue(logged(host, "service stopped: .service.FFmpegTranscodeService"));
        assertTrue(logged(host, "service stopped: .service.LocalMediaService"));
        assertTrue(logged(host, "service stopped: .service.TranscodeService"));
        assertEquals(app.getString(R.string.player_Error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hlsOnDlnaIsTranscodedToMpegTsOnYes() throws Exception {
        folder.newFolder("hls");
        // Builds a real HLS stream in hls/: a 2-second test pattern cut into 1-second segments.
        // ffmpeg must be on the PATH.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-c:v", "mpeg2video", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "hls/index.m3u8")
                .directory(folder.getRoot()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // cast.click=yes answers the transcode dialog, and the longer cast gives ffmpeg time to
        // start.
        CastHost host = run("cast.url=" + SOURCE + "hls/index.m3u8", "cast.click=yes", "cast.seconds=5");

        assertEquals(LOCAL + ":3491/stream.mpeg", host.tv.played.get(0).url);
        assertEquals(0x47, host.tv.received.toByteArray()[0]);
        // The yes answer is saved as TranscodeStatus true.
        assertTrue(prefs.getBoolean("TranscodeStatus", false));
    }

    @Test
    public void transcodeAnswerIsReusedForTheSkippedTvAndKodiIsNeverAsked() throws Exception {
        source("p.m3u8", 30);
        // Two items with the same playlist and cast.skip=true: the transcode dialog, answered no,
        // is expected once, and the second item then plays straight from the source.
        CastHost host = run("cast.url=" + SOURCE + "p.m3u8 " + SOURCE + "p.m3u8", "cast.click=no", "cast.skip=true");

        assertEquals(1, host.log.stream().filter(line -> line.startsWith("dialog: " + app.getString(R.string.convertmessage_Title))).count());
        assertFalse(prefs.getBoolean("TranscodeStatus", true));
        // The answer is tied to the TV by the key that DeviceUtils.toKey makes from its name.
        assertEquals("livingroomtv", prefs.getString("TranscodeDeviceKey", null));
        assertEquals(SOURCE + "p.m3u8", host.tv.played.get(1).url);
        run("tv.name=Kodi (den)", "cast.url=" + SOURCE + "p.m3u8");
        // Still only the one dialog from before, so a TV named Kodi is not asked.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void finishedPlaybackIsRetriedThroughTheProxy() throws Exception {
        // A zero-byte file leaves StandInTV's state Finished, and the 8-second cast lets the check
        // see it and retry through the proxy.
        source("empty.mp4", 0);
        CastHost host = run("cast.url=" + SOURCE + "empty.mp4", "cast.seconds=8");

        assertEquals(LOCAL + ":3490/empty.mp4", host.tv.played.get(1).url);
    }

    @Test
    public void unknownPlayStateAsksAndNoRetries() throws Exception {
        File stall = new File(folder.getRoot(), "stall.mp4");
        // A named pipe with no writer keeps the source from sending any data, which the test
        // expects to leave the play state unknown. mkfifo must be on the PATH.
        assertEquals(0, new ProcessBuilder("mkfifo", stall.getPath()).start().waitFor());
        // cast.click=no answers the play-state dialog.
        CastHost host = run("cast.url=" + SOURCE + "stall.mp4", "cast.click=no", "cast.seconds=8");

        assertTrue(logged(host, "dialog: " + app.getString(R.string.playerstatus_Title)));
        assertEquals(LOCAL + ":3490/stall.mp4", host.tv.played.get(1).url);
    }

    @Test
    public void failedPlayStateQueryAsksAndNoRetries() throws Exception {
        source("a.mp4", 10);
        CastHost host = new CastHost();
        // Every play-state query fails, which should bring up the same dialog as an unknown state.
        host.tv = new StandInTV() {
            @Override
            public void getPlayState(PlayStateListener listener) {
                listener.onError(new ServiceCommandError("no answer"));
            }
        };
        run(host, "cast.url=" + SOURCE + "a.mp4", "cast.click=no", "cast.seconds=8");
        assertTrue(logged(host, "dialog: " + app.getString(R.string.playerstatus_Title)));
        assertEquals(LOCAL + ":3490/a.mp4", host.tv.played.get(1).url);
    }

    @Test
    public void olderCheckDoesNothingOnceANewerLaunchHappened() {
        // An array, so that the anonymous TV can count queries.
        int[] queries = {0};
        StandInTV tv = new StandInTV() {
            @Override
            public void getPlayState(PlayStateListener listener) {
                queries[0]++;
            }
        };
        PlayStateCheck check = new PlayStateCheck(null, new MediaPlayer.MediaLaunchObject(tv));

        // With a launch 2 s back the check skips the query; with one 5 s back it queries once.
        CastLauncher.launchStartTime = (int) System.currentTimeMillis() - 2000;
        check.run();
        assertEquals(0, queries[0]);
        CastLauncher.launchStartTime = (int) System.currentTimeMillis() - 5000;
        check.run();
        assertEquals(1, queries[0]);
    }

    @Test
    public void syncSavesTheTvsUserAgent() throws Exception {
        run("cast.sync=true");

        // The value saved under CastUserAgent- plus the TV's key is the User-Agent that StandInTV
        // sends when it fetches the sync page.
        assertEquals(StandInTV.USER_AGENT, prefs.getString("CastUserAgent-livingroomtv", null));
        assertEquals(app.getString(R.string.synchronized_Completed), ShadowToast.getTextOfLatestToast());
    }
}
