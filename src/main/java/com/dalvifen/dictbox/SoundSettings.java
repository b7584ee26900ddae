package com.dalvifen.dictbox;

/** The sound preferences as the main screen's player reads them. */
public class SoundSettings {

    /** Playback rate of a fetched sound: the speed setting, as for speech. */
    public static float getPlaybackRate() {
        return ApiUtils.getSpeechRate();
    }

    /** Whether offline speech stands in for a sound that could not be fetched (automatic sound source). */
    public static boolean canSpeakWithTts() {
        return ApiUtils.isAutomaticSearch();
    }
}
