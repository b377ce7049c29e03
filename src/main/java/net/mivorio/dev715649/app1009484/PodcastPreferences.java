package net.mivorio.dev715649.app1009484;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings for podcasts.
 */
public class PodcastPreferences {

    /** How podcast episodes are played; streamed unless set otherwise. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.fromName(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("podcast_player_type", PlayerType.STREAM.name()));
    }
}
