/*
 * Fetches the status page that sits next to a live stream and turns its comma-separated body into
 * a StreamMetadata. doInBackground builds the page URL, reads the whole answer through read, pulls
 * out the body text with the BODY pattern, then parses six integer fields and the song title. Any
 * failure along the way gives null instead of an exception.
 */
package com.brilaRia.aghani.hazina.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live Shoutcast stream. execute(url) takes the stream's URL; the server
 * reports on the page /7.html as
 * {@code <body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body>}.
 * The result is null when the page can't be read or parsed.
 */
public class HtmlMetadataTask extends TrackInfoTask<String> {
    /**
     * DOTALL lets the body span several lines, and the greedy group runs to the last closing body
     * tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            // An absolute path replaces the stream URL's path but keeps its scheme, host and port,
            // so a stream on port 8000 under any path gives /7.html on that same host and port.
            URL url = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The server sends this page, not the stream, to a browser only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A hung read would hold up every AsyncTask after it
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String page;
            try {
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }

            Matcher body = BODY.matcher(page);
            if (!body.find()) {
                return null;
            }
            // The song title may itself hold commas
            String[] fields = body.group(1).split(",", 7);
            return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[5]), fields[6]);
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than seven fields throws ArrayIndexOutOfBoundsException and a field that is
            // not a number throws NumberFormatException; both end here as null.
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered before decoding, so a multibyte character split across
            // two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
