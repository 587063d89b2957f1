/*
 * Serves this phone's files over HTTP on port 3489, taking the request path as the file's absolute
 * path; missing files get 404.
 */
package com.globalcanlitvprod.android.service;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;

import app.cast.launch.ServerUtils;

/**
 * Serves a file of this phone on port 3489 by its absolute path.
 */
public class LocalMediaService extends LocalServerService {

    @Override
    int port() {
        return 3489;
    }

    @Override
    void serve(String path, PrintStream out) throws Exception {
        // The query is dropped before decoding: "/a/My%20Film.mp4?x=1" opens "/a/My Film.mp4".
        File file = new File(Uri.decode(path.split("\\?")[0]));

        if (!file.isFile()) {
            sendStatus(out, "404 Not Found");
            return;
        }
        String name = file.getName();

        try (InputStream in = new FileInputStream(file)) {
            // A name with no dot gives lastIndexOf -1, so the whole name is taken as the
            // extension.
            ServerUtils.sendChunked(out, ServerUtils.getMimeType(name.substring(name.lastIndexOf('.') + 1)), in);
        }
    }
}
