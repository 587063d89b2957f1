/*
 * Each GET of /stream.mpeg on port 3491 starts its own ffmpeg, which reads MediaUrl with the
 * cast's Headers and UserAgent and copies the streams into MPEG-TS on stdout. That stdout goes to
 * the client chunked. When a response ends it kills its process, and onDestroy kills the latest
 * one.
 */
package com.globalcanlitvprod.android.service;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import app.cast.launch.ServerUtils;

/**
 * Serves /stream.mpeg on port 3491: ffmpeg turns the source (HLS) into an MPEG-TS stream, fetching
 * it with the cast's Headers and UserAgent.
 */
public class TranscodeService extends LocalServerService {
    private Process process;

    @Override
    int port() {
        return 3491;
    }

    @Override
    void serve(String path, PrintStream out) throws Exception {
        if (!path.startsWith("/stream.mpeg")) {
            sendStatus(out, "404 Not Found");
            return;
        }
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error"));

        if (headers != null && !headers.isEmpty()) {
            command.add("-headers");
            // Lines are rejoined with CRLF and end in one: "A: 1\nB: 2" becomes "A: 1\r\nB:
            // 2\r\n".
            command.add(String.join("\r\n", headers.split("\r?\n")) + "\r\n");
        }
        if (userAgent != null && !userAgent.isEmpty()) {
            command.add("-user_agent");
            command.add(userAgent);
        }
        command.addAll(List.of("-i", mediaUrl, "-c", "copy", "-f", "mpegts", "pipe:1"));
        Process ffmpeg = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        process = ffmpeg;

        try {
            ServerUtils.sendChunked(out, ServerUtils.getMimeType("mpeg"), ffmpeg.getInputStream());
        } finally {
            // Runs when the client leaves or the stream ends, so no ffmpeg outlives its response.
            ffmpeg.destroy();
        }
    }

    @Override
    public void onDestroy() {
        if (process != null) {
            process.destroy();
        }
        super.onDestroy();
    }
}
