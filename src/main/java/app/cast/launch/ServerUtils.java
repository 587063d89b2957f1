package app.cast.launch;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;

/**
 * Helpers shared by the launcher and the local servers that the TV plays from.
 */
public class ServerUtils {

    /**
     * The first site-local IPv4 address of an interface that is up and not loopback, which is the
     * LAN the TV shares. Without one, the TV can only be reached on loopback.
     */
    public static String getLocalAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "127.0.0.1";
    }

    /**
     * The MIME type for a file extension. Audio is always "audio/mp3", which the launcher compares
     * against to pick the audio cover.
     */
    public static String getMimeType(String extension) {
        switch (extension.toLowerCase(Locale.ENGLISH)) {
            case "mp3":
                return "audio/mp3";
            case "mpd":
                return "application/dash+xml";
            case "ts":
                return "video/mp2t";
            default:
                String mimetype = URLConnection.guessContentTypeFromName("file." + extension);
                return mimetype != null ? mimetype : "application/octet-stream";
        }
    }

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * Sends an HTTP 200 answer whose body is the stream, chunked. It stops early when the client
     * has gone away.
     */
    public static void sendChunked(PrintStream out, String mimetype, InputStream body) throws IOException {
        out.print("HTTP/1.1 200 OK\r\nContent-Type: " + mimetype + "\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n");
        ChunkedPrintStream chunked = new ChunkedPrintStream(out);
        byte[] buffer = new byte[65536];
        int count;

        while (!chunked.checkError() && (count = body.read(buffer)) > 0) {
            chunked.write(buffer, 0, count);
            chunked.flush();
        }
        chunked.close();
    }
}
