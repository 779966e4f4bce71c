package com.tormetro.newalbum;

/**
 * Reads a live stream's Shoutcast status through MetadataReader. A failed read gives
 * StreamMetadata.empty().
 */
final class StreamInfoTask extends InfoTask<String> implements MetadataReader.Listener {

    private StreamMetadata found;

    StreamInfoTask(InfoResultHandler resultHandler) {
        super(resultHandler);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {

        new MetadataReader(this).read(uris[0]);
        return found;

    }

    @Override
    public void onMetadata(StreamMetadata info) {
        found = info;
    }

    @Override
    public void onError(String uri, int code) {
        found = StreamMetadata.empty();
    }

}
