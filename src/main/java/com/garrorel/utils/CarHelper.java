package com.garrorel.utils;

import android.os.Bundle;

/**
 * Media browser extras for car and other system media UIs.
 */
public class CarHelper {

    private static final String SLOT_RESERVATION_QUEUE =
            "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";

    /**
     * A reserved slot stays kept for its action even while the action is not offered, so custom
     * actions don't take its place.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
                                               boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        putOrRemove(extras, SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
        putOrRemove(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        putOrRemove(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    private static void putOrRemove(Bundle extras, String key, boolean reserve) {
        if (reserve)
            extras.putBoolean(key, true);
        else
            extras.remove(key);
    }
}
