/*
 * Removes the activity's progress dialog and shows a long toast. It changes none of the activity's
 * other track-info fields.
 */
package com.tormetro.newalbum;

import android.widget.Toast;

/**
 * Failure path: drops the progress dialog and tells the user the track info could not be fetched.
 */
final class TrackInfoFailure
implements Runnable
{
    final Audio609036 activity;

    TrackInfoFailure(Audio609036 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio609036.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
