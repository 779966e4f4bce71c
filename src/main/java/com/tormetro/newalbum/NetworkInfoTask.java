/*
 * Only uris[0] is read, and the empty header map adds no request headers.
 */
package com.tormetro.newalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, which the retriever fetches over HTTP.
 */
final class NetworkInfoTask extends InfoTask<String> {

    NetworkInfoTask(InfoResultHandler resultHandler) {
        super(resultHandler);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // On success the retriever goes to the StreamMetadata constructor and is not released
            // here.
            return new StreamMetadata(retriever);
        } catch (RuntimeException rex) {
            // No answer, or not a readable media file.
            release(retriever);
            return null;
        }

    }

}
