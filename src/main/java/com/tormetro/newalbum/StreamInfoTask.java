/*
 * Runs MetadataReader on the task's background thread and returns whatever its callbacks stored in
 * found.
 */
package com.tormetro.newalbum;

/**
 * Reads a live stream's Shoutcast status through MetadataReader. A failed read gives
 * StreamMetadata.empty(), and its error also goes to the error listener.
 */
final class StreamInfoTask extends InfoTask<String> implements MetadataReader.Listener {

    private final MetadataReader.Listener errorListener;
    private StreamMetadata found;

    StreamInfoTask(InfoResultHandler resultHandler, MetadataReader.Listener errorListener) {
        super(resultHandler);
        this.errorListener = errorListener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {

        // The result is found as it stands after read returns, and it is null if neither callback
        // was called.
        new MetadataReader(this).read(uris[0]);
        return found;

    }

    @Override
    public void onMetadata(StreamMetadata info) {
        found = info;
    }

    @Override
    public void onError(String uri, int code) {
        errorListener.onError(uri, code);
        // The error listener is told first. found is then set so that the result handler gets
        // empty() and not null.
        found = StreamMetadata.empty();
    }

}
