/*
 * Turns a stream URI into a ShoutcastInfo by requesting /7.html on the stream's scheme and
 * authority, cutting out the text between the body tags and handing it to ShoutcastInfo.parse. The
 * connection is always disconnected before any parsing starts. Network and parse failures are each
 * thrown as a MetadataLoadError that carries the URI.
 */
package com.mivorio.dev842139.app1070169;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its Shoutcast server: the 7.html page on the stream's host
 * and port, whose body is one comma-separated line (see ShoutcastInfo.parse).
 */
public class ShoutcastMetadataTask extends MetadataLoader<String, ShoutcastInfo> {

    private static final int TIMEOUT_MS = 10000;

    public ShoutcastMetadataTask(MetadataLoaderCallback<ShoutcastInfo> callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo load(String uri) throws MetadataLoadError {
        String body;
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(uri);
            URL url = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Each timeout is 10 seconds, so a server that stops answering ends in an IOException
            // instead of a loader that never returns.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer 7.html only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new MetadataLoadError(MetadataLoadError.BAD_RESPONSE, uri, "HTTP " + status, null);
            }
            body = readAll(connection.getInputStream());
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well; for a file: URI, for example, the cast to
            // HttpURLConnection fails, and that failure also ends here.
            throw new MetadataLoadError(MetadataLoadError.NOT_READABLE, uri, "Status page not readable", e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        String lower = body.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // This also rejects a closing tag that comes before the opening one: "</body><body>" gives
        // end 0 and start 7.
        if (start < 0 || end < start) {
            throw new MetadataLoadError(MetadataLoadError.BAD_RESPONSE, uri, "No status line", null);
        }
        // From "<html><body>12,1,40,100,9,128,Song</body></html>" only "12,1,40,100,9,128,Song"
        // reaches the parser.
        ShoutcastInfo info = ShoutcastInfo.parse(body.substring(start + "<body>".length(), end));
        if (info == null) {
            throw new MetadataLoadError(MetadataLoadError.MALFORMED, uri, "Malformed status line", null);
        }
        return info;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to exactly one char, so no byte sequence can fail to
            // decode.
            return out.toString("ISO-8859-1");
        }
        finally {
            in.close();
        }
    }
}
