/*
 * Subclasses supply doInBackground, which turns Params into a StreamMetadata or null. This base
 * passes that value unchanged to the handler fixed at construction. AsyncTask calls onCancelled
 * instead of onPostExecute after a cancel.
 */
package com.tormetro.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background lookup of one track's info. The result goes to its InfoResultHandler on the main
 * thread; a cancelled task reports nothing.
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    private final InfoResultHandler resultHandler;

    InfoTask(InfoResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        resultHandler.onInfoFound(info);
    }

    /**
     * Frees a retriever's native resources once its tags are read or its source failed.
     */
    static void release(MediaMetadataRetriever retriever) {
        // The IOException that release declares is only logged, so callers need no handler of
        // their own.
        try {
            retriever.release();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

}
