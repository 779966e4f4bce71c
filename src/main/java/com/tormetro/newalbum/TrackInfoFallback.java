package com.tormetro.newalbum;

/**
 * Fallback for one item: shows its title and description with all tag fields empty.
 */
final class TrackInfoFallback
implements Runnable
{
    final Audio609036 activity;
    final AudioItem item;

    TrackInfoFallback(Audio609036 audio609036, AudioItem audioitem)
    {
        activity = audio609036;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same end state as the tags callback with null tags.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
