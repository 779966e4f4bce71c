package com.tormetro.newalbum;

import android.os.AsyncTask;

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

}
