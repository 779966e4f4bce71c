package com.tormetro.newalbum;

/**
 * Receives stream metadata for one item and passes it to the activity together with that item.
 */
final class TrackInfoStreamListener
implements MetadataReader.Listener
{
    final Audio609036 activity;
    final AudioItem item;

    TrackInfoStreamListener(Audio609036 audio609036, AudioItem audioitem)
    {
        activity = audio609036;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    /**
     * Error codes other than -3 and -1 are dropped. lastBadHtml is overwritten, so only the latest
     * response is kept.
     */
    @Override
    public final void onError(String s, int i)
    {
        // keep the response for these error codes
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
