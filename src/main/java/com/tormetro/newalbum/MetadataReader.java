/*
 * read resolves the status page against the stream uri, joins its lines into one string, cuts out
 * the text between <body> and </body> and splits it into seven fields. Each outcome reaches the
 * listener through a single call made before read returns, on whichever thread called read. -1
 * covers both connection failures and non-200 answers. -3 covers a body that is missing, has too
 * few fields, or is not numeric in its first six fields.
 */
package com.tormetro.newalbum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html on the stream's host, whose body is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * The listener gets the status, or the stream's uri with -1 for no or a bad HTTP answer and -3 for
 * a page that is not that list.
 */
final class MetadataReader {

    /**
     * Told the outcome of one read, on the reading thread.
     */
    interface Listener {

        void onMetadata(StreamMetadata info);

        void onError(String uri, int code);

    }

    private final Listener listener;

    MetadataReader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the status page of the stream at uri. Blocks, so it runs off the main thread.
     */
    void read(String uri) {

        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast servers send the stream, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(uri, -1);
                    return;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // Lines are joined without separators, so line breaks inside the page are lost.
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException ioex) {
            listener.onError(uri, -1);
            return;
        }

        // Only the first <body> and the first </body> count, and indexOf is case-sensitive, so
        // upper-case tags are not found and give -3.
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start >= 0 && end > start) {
            // The song title is the rest of the list, so commas in it are kept.
            String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
            // A body with fewer than six commas gives fewer than seven fields and ends as -3.
            if (fields.length == 7) {
                try {
                    listener.onMetadata(new StreamMetadata(Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[5].trim()), fields[6]));
                    return;
                } catch (NumberFormatException nfex) {
                    // Not that list, reported below.
                }
            }
        }
        listener.onError(uri, -3);

    }

}
