/*
 * Pairs one item with the asynchronous metadata result. Errors are only recorded on the activity
 * here and are not shown to the user.
 */
package com.tormetro.newalbum;

/**
 * Receives stream metadata for one item and passes it to the activity together with that item.
 */
final class TrackInfoStreamListener
implements MetadataReader.Listener
{
    final Audio609036 activity;
    final AudioItem item;

    TrackInfoStreamListener(Audio609036 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // showTrackInfo receives the item captured at construction, so each lookup carries its own
        // item.
        activity.showTrackInfo(item, streammetadata);
    }

    /**
     * Error codes other than -3 and -1 are dropped. lastBadHtml is overwritten, so only the latest
     * failed stream is kept.
     */
    @Override
    public final void onError(String uri, int code)
    {
        // keep the stream's uri for these error codes
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = uri;
        }
    }
}
