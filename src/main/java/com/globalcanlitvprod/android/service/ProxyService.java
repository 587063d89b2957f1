package com.globalcanlitvprod.android.service;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.cast.launch.HttpClient;
import app.cast.launch.ServerUtils;

/**
 * Serves the source on port 3490: each path and query is fetched from the origin of MediaUrl
 * with the cast's Headers and UserAgent. A proxy playlist path is fetched without its suffix.
 */
public class ProxyService extends LocalServerService {

    @Override
    int port() {
        return 3490;
    }

    @Override
    void serve(String path, PrintStream out) throws Exception {
        URL source = new URL(mediaUrl);
        String origin = source.getProtocol() + "://" + source.getHost() + (source.getPort() != -1 ? ":" + source.getPort() : "");
        HttpURLConnection connection = HttpClient.connect(origin + path.replaceFirst("-new-proxy-playlist\\.m3u8(\\?|$)", "$1"),
                headers, userAgent, null);
        int status;

        try {
            status = connection.getResponseCode();
        } catch (Exception ex) {
            status = 502;
        }
        if (status / 100 != 2) {
            sendStatus(out, status + " Source Error");
            return;
        }
        String mimetype = connection.getContentType();

        try (InputStream in = connection.getInputStream()) {
            ServerUtils.sendChunked(out, mimetype != null ? mimetype : "application/octet-stream", in);
        }
    }
}
