package com.tormetro.newalbum;

/**
 * Fills the activity's track-info fields from loaded tags, then dismisses dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoTagsCallback
implements TrackTagsCallback
{
    final Audio609036 activity;
    final AudioItem item;

    TrackInfoTagsCallback(Audio609036 audio609036, AudioItem audioitem)
    {
        activity = audio609036;
        item = audioitem;
    }

    @Override
    public final void onTagsLoaded(TrackTags tracktags)
    {
        // removeDialog discards dialog 3 rather than only hiding it, so it is built again the next
        // time it is shown.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackTitle = item.title;
        // Missing tags become empty strings, so these three fields are never left null by this
        // path.
        if (tracktags != null)
        {
            activity.trackArtist = tracktags.artist;
            activity.trackAlbum = tracktags.album;
            activity.trackYear = tracktags.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // trackShoutcast is always cleared here, whatever the tags contain.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.pendingItem = null;
        // Every field is assigned before showDialog, so dialog 2 is built from this item's values.
        activity.showDialog(2);
    }
}
