package com.garrorel.animeradio.service;

/**
 * Love Radio streams take a listener uid after their URL. No station of the built-in list is on
 * that host, so no uid is fetched: the stream URL is used as it is and the callback is never
 * called.
 */
public class LoveRadioUIDUpdater {

    public interface UIDUpdatedCallback {
        void onError();

        void onUIDLoaded(String uid);
    }

    /**
     * The uid to append to the stream URL. A null would mean it is being loaded and the callback
     * tells when it is; here it is always empty.
     */
    public static String getUID(UIDUpdatedCallback callback) {
        return "";
    }
}
