package com.talveno.fntmace;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type kept under "player_type", STREAM when none is kept.
     */
    static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}
