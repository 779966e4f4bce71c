package com.tormetro.newalbum;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoFailure
implements Runnable
{
    final Audio609036 activity;

    TrackInfoFailure(Audio609036 audio609036)
    {
        activity = audio609036;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
