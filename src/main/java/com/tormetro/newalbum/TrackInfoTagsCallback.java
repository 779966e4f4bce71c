/*
 * Ends a tag lookup for one item. It takes the item captured at construction and the tags result,
 * writes the activity's track-info fields, and clears metadataTask and pendingItem. A null
 * TrackTags is treated as having no tags at all. Title and description always come from the item,
 * never from the tags.
 */
package com.tormetro.newalbum;

/**
 * Fills the activity's track-info fields from loaded tags, then dismisses the progress dialog and
 * shows the info dialog.
 */
final class TrackInfoTagsCallback
implements TrackTagsCallback
{
    final Audio609036 activity;
    final AudioItem item;

    TrackInfoTagsCallback(Audio609036 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags tracktags)
    {
        // removeDialog discards the progress dialog rather than only hiding it, so it is built again
        // the next time it is shown.
        activity.removeDialog(Audio609036.TRACK_INFO_PROGRESS_DIALOG);
        // Cleared straight after the progress dialog, so the activity holds no running task while
        // its fields are written.
        activity.metadataTask = null;
        activity.trackTitle = item.title;
        // Missing tags become empty strings, so these three fields are never left null by this
        // path.
        if (tracktags != null)
        {
            // Tag values are copied as they are, so a tag field that is itself null stays null.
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
        // The dialog opens at the top for each new item.
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.pendingItem = null;
        // Every field is assigned before showDialog, so the info dialog is built from this item's
        // values.
        activity.showDialog(Audio609036.TRACK_INFO_DIALOG);
    }
}
