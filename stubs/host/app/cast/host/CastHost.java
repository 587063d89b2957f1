// Stand-in for the Android host: Robolectric runs CastActivity with a stand-in TV connected.
package app.cast.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.StandInTV;
import com.globalcanlitvprod.android.CastActivity;
import com.globalcanlitvprod.android.R;
import com.globalcanlitvprod.android.service.CastCommunicationService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.cast.launch.ServerUtils;

/**
 * Casts each URL of the setting cast.url through CastActivity, one after another, and prints what
 * happens: toasts, dialogs, service starts and stops, what the TV played and received, and at the
 * end the DB prefs. It steps the main looper in step with real time, runs the services that the
 * app starts and destroys those it stops, and clicks the dialog button that cast.click names.
 * With source.dir it serves that folder's files on loopback (source.port) as media sources.
 */
@RunWith(RobolectricTestRunner.class)
public class CastHost {
    public final Properties settings = new Properties(System.getProperties());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public StandInTV tv = new StandInTV();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private int toasts;
    private int dialogs;
    private int played;

    private String setting(String name, String fallback) {
        return settings.getProperty(name, fallback);
    }

    public void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);

            if (key.startsWith("db.") && value.matches("true|false")) {
                editor.putBoolean(key.substring(3), Boolean.parseBoolean(value));
            } else if (key.startsWith("db.")) {
                editor.putString(key.substring(3), value);
            }
        }
        editor.apply();
        String name = setting("tv.name", "Living Room TV");
        CastCommunicationService.connectedDevice = name.isEmpty() ? null : new ConnectableDevice(name, setting("tv.services", "DLNA"), tv);
        UserAgentServer userAgentServer = new UserAgentServer(URI.create(app.getString(R.string.app_useragent_server)).getPort());
        String sourceDir = setting("source.dir", "");
        HttpServer sources = sourceDir.isEmpty() ? null : serveSources(new File(sourceDir), Integer.parseInt(setting("source.port", "8000")));

        try {
            for (String url : setting("cast.url", "").trim().split("\\s+")) {
                cast(url);
            }
            log("DB prefs: " + new TreeMap<>(prefs.getAll()));
        } finally {
            for (Service service : running.values()) {
                service.onDestroy();
            }
            userAgentServer.stop();

            if (sources != null) {
                sources.stop(0);
            }
        }
    }

    private void cast(String url) throws Exception {
        Intent intent = new Intent(app, CastActivity.class)
                .putExtra("MediaName", setting("cast.name", null))
                .putExtra("Description", setting("cast.description", null))
                .putExtra("Cover", setting("cast.cover", null))
                .putExtra("Type", setting("cast.type", null))
                .putExtra("Subtitle", setting("cast.subtitle", null))
                .putExtra("Headers", setting("cast.headers", null))
                .putExtra("UserAgent", setting("cast.useragent", null))
                .putExtra("NoSamsung", setting("cast.nosamsung", "false").equals("true"))
                .putExtra("SyncUserAgent", setting("cast.sync", "false").equals("true"));

        if (!url.isEmpty()) {
            intent.putExtra("MediaUrl", url);
        }
        log("cast: " + url);
        Robolectric.buildActivity(CastActivity.class, intent).setup();
        long last = System.currentTimeMillis();
        long end = last + (long) (Double.parseDouble(setting("cast.seconds", "7")) * 1000);

        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The looper falls 1 ms behind the wall clock each step, so a delayed task that the
            // app times with System.currentTimeMillis never finds less than its delay gone by.
            shadowOf(Looper.getMainLooper()).idleFor(now - last - 1, TimeUnit.MILLISECONDS);
            last = now;
            report();
        }
        byte[] bytes = tv.received.toByteArray();
        StringBuilder hex = new StringBuilder();

        for (int i = 0; i < Math.min(16, bytes.length); i++) {
            hex.append(String.format("%02x ", bytes[i]));
        }
        log("TV received " + bytes.length + " bytes: " + hex + "play state " + tv.state);
    }

    private void report() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);

        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            log("service stopped: " + intent.getComponent().getShortClassName());
            Service service = running.remove(intent.getComponent().getClassName());

            if (service != null) {
                service.onDestroy();
            }
        }
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            log("service started: " + intent.getComponent().getShortClassName() + " for " + intent.getStringExtra("MediaUrl"));

            if (!running.containsKey(className)) {
                running.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create().get());
            }
            // Every start request reaches the service with flags 0 and startId 1, unlike Android,
            // which passes each start request its own new startId, so a service here cannot tell
            // its start requests apart by id.
            running.get(className).onStartCommand(intent, 0, 1);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            log("toast: " + ShadowToast.getTextOfLatestToast());
        }
        while (played < tv.played.size()) {
            MediaInfo info = tv.played.get(played++);
            log("TV plays: " + info.url + " (" + info.mimeType + ") title=" + info.title + " description=" + info.description
                    + " icon=" + info.icon + " subtitle=" + (info.subtitle == null ? null : info.subtitle.url));
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();

        while (dialogs < shown.size()) {
            AlertDialog dialog = (AlertDialog) shown.get(dialogs++);
            log("dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                    + " / " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            CheckBox skip = dialog.findViewById(R.id.skip);

            if (skip != null && setting("cast.skip", "false").equals("true")) {
                skip.performClick();
                log("dialog: skip ticked");
            }
            String click = setting("cast.click", "");

            if (!click.isEmpty()) {
                dialog.getButton(click.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                log("dialog: clicked " + click);
            }
        }
    }

    /** Serves the folder's files; a missing file answers 404. Each request is logged with its headers. */
    private HttpServer serveSources(File dir, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path);
            log("source: GET " + exchange.getRequestURI() + " " + new TreeMap<>(exchange.getRequestHeaders()));

            if (!file.exists()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", ServerUtils.getMimeType(path.substring(path.lastIndexOf('.') + 1)));
            exchange.sendResponseHeaders(200, 0);

            try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(file)) {
                in.transferTo(out);
            }
        });
        server.start();
        return server;
    }
}
