/*
 * Fills every track-info field on the activity from the item alone, with no tag or stream data,
 * and then opens the info dialog.
 */
package com.tormetro.newalbum;

/**
 * Fallback for one item: shows its title and description with all tag fields empty.
 */
final class TrackInfoFallback
implements Runnable
{
    final Audio609036 activity;
    final AudioItem item;

    TrackInfoFallback(Audio609036 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same end state as the tags callback with null tags.
        activity.removeDialog(Audio609036.TRACK_INFO_PROGRESS_DIALOG);
        // Both are cleared before showDialog, so the activity holds no pending lookup when the
        // dialog opens.
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Resets the scroll so the info dialog opens at the top.
        activity.trackInfoScrollY = 0;
        // Set before showDialog so that it is already true while the dialog is built.
        activity.trackInfoShowing = true;
        activity.showDialog(Audio609036.TRACK_INFO_DIALOG);
    }
}
