/*
 * Sends HTTP GET requests whose headers come from a block of "Name: value" lines, plus an optional
 * User-Agent and Referer. fetch builds its request with connect and returns the body as text or
 * "error", while ProxyService calls connect directly to stream an answer.
 */
package app.cast.launch;

import java.io.InputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GET with the cast's request headers, given as one string of "Name: value" lines.
 */
public class HttpClient {

    /** The body of the answer as text, or "error" when the request fails or answers an error. */
    public String fetch(String url, String headers, String userAgent, String referer) {
        try {
            HttpURLConnection connection = connect(url, headers, userAgent, referer);

            // Integer division keeps only 2xx: 204 / 100 = 2 passes, while 304 and 404 give 3 and
            // 4 and return "error".
            if (connection.getResponseCode() / 100 != 2) {
                return "error";
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            return "error";
        }
    }

    public static HttpURLConnection connect(String url, String headers, String userAgent, String referer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);

        if (headers != null) {
            for (String line : headers.split("\r?\n")) {
                int colon = line.indexOf(':');

                if (colon > 0) {
                    connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        // Set after the header lines, so a non-empty argument replaces a User-Agent line from
        // headers.
        if (userAgent != null && !userAgent.isEmpty()) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (referer != null && !referer.isEmpty()) {
            connection.setRequestProperty("Referer", referer);
        }
        return connection;
    }
}
